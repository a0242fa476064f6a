/*
 * Runs the live report screen: a camera preview is the base view, an inflated overlay of chat,
 * status and distance widgets sits above it, and a warning video can play on top once. onCreate
 * reads the session from the launch extras and refreshes the shared GPS position. It then builds
 * the PreviewGroup, wires the chat and rotate controls and writes a welcome line. onResume opens
 * the camera and starts the preview thread, and onPause undoes both in reverse order. Camera
 * facing and the video-played flag are kept on the main activity, so they outlive a single report
 * screen. The public writeChatText, setReportText and distanceCalc methods update the overlay.
 */
package com.sytaren.supersaveuserapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReportActivity extends Activity
{
    final String TAG = "ReportActivity";

    /**
     * Opened in onResume, then released and set to null in onPause, so it is null whenever the
     * screen is paused.
     */
    private Camera m_camera;
    private int m_cameraCount;
    private int m_cameraLocked;
    /**
     * Id of the lowest-indexed back-facing camera found in onCreate; it stays 0 if no camera faces
     * back.
     */
    private int m_defaultCameraId;
    private int m_timerTick = 0;
    private Timer m_timer;
    private TimerTask m_timerTask;

    private PreviewGroup m_previewGroup;

    private UserAppApplication m_app = null;

    private TextView secondsTextView;

    private Button m_chatButton = null;
    private ToggleButton m_rotateButton = null;
    private EditText m_editText = null;

    private ToggleButton m_rotateCamButton = null;

    private TextView m_textChatView;
    private TextView m_textView;
    private TextView reportState;
    private VideoView m_videoView = null;
    /**
     * Holds the single warning clip URI; only index 0 is ever played.
     */
    private ArrayList<String> m_playList = new ArrayList<String>();

    private boolean m_firstFlag = true;

    /**
     * Filled from the launch extras in onCreate and handed to the preview group.
     */
    SessionInfo sessionInfo = new SessionInfo();

    GPSTracker m_gpsTracker = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        m_app = (UserAppApplication) getApplicationContext();

        // Registers this instance with the application object, so code holding the application can
        // reach this screen.
        m_app.setReportActivity(this);

        // 전원 유지 플래그 설정
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();

        // The launching intent must carry extras, since getExtras() is dereferenced directly; a
        // missing string key yields null and a missing int or byte key yields 0.
        sessionInfo.id = intent.getExtras().getString("id");
        sessionInfo.password = intent.getExtras().getString("password");
        sessionInfo.sessionId = intent.getExtras().getInt("sessionId");
        sessionInfo.clientType = intent.getExtras().getByte("clientType");
        sessionInfo.eventId = intent.getExtras().getInt("eventId");

        Log.d(TAG, "onCreate id:" + sessionInfo.id);
        Log.d(TAG, "onCreate sessionId:" + String.valueOf(sessionInfo.sessionId));
        Log.d(TAG, "onCreate clientType:" + String.valueOf(sessionInfo.clientType));
        Log.d(TAG, "onCreate eventId:" + String.valueOf(sessionInfo.eventId));

        // FULLSCREEN
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // gps 정보 가져오기
        m_gpsTracker = new GPSTracker(this, m_app);
        // The fix is fetched first, then copied into the application so other code reads the
        // latest position.
        m_gpsTracker.getLocation();
        // 현재 GPS 정보 최신으로 갱신해서 사용
        m_app.setCurrentLatitude(m_gpsTracker.getLatitude());
        m_app.setCurrentLongitude(m_gpsTracker.getLongitude());

        // The preview group gets the session and tracker before it becomes the content view.
        m_previewGroup = new PreviewGroup(this , m_app);
        m_previewGroup.setSessionInfo(sessionInfo);
        m_previewGroup.setGpsTracker(m_gpsTracker);

        setContentView(m_previewGroup);
        LayoutInflater inflateLayout = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout =  inflateLayout.inflate(R.layout.activity_report,null);
        // The overlay is inflated with no parent and added over the full-size preview, so its
        // widgets draw above the preview and findViewById can find them.
        addContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT) );

        SharedPreferences pref = getSharedPreferences("Server", Activity.MODE_PRIVATE);
        // Defaults to true when the key was never saved, so the first run plays the video.
        boolean warning = pref.getBoolean("warningMovie",true);
        boolean isPhone = true;
        m_videoView = (VideoView) findViewById(R.id.videoView);

        // Plays only when the preference allows it and the main activity has not yet marked the
        // video as shown. It forces the front camera here, before onResume opens the camera.
        if(warning == true && !m_app.mainActivity().m_emrVideoStartFlag) {
            m_app.mainActivity().m_cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Places the video surface above the preview's surface, so the clip is not hidden
            // under the camera image.
            m_videoView.setZOrderMediaOverlay(true);
            if(isPhone) {
                m_playList.add("android.resource://" + getPackageName() + "/" + R.raw.fire);
            }else{
                m_playList.add("android.resource://" + getPackageName() + "/" + R.raw.fire_tab);
            }

            m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG,"m_videoView onCronPrepared");
                }
            });
            m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    m_videoView.stopPlayback();
                    m_videoView.setVisibility(View.INVISIBLE);

                    SharedPreferences pref = getSharedPreferences("Server", Activity.MODE_PRIVATE);
                    // commit writes the flag synchronously, so later report screens skip the video
                    // even after a restart; the settings screen checkbox can turn it back on.
                    pref.edit().putBoolean("warningMovie",false).commit();
                    m_app.mainActivity().m_emrVideoStartFlag = true;
                }
            });

            m_videoView.setVideoURI(Uri.parse(m_playList.get(0)));
            m_videoView.start( );

        }
        else
        {
            // When the video is skipped, its view is hidden so it does not cover the preview.
            m_videoView.setVisibility(View.INVISIBLE);
        }

        /** *******************************************
         * Point Camera Front Or Back
         *
         ******************************************** */
        m_cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Stops at the first back-facing camera. With cameras 0 (front) and 1 (back), the default
        // id becomes 1.
        for(int camIdx = 0; camIdx<m_cameraCount;camIdx++)
        {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                m_defaultCameraId = camIdx;
                break;
            }
        }

        // Restores the processing status when an agent was already connected before this screen
        // was created.
        if(m_app.connectedAgent == true){
            Log.d(TAG, "CALL setReportText" );
            setReportText(m_app.connectedAgentId);
        }

        m_editText = (EditText) findViewById(R.id.editText1);
        m_editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN sends one message per Enter press instead of a second
                // one on key-up. Returning true consumes the Enter, so no newline reaches the
                // field.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        String inputText = m_editText.getText().toString();
                        // There is no empty check, so an empty field is still sent and echoed.
                        m_app.mainActivity().m_chatClient.sendChat(m_app.userInfo().id(),
                                m_app.serverInfo().clientType(),
                                inputText, m_app.mainActivity().getEventId());

                        // write input text to chat view
                        writeChatText(m_app.userInfo().id(), "User", inputText);

                        m_editText.setText("");
                        return true;
                    }
                }

                return false;
            }
        });

        m_chatButton = (Button) findViewById(R.id.chatButton);
        m_chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Unlike the Enter path, the button leaves the sent text in the field.
                switch (v.getId())
                {
                    case R.id.chatButton:
                        String inputText = m_editText.getText().toString();
                        m_app.mainActivity().m_chatClient.sendChat(m_app.userInfo().id(),
                                m_app.serverInfo().clientType(),
                                inputText, m_app.mainActivity().getEventId());

                        // write input text to chat view
                        writeChatText(m_app.userInfo().id(), "User", inputText);

                        break;
                }
            }
        });

        m_rotateButton = (ToggleButton) findViewById(R.id.rotateButton);
        // Checked means landscape. No orientation is requested until the first click.
        m_rotateButton.setChecked(true);
        m_rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (m_rotateButton.isChecked() == true)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        m_rotateCamButton = (ToggleButton) findViewById(R.id.rotateCamButton);
        m_rotateCamButton.setChecked(true);
        m_rotateCamButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                switch(v.getId())
                {
                    case R.id.rotateCamButton:
                        // The new facing takes effect only when onResume next opens the camera,
                        // because m_camera is opened nowhere else.
                        m_camera.stopPreview();

                        if(m_rotateCamButton.isChecked() == true){
                            m_app.mainActivity().m_cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.d(TAG, "m_rotateCamButton iscehcked true");
                        }
                        else {
                            m_app.mainActivity().m_cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            Log.d(TAG, "m_rotateCamButton iscehcked false");
                        }

                        // Requests the opposite orientation first and then the one matching the
                        // rotate toggle, so the final requested orientation still follows that
                        // toggle.
                        if (m_rotateButton.isChecked() == true) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        }
                        break;
                }
            }
        });

        // write welcome to chat view
        writeChatText(m_app.userInfo().id(), "User", getString(R.string.welcome_message));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.e(TAG, "onResume");

        if(m_camera == null) {
            // Opens the camera by the id in m_cameraFacing, not by m_defaultCameraId. It reopens
            // only after onPause has released it and set the field to null.
            m_camera = Camera.open(m_app.mainActivity().m_cameraFacing);
        }
        m_cameraLocked = m_defaultCameraId;

        // The camera is handed to the preview group before its thread starts.
        if(m_previewGroup != null) {
            m_previewGroup.setCamera(m_camera);
            m_previewGroup.startThread();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        Log.e(TAG, "onPause");

        if(m_previewGroup != null) {
            // The preview group is detached and its thread stopped before the camera is released,
            // so it no longer holds the camera when release runs.
            m_previewGroup.setCamera(null);
            m_previewGroup.stopThread();
        }

        if (m_camera != null) {
            m_camera.release();
            m_camera = null;
        }

        Log.e(TAG, "onPause END");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy START");
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed");

        finish();
    }

    public void writeChatText(String id, String clientType, String text)
    {
        // The id is only logged. The shown line is built from clientType and text, for example
        // "[User][hello]".
        Log.d(TAG, "cilee_ writeChatText id:" + id + " clientType:" + clientType + " text:" + text);

        // The view is looked up once and then cached, and scrolling is set up on that first call.
        if(m_textChatView == null) {
            m_textChatView = (TextView)findViewById(R.id.textChatMessage);
            m_textChatView.setVerticalScrollBarEnabled(true);
            m_textChatView.setMovementMethod(new ScrollingMovementMethod());
        }

        m_textChatView.append("[" + clientType + "]["  + text + "]\n");

        // auto scroll last line
        final int scrollSize = (m_textChatView.getLineBounds(m_textChatView.getLineCount() - 1, null) - m_textChatView.getHeight());
        if(scrollSize > 0)
            m_textChatView.scrollTo(m_textChatView.getScrollX(), scrollSize);

        m_textChatView.invalidate();
    }

    public void setReportText(String agentId)
    {
        Log.d(TAG, "setReportText ["+agentId +"]");
        if(reportState == null) {
            reportState = (TextView)findViewById(R.id.textReportState);
        }
        // Stores the agent id and the connected flag in the application, which lets a new
        // ReportActivity restore this status in onCreate.
        reportState.setText(getString(R.string.report_processing));

        m_app.connectedAgentId = agentId;
        m_app.connectedAgent = true;
    }

    /**
     * Shows the waiting text but leaves connectedAgent and connectedAgentId in the application as
     * they were.
     */
    public void setReportText()
    {
        Log.d(TAG, "setReportText");
        if(reportState == null) {
            reportState = (TextView)findViewById(R.id.textReportState);
        }

        reportState.setText(getString(R.string.report_wait));
    }

    public void distanceCalc(double distLatitude, double distLongtude) {

        double uLat = m_gpsTracker.getLatitude();
        double uLon = m_gpsTracker.getLongitude();

        // Rounds the user's position to 8 decimals. Locale.US keeps a dot as the decimal
        // separator, so parseDouble accepts the text; 37.123456789 becomes 37.12345679.
        String s_uLat = String.format(Locale.US, "%.8f", uLat);
        String s_uLon = String.format(Locale.US, "%.8f", uLon);

        uLat = Double.parseDouble(s_uLat);
        uLon = Double.parseDouble(s_uLon);


        // A zero target latitude counts as no target, and the distance view is left unchanged.
        if (distLatitude != 0.0) {
            double distance = gpsDistance(uLat, uLon, distLatitude, distLongtude);

            // Converts kilometres to metres and truncates toward zero, so 0.1234567 km shows as
            // "123 m".
            int i_distance = (int) (1000.0 * distance);
            Log.d(TAG, "GPS distance:" + String.valueOf(i_distance));

            if (m_textView == null) {
                m_textView = (TextView) findViewById(R.id.textGpsDistance);
            }
            m_textView.setText(String.valueOf(i_distance) + " m");
        }
    }

    /**
     * Uses the spherical law of cosines for the central angle in degrees, then converts: 60
     * nautical miles per degree, 1.1515 miles per nautical mile and 1.609344 km per mile. Two
     * equator points 1 degree apart give about 111.19 km.
     */
    public double gpsDistance(double lat1, double lon1, double lat2, double lon2)
    {
        double dist = 0;
        double theta = lon1 - lon2;

        dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

        dist = Math.acos(dist);
        dist = rad2deg(dist);

        dist = dist * 60 * 1.1515*1.609344;
        return dist;
    }

    public double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }

    public double rad2deg(double rad)
    {
        return (rad / Math.PI * 180.0);
    }

}
