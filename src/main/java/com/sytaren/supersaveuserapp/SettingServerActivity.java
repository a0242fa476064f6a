/*
 * Edits the server settings kept in the "Server" shared preferences: address, control port, stream
 * port and the warning-video flag that ReportActivity reads. onCreate loads saved values, or
 * defaults, into the fields. A spinner choice can fill in a preset address, and pressing Enter in
 * any field hides the keyboard. Apply parses both ports, saves everything and points any existing
 * control client at the new address before disconnecting it. Apply and Cancel both close the
 * screen, except when a port fails to parse.
 */
package com.sytaren.supersaveuserapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SettingServerActivity extends Activity
{
    private final String TAG = "SettingServer";

    private InputMethodManager m_InputMethodManager;

    private EditText m_ipEditText = null;
    private EditText m_streamPortEditText = null;
    private EditText m_controlPortEditText = null;
    private CheckBox m_warningCheckBox = null;

    /**
     * Set by the spinner or by Apply. Apply always overwrites it from the address field, so a
     * spinner preset reaches the preferences only through the field text.
     */
    public String m_ip;


    private UserAppApplication m_app = null;

    /**
     * Preset address used when the spinner's position 1 is chosen.
     */
    public String yeongamIP = "203.0.113.10";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_settingserver);

        Spinner locationValue = (Spinner)findViewById(R.id.spinner1);
        locationValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Only position 1 changes anything; other positions leave the address field as it
                // is.
                if (position == 1) {
                    m_ip = yeongamIP;
                    m_ipEditText.setText(yeongamIP);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        m_app = (UserAppApplication) getApplicationContext();

        m_ipEditText = (EditText)findViewById(R.id.ipEditText);
        m_controlPortEditText = (EditText)findViewById(R.id.controlPortEditText);
        m_streamPortEditText = (EditText)findViewById(R.id.streamPortEditText);

        // Defaults apply when nothing was saved yet: a default address, ports 9000 and 9001, and
        // the warning video switched on.
        SharedPreferences pref = getSharedPreferences("Server", Activity.MODE_PRIVATE);
        String ip = pref.getString("ip", "192.168.0.1");
        int controlPort = pref.getInt("controlPort", 9000);
        int streamPort = pref.getInt("streamPort", 9001);
        boolean warning = pref.getBoolean("warningMovie",true);

        Log.d(TAG,"warning:"+warning);

        // get input method manager
        m_InputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        m_ipEditText.setText(ip);
        m_controlPortEditText.setText(String.valueOf(controlPort));
        m_streamPortEditText.setText(String.valueOf(streamPort));

        m_ipEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId,
                                          android.view.KeyEvent event) {
                // The event is null for soft-keyboard action buttons, so only an actual Enter key
                // event hides the keyboard. Returning false leaves the default editor handling in
                // place.
                if (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) {
                    // hide key pad
                    m_InputMethodManager.hideSoftInputFromWindow(m_ipEditText.getWindowToken(), 0);
                }

                return false;
            }
        });

        m_controlPortEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId,
                                          android.view.KeyEvent event) {
                if (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) {
                    // hide key pad
                    m_InputMethodManager.hideSoftInputFromWindow(m_ipEditText.getWindowToken(), 0);
                }

                return false;
            }
        });

        m_streamPortEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId,
                                          android.view.KeyEvent event) {
                // Same Enter handling as the other two fields.
                if (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) {
                    // hide key pad
                    m_InputMethodManager.hideSoftInputFromWindow(m_ipEditText.getWindowToken(), 0);
                }

                return false;
            }
        });

        m_warningCheckBox = (CheckBox)findViewById(R.id.checkBoxWarning);
        // The listener only logs; the checked state is read when Apply is pressed.
        m_warningCheckBox.setChecked(warning);
        m_warningCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                switch (buttonView.getId())
                {
                    case R.id.checkBoxWarning:
                        if(isChecked == true){
                            Log.d(TAG,"true warning:"+isChecked);
                        }
                        else
                        {
                            Log.d(TAG,"false warning:"+isChecked);
                        }
                        break;
                }
            }
        });

        Button applyButton = (Button)findViewById(R.id.applyButton);
        Button cancelButton = (Button)findViewById(R.id.cancelButton);

        applyButton.setOnClickListener(mClickListener);
        cancelButton.setOnClickListener(mClickListener);
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.applyButton:{
                    // The address is taken as typed, with no format check.
                    m_ip = m_ipEditText.getText().toString();
                    int controlPort, streamPort;
                    // Empty or non-numeric port text saves nothing and keeps the screen open.
                    try {
                        controlPort = Integer.parseInt(m_controlPortEditText.getText().toString());
                        streamPort = Integer.parseInt(m_streamPortEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingServerActivity.this, R.string.invalid_port, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean warning = m_warningCheckBox.isChecked();

                    // save to sharedpreference
                    SharedPreferences pref = getSharedPreferences("Server", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("ip", m_ip);
                    editor.putInt("controlPort", controlPort);
                    editor.putInt("streamPort", streamPort);
                    editor.putBoolean("warningMovie",warning);
                    Log.d(TAG,"warningMovie:"+warning);
                    // commit writes synchronously, so the values are stored before the screen
                    // finishes.
                    editor.commit();

                    // The control client is null if none has been created, and then only the
                    // preferences change. Otherwise it gets the new address and the parsed control
                    // port, then is disconnected.
                    if(m_app.controlClient() != null) {
                        m_app.controlClient().setServerInfo(m_ipEditText.getText().toString(), controlPort);
                        m_app.controlClient().disconnect();
                    }

                    break;
                }
                default:
                    break;
            }

            // Runs for both buttons (Apply with a bad port returns above), so Cancel closes the
            // screen and discards any edits.
            finish();
        }
    };
}
