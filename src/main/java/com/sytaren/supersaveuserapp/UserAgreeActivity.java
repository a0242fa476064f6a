/*
 * Shows the license text and only proceeds when the agreement box is ticked. On agreement it
 * stores userLicenseAgree in the "Server" preferences and reads the saved address and control
 * port. It then asks the main activity to connect to the control server and to the chat server on
 * the same host, and closes. Pressing Back unticks the box and closes both this screen and the
 * main activity.
 */
package com.sytaren.supersaveuserapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

public class UserAgreeActivity extends Activity
{
    final private String TAG = "UserAgreeActivity";

    private CheckBox m_userLicenseAgreementCheckBox = null;
    private Button m_userLicenseAgreementButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_useragree);
        // get user license agreement text view
        TextView userLicenseAgreementTextView = (TextView)findViewById(R.id.userLicenseAgreementTextView);
        // Lets long license text scroll inside its view.
        userLicenseAgreementTextView.setMovementMethod(new ScrollingMovementMethod());

        // get user license agreement check box
        m_userLicenseAgreementCheckBox = (CheckBox)findViewById(R.id.userLicenseAgreementCheckBox);
        // The listener only logs; the box is read when the button is pressed.
        m_userLicenseAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.userLicenseAgreementCheckBox:
                        Log.d(TAG, "onCheckedChanged() isChecked:" + isChecked);
                        break;
                }
            }
        });

        // get user license agreement button
        m_userLicenseAgreementButton = (Button)findViewById(R.id.userLicenseAgreementButton);

        m_userLicenseAgreementButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                switch (v.getId()) {
                    case R.id.userLicenseAgreementButton:
                        boolean isChecked = m_userLicenseAgreementCheckBox.isChecked();

                        // Without the tick a toast is shown and the screen stays open.
                        if (isChecked == false) {
                            // notify to user
                            Toast.makeText(UserAgreeActivity.this,
                                    R.string.user_license_agreement_toast,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // save to sharedpreference
                            SharedPreferences pref = getSharedPreferences("Server", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // isChecked is always true in this branch, so the stored value is
                            // true.
                            editor.putBoolean("userLicenseAgree", isChecked);
                            editor.commit();

                            UserAppApplication app = (UserAppApplication) getApplicationContext();
                            // Reopens the same "Server" file through the application context, so
                            // it reads what the settings screen saved.
                            pref = app.getSharedPreferences("Server", Activity.MODE_PRIVATE);

                            // send user information to server
                            String ip = pref.getString("ip", "192.168.0.1");
                            int port = pref.getInt("controlPort", 9000);

                            String id = app.userInfo().id();
                            String password = app.userInfo().password();
                            String name = app.userInfo().name();
                            String phoneNumber = app.userInfo().phoneNumber();
                            // The control connection is requested before the chat connection, and
                            // both use the same user credentials.
                            app.mainActivity().connectControlServer(ip, port, id, password, name, phoneNumber);

                            // chat connect
                            app.mainActivity().connectChatServer(ip, 9003, id, password, name, phoneNumber);

                            // close activity
                            finish();
                        }
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed()");

        boolean isChecked = m_userLicenseAgreementCheckBox.isChecked();
        Log.d(TAG, "onBackPressed() isChecked:" + isChecked);

        if(isChecked == true)
        {
            // Unticking fires the checkbox listener. The log below prints the value read before
            // unticking.
            m_userLicenseAgreementCheckBox.setChecked(false);
            Log.d(TAG, "onCheckedChanged() isChecked:" + isChecked);
        }

        finish();

        // home button
        UserAppApplication app = (UserAppApplication) getApplicationContext();
        // Also finishes the main activity, so Back here leaves both screens; this needs
        // app.mainActivity() to be non-null.
        app.mainActivity().finish();
    }
}
