/*
 * Runs the main screen of a reporting client that keeps two socket connections, one to a control
 * server and one to a chat server, and turns their messages into screen changes. onCreate
 * registers for cloud messaging if needed and builds an identity from the phone number or a stored
 * UUID. Once the user licence is agreed, it starts a ControlClient and a ChatClient, which post
 * numbered messages to two main-looper Handlers. Those handlers unpack each message's string list
 * and call the result methods, which update the status text, enable the report button, open or
 * close the report screen held by UserAppApplication, and track the connected agent there. The
 * event id stored from a report result is later read back to log in to the chat server, so a
 * report result has to arrive before the chat login can name its event.
 */
package com.sytaren.supersaveuserapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytaren.supersaveuserapp.gcm.PreferenceUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

/**
 * Registers itself with UserAppApplication in onCreate, so clients and other screens reach it
 * through m_app.mainActivity(); most methods assume onCreate has already set m_app, m_gpsTracker
 * and the views.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	private UserAppApplication m_app = null;
	/**
	 * Row positions in the drawer list view; only Home and Setting are acted on by
	 * DrawerItemClickListener, and the other three have no branch.
	 */
	private final int MENU_Home = 0;
	private final int MENU_EmergencyONOFF = 1;
	private final int MENU_Scheduling = 2;
	private final int MENU_Information = 3;
	private final int MENU_Setting = 4;
	public int m_cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Cleared when a non-Wait event status closes the report screen; nothing in this class sets it
	 * to true.
	 */
	public boolean m_emrVideoStartFlag = false;
	ImageButton m_reportButton;
	ImageButton m_settingButton;
	TextView m_networkStatusTextView;
	/**
	 * Replaced, not reused, on each connectControlServer call; the same instance is also stored on
	 * the application object.
	 */
	ControlClient m_controlClient = null;
	ChatClient m_chatClient = null;
	/**
	 * Both handlers run on the main looper, so the client threads can post to them and the
	 * callbacks can touch views directly.
	 */
	Handler m_controlServerHandler = null;
	Handler m_chatServerHandler = null;
	GPSTracker m_gpsTracker = null;
	/**
	 * Written from the user-report result and read back by controlReportResult for the chat login;
	 * stays null until the first report result arrives.
	 */
	private String m_eventId = null;
	
	public String getEventId() { return m_eventId; }
	public void setEventId(String eventId) { m_eventId = eventId; }

     /**
      * Uses the model string from Build, so for example "pixel 4" becomes "Pixel 4".
      */
     public String getDeviceName() {
        return capitalize(Build.MODEL);
     }
     
     /**
      * Only the first character changes; null or "" gives "", and a string already starting with
      * an upper-case letter is returned unchanged.
      */
     private String capitalize(String s) {
         if (s == null || s.length() == 0) {
             return "";
         }
         char first = s.charAt(0);
         if (Character.isUpperCase(first)) {
             return s;
         } else {
             return Character.toUpperCase(first) + s.substring(1);
         }
     }
     
     /**
      * Reads display_name from the device owner's profile row; any failure, such as an empty
      * profile where reading the first row throws, is caught and leaves the result as "".
      */
     private String getOwner() {
     String data = "";
     try {
     	Cursor c = getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
    	c.moveToFirst();
    	data = c.getString(c.getColumnIndex("display_name"));
    	c.close();
         } catch (NoClassDefFoundError e) {
             e.printStackTrace();
         } catch (Exception e) {
             e.printStackTrace();     	
         }
		return data;
	}
     
     /**
      * Yields a stable id per install: the first call derives a UUID and saves it under key "id"
      * in the "Server" preferences, and every later call parses and returns that saved string.
      */
     public static String getDeviceUUID(final Context context) {
         final SharedPreferences prefs = context.getSharedPreferences("Server", Context.MODE_PRIVATE);
         UUID ret;
         
         final String id = prefs.getString("id", null);

         if (id != null) {
             ret = UUID.fromString(id);
         } else {
             // nameUUIDFromBytes hashes the bytes into a name-based UUID, so the same ANDROID_ID
             // always maps to the same UUID.
             final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
             try {
                 // Any ANDROID_ID other than this fixed value is hashed directly; for that value
                 // the telephony device id is hashed instead, and a random UUID is used when that
                 // is null as well.
                 if (!"9774d56d682e549c".equals(androidId)) {
                     ret = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                 } else {
                     final String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                     ret = deviceId!=null? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")): UUID.randomUUID();
                 }
             } catch (UnsupportedEncodingException e) {
                 // Turns the checked encoding exception into an unchecked one, so callers need no
                 // throws clause.
                 throw new RuntimeException(e);
             }
             SharedPreferences.Editor editor = prefs.edit();
             editor.putString("id", ret.toString());
             // commit writes synchronously, so the id is saved before it is returned and a second
             // call in the same run reads the same value.
             editor.commit();
         }
         return ret.toString();
     }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Keeps the screen on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Registration runs only when Play Services is usable and no valid id is stored for the
		// current app version; registerInBackground fills m_regId later, so the log below may
		// still show "".
		if (checkPlayServices()) {
			m_gcm = GoogleCloudMessaging.getInstance(this);
			m_regId = getRegistrationId();
			if (TextUtils.isEmpty(m_regId)) {
				registerInBackground();
			}
		} else {
			Log.i("MainActivity.java | onCreate", "|No valid Google Play Services APK found.|");
		}
		Log.d(TAG, "onCreate RegId:" + m_regId);

       	// The logo screen is launched on top before the rest of setup runs; this activity keeps
       	// building its views and connections underneath it.
       	Intent it = new Intent(this, LogoActivity.class);
    	startActivity(it);
				
		// Must be set before the handlers or GPSTracker are used, since both read m_app.
		m_app = (UserAppApplication)getApplicationContext();
		m_app.setMainActivity(this);
		m_gpsTracker = new GPSTracker(this, m_app);
		
        // Dispatches control-server messages by code: what holds the code and obj carries a List
        // of strings whose order for each code is fixed by the unpacking below.
        m_controlServerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
               	Log.d(TAG, "controlServerHandler handleMessage() inputMessage.what:" + inputMessage.what);
                switch(inputMessage.what) {
                	case 0: // SOCK_CONNECTED
                		Log.d(TAG, "controlServerHandler SOCK_CONNECTED");
                		m_app.mainActivity().connectedFromControlClient();
                		// Login goes out as soon as the socket connects, carrying the stored user
                		// fields and the current GPS position.
                		m_controlClient.sendLogin(m_app.userInfo().id(), m_app.userInfo().password(), m_app.userInfo().name(), m_app.userInfo().phoneNumber(), m_gpsTracker.getLatitude(), m_gpsTracker.getLongitude());
                		break;
                	case 1: // SOCK_DISCONNECTED
                		Log.d(TAG, "controlServerHandler SOCK_DISCONNECTED");
                		m_app.mainActivity().disconnectedFromControlClient();
        				break;
                	case 2: // SOCK_LOGIN_RESULT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_LOGIN_RESULT");
                			// The list is [result, sessionId, error]; sessionId is parsed only
                			// when result is "OK", so a failed login can carry a non-numeric
                			// session id without throwing.
                			List<String> loginResultList = (List<String>)inputMessage.obj;
                			String result = loginResultList.get(0);
                			String sessionId = loginResultList.get(1);
                			String error = loginResultList.get(2);
                			// The login flag is set before the screen reacts, so code triggered by
                			// the result already sees the new state.
                			m_app.setLogin(result.equals("OK"));
                			m_app.mainActivity().loginResultFromControlClient(result, error);
                			if (result.equals("OK")) {
                    			m_app.userInfo().setSessionId(Integer.valueOf(sessionId));
                			}
                		}
                		
        				break;
                	case 3: // SOCK_USER_REPORT_RESULT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_USER_REPORT_RESULT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String userId = paramList.get(0);
                			String eventId = paramList.get(1);
                			String result = paramList.get(2);
                			String eReason = paramList.get(3);
                			// The event id is stored before controlReportResult runs, because that
                			// method reads it back through getEventId to log in to the chat
                			// server.
                			setEventId(eventId);
                			controlReportResult(userId, eventId, result, eReason);
                		}
                		break;
    	            case 4: // SOCK_SET_AGENT_COMPLETE
	            		{
	            			Log.d(TAG, "cilee_ controlServerHandler SOCK_SET_AGENT_COMPLETE");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String eventId = paramList.get(0);
                			String userId = paramList.get(1);
                			String agentId = paramList.get(2);
                			String status = paramList.get(3);
	            			setAgentCompleteFromControlClient(eventId, userId, agentId, status);
							// A finished agent assignment also ends the chat session for the
							// event.
							logoutChatServer();
      	            	}
	            		break;
    	            case 5: // SOCK_ALIVE
    	            {
    	            	// Keep-alive reply, sent without logging.
    	            	m_controlClient.sendAliveResult();
    	            	break;
    	            }
    	            case 6: // SOCK_SET_AGENT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_SET_AGENT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String eventId = paramList.get(0);
                			String agentId = paramList.get(1);
                			String result = paramList.get(2);
	            			setAgentFromControlClient(eventId, agentId, result);
		            	}
                		break;
    	            case 7: // SOCK_EVENT_STATUS_CHANGE_RESULT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_EVENT_STATUS_CHANGE_RESULT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String eventId = paramList.get(0);
                			String status = paramList.get(1);
                			eventStatusChangeResult(eventId, status);
		            	}
	            		break;
    	            case 8: // SOCK_SET_AGENT_POSITION
                		{
                			Log.d(TAG, "controlServerHandler SOCK_SET_AGENT_POSITION");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String agentId = paramList.get(0);
                			String agentLat = paramList.get(1);
                			String agentLon = paramList.get(2);
                			setAgentPosition(agentId, agentLat, agentLon);
		            	}
	            		break;
    	            case 9: // SOCK_OVER_EVENT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_OVER_EVENT");
            				// Shows a short notice only; this code changes no state.
            				Toast.makeText(m_app.mainActivity(), R.string.over_event, Toast.LENGTH_SHORT).show();
		            	}
	            		break;
    	            case 10: // SOCK_CHAT_SEND_RESULT
                		{
                			Log.d(TAG, "cilee_ controlServerHandler SOCK_CHAT_SEND_RESULT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String id = paramList.get(0);
                			String clientType = paramList.get(1);
                			String text = paramList.get(2);
                			String eventId = paramList.get(3);
                			String status = paramList.get(4);
                			String errorReason = paramList.get(5);
                			chatSendResult(id, clientType, text, eventId, status, errorReason);
		            	}
	            		break;
               	}
            }
        };
        
		
        Log.d(TAG, "cilee_ m_chatServerHandler start");
        // Chat-server messages use the same codes and unpacking as the control handler; the one
        // difference is that an event status change also logs out of the chat server here.
        m_chatServerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
               	Log.d(TAG, "cilee_ chatServerHandler handleMessage() inputMessage.what" + inputMessage.what);
                switch(inputMessage.what) {
                	case 0: // SOCK_CONNECTED
                		Log.d(TAG, "controlServerHandler SOCK_CONNECTED");
                		m_app.mainActivity().connectedFromControlClient();
                		m_controlClient.sendLogin(m_app.userInfo().id(), m_app.userInfo().password(), m_app.userInfo().name(), m_app.userInfo().phoneNumber(), m_gpsTracker.getLatitude(), m_gpsTracker.getLongitude());
                		break;
                	case 1: // SOCK_DISCONNECTED
                		Log.d(TAG, "controlServerHandler SOCK_DISCONNECTED");
                		m_app.mainActivity().disconnectedFromControlClient();
        				break;
                	case 2: // SOCK_LOGIN_RESULT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_LOGIN_RESULT");
                			List<String> loginResultList = (List<String>)inputMessage.obj;
                			String result = loginResultList.get(0);
                			String sessionId = loginResultList.get(1);
                			String error = loginResultList.get(2);
                			m_app.setLogin(result.equals("OK"));
                			m_app.mainActivity().loginResultFromControlClient(result, error);
                			if (result.equals("OK")) {
                    			m_app.userInfo().setSessionId(Integer.valueOf(sessionId));
                			}
                		}
                		
        				break;
                	case 3: // SOCK_USER_REPORT_RESULT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_USER_REPORT_RESULT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String userId = paramList.get(0);
                			String eventId = paramList.get(1);
                			String result = paramList.get(2);
                			String eReason = paramList.get(3);
                			setEventId(eventId);
                			controlReportResult(userId, eventId, result, eReason);
                		}
                		break;
    	            case 4: // SOCK_SET_AGENT_COMPLETE
	            		{
	            			Log.d(TAG, "cilee_ controlServerHandler SOCK_SET_AGENT_COMPLETE");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String eventId = paramList.get(0);
                			String userId = paramList.get(1);
                			String agentId = paramList.get(2);
                			String status = paramList.get(3);
	            			setAgentCompleteFromControlClient(eventId, userId, agentId, status);
							logoutChatServer();
      	            	}
	            		break;
    	            case 5: // SOCK_ALIVE
    	            {
    	            	m_controlClient.sendAliveResult();
    	            	break;
    	            }
    	            case 6: // SOCK_SET_AGENT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_SET_AGENT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String eventId = paramList.get(0);
                			String agentId = paramList.get(1);
                			String result = paramList.get(2);
	            			setAgentFromControlClient(eventId, agentId, result);
		            	}
                		break;
    	            case 7: // SOCK_EVENT_STATUS_CHANGE_RESULT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_EVENT_STATUS_CHANGE_RESULT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String eventId = paramList.get(0);
                			String status = paramList.get(1);
                			eventStatusChangeResult(eventId, status);
                			// Runs after eventStatusChangeResult, which already logs out for any
                			// status other than "Wait".
                			logoutChatServer();
		            	}
	            		break;
    	            case 8: // SOCK_SET_AGENT_POSITION
                		{
                			Log.d(TAG, "controlServerHandler SOCK_SET_AGENT_POSITION");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String agentId = paramList.get(0);
                			String agentLat = paramList.get(1);
                			String agentLon = paramList.get(2);
                			setAgentPosition(agentId, agentLat, agentLon);
		            	}
	            		break;
    	            case 9: // SOCK_OVER_EVENT
                		{
                			Log.d(TAG, "controlServerHandler SOCK_OVER_EVENT");
            				Toast.makeText(m_app.mainActivity(), R.string.over_event, Toast.LENGTH_SHORT).show();
		            	}
	            		break;
    	            case 10: // SOCK_CHAT_SEND_RESULT
                		{
                			Log.d(TAG, "cilee_ controlServerHandler SOCK_CHAT_SEND_RESULT");
                			List<String> paramList = (List<String>)inputMessage.obj;
                			String id = paramList.get(0);
                			String clientType = paramList.get(1);
                			String text = paramList.get(2);
                			String eventId = paramList.get(3);
                			String status = paramList.get(4);
                			String errorReason = paramList.get(5);
                			chatSendResult(id, clientType, text, eventId, status, errorReason);
		            	}
	            		break;                	
               	}
            }
        };
		
		setContentView(R.layout.activity_main);
		TelephonyManager mng = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE); // 권한 추가해야함
		String phoneNumber = mng.getLine1Number(); // 권한 추가해야함
		// The line number can come back null, for example with no number on the SIM, so it is
		// replaced by "" before use as an id.
		if (phoneNumber == null) phoneNumber = "";
		String deviceName = getDeviceName();
		String owner = getOwner();
		Log.d(TAG, "onCreate() phoneNumber:" + phoneNumber);
		Log.d(TAG, "onCreate() deviceName:" + deviceName);
		Log.d(TAG, "onCreate() owner:" + owner);
		// The identity falls back from the phone number to the stored device UUID, and the
		// password is set to the same string.
		String id = phoneNumber;
		if (id.isEmpty()) {
			id = getDeviceUUID(this);
		}
		String password = id;
        SharedPreferences pref = m_app.getSharedPreferences("Server", Context.MODE_PRIVATE);
		String name = owner + "(" + deviceName + ")";
		String ip = pref.getString("ip", "192.168.0.1");
		int port = pref.getInt("controlPort", 9000);	
		boolean userLicenseAgreeFlag = pref.getBoolean("userLicenseAgree", false);
		m_app.userInfo().setId(id);
		m_app.userInfo().setPassword(password);
		m_app.userInfo().setName(name);
		m_app.userInfo().setPhoneNumber(phoneNumber);
		// Until the licence flag is saved as true, the agreement screen is shown instead, and no
		// server connection starts on that launch.
		if (!userLicenseAgreeFlag) {
	       	Intent intent = new Intent(this, UserAgreeActivity.class);
	    	startActivity(intent);
		} else {
			// id is never empty here, since the UUID fallback always yields text, so in practice
			// this check always passes.
			if (!id.isEmpty() && !password.isEmpty()) {
				connectControlServer(ip, port, id, password, name, phoneNumber);
				connectChatServer(ip, 9003, id, password, name, phoneNumber);
			}
		}
		
        m_reportButton = (ImageButton)findViewById(R.id.reportButton); 
        m_networkStatusTextView = (TextView)findViewById(R.id.networkStatusTextView); 
        // Report stays disabled until a socket connect or an OK login enables it.
        m_reportButton.setEnabled(false);
    	m_reportButton.setOnClickListener(new View.OnClickListener() {	
    		@Override
    		public void onClick(View v) {
    			Log.d(TAG, "userReport");
          		// Sends the report with the current GPS fix; the result comes back as code 3 and
          		// is handled in controlReportResult.
          		m_controlClient.sendReport(m_app.userInfo().id(), m_gpsTracker.getLatitude(), m_gpsTracker.getLongitude());
    		}
    	});			
            		
        ((ListView)findViewById(R.id.menuListView)).setOnItemClickListener(new DrawerItemClickListener());
        m_settingButton = (ImageButton)findViewById(R.id.settingButton); 
        m_settingButton.setOnClickListener(new View.OnClickListener() {	
    		@Override
    		public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingServerActivity.class);
				startActivity(intent);
    		}
    	});	
	}
    /**
     * Runs on every start, not just the first; if the GPS provider is off, the dialog's OK button
     * opens location settings and finishes this activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocationManager service = 
            (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = 
            service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 현재 GPS사용유무 확인  
        
        // GPS OFF일때 Dialog 표시
        if (!enabled){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	@Override
                public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                Intent gpsOptionsIntent = new Intent(
	                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
	                startActivity(gpsOptionsIntent);
	                finish();	                    
	            }
	        });       
            alert.setMessage(R.string.need_to_gps_on_msg);
            alert.show();
        }
    }
	
	/**
	 * Copies the identity into the shared user info, then builds and starts a new client thread on
	 * the control handler. The activity and app references are set before start, so the thread has
	 * them from its first step. Always returns true.
	 */
	public boolean connectControlServer(String ip, int port, String id, String password, String name, String phoneNumber) {
		m_app.userInfo().setId(id);
		m_app.userInfo().setPassword(password);
		m_app.userInfo().setName(name);
		m_app.userInfo().setPhoneNumber(phoneNumber);

		if (m_controlClient != null) {
			m_controlClient = null;
		}
		m_controlClient = new ControlClient(ip, port, m_controlServerHandler);
		m_controlClient.setMainActivity(this);
		m_controlClient.setUserAppApplication(m_app);
		m_controlClient.start();
		m_app.setControlClient(m_controlClient);
        
		return true;
	}
	
	/**
	 * Follows the same steps as connectControlServer for the chat server, posting to the chat
	 * handler and storing the client on the application object.
	 */
	public boolean connectChatServer(String ip, int port, String id, String password, String name, String phoneNumber) {
		
		m_app.userInfo().setId(id);
		m_app.userInfo().setPassword(password);
		m_app.userInfo().setName(name);
		m_app.userInfo().setPhoneNumber(phoneNumber);
		
		if (m_chatClient != null) {
			m_chatClient = null;
		}
		m_chatClient = new ChatClient(ip, port, m_chatServerHandler);
		m_chatClient.setMainActivity(this);
		m_chatClient.setUserAppApplication(m_app);
		m_chatClient.start();
		m_app.setChatClient(m_chatClient);
        
		return true;
	}
    					
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		return true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.d(TAG, "onPostCreate");
	}

	/**
	 * Stops and joins both client threads first, so they have ended before anything else runs. It
	 * then clears the agent state, shows the disconnected status and kills the process.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy START");
		if (m_controlClient != null) {
			m_controlClient.stopThread();
			try {
				m_controlClient.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (m_chatClient != null) {
			m_chatClient.stopThread();
			try {			
				m_chatClient.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_app.connectedAgent = false;
		m_app.connectedAgentId = null;
		m_app.mainActivity().disconnectedFromControlClient();
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());	
	    Log.d(TAG, "onDestroy END");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}
	
	

    public void controlDisconnected() {
		Log.d(TAG, "controlDisconnected");
    }

    /**
     * "NOK" with ALREADY_EXIST_EVENT shows a notice, and any other NOK error is only logged. Any
     * other result opens ReportActivity with the session details and logs in to the chat server
     * for the event.
     */
    public void controlReportResult(String userId, String eventId, String result, String error) {
		Log.d(TAG, "controlReportResult userId:" + userId + " eventId:" + eventId + " result:" + result + " error:" + error);
		if (result.equalsIgnoreCase("NOK")) {
			if (error.equalsIgnoreCase("ALREADY_EXIST_EVENT")) {
				Toast.makeText(this, R.string.report_already_exist_event, Toast.LENGTH_SHORT).show();
			}
		} else {
	    	Intent intent = new Intent(this, ReportActivity.class);
	    	intent.putExtra("id", m_app.userInfo().id());
	    	intent.putExtra("password", m_app.userInfo().password());
	    	intent.putExtra("sessionId", m_app.userInfo().sessionId());
	    	intent.putExtra("clientType", m_app.serverInfo().clientType());
	    	// eventId must be numeric: Integer.valueOf throws NumberFormatException otherwise,
	    	// before the report screen starts.
	    	intent.putExtra("eventId", Integer.valueOf(eventId));
		    	
	    	Log.d(TAG, "cilee_ chat client thread");
	    	SharedPreferences pref = m_app.getSharedPreferences("Server", Context.MODE_PRIVATE);
	    	String ip = pref.getString("ip", "192.168.0.1");
	    	
	    	// The chat login below uses getEventId, which the handler set from this same event id
	    	// just before calling here.
	    	startActivity(intent);
			//chat서버에 로그인을 하는 함수를 불러준다.
			m_chatClient.sendLogin(m_app.userInfo().id(), m_app.userInfo().password(), m_app.serverInfo().clientType(), m_app.mainActivity().getEventId());

		}
	}
  
    /**
     * Closes the report screen if it is open, shows whether the agent marked the event "Completed"
     * (case-insensitive), and clears the connected agent.
     */
    public void setAgentCompleteFromControlClient(String eventId, String userId, String agentId, String complete) {
		Log.d(TAG, "controlReportResult eventId:" + eventId + " userId:" + userId + " agentId:" + agentId + " complete:" + complete);
		if (m_app.reportActivity() != null) {
			m_app.reportActivity().finish();
			m_app.setReportActivity(null);
		}
		if (complete.equalsIgnoreCase("Completed")) {
			Toast.makeText(this, R.string.report_completed, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.report_incompleted, Toast.LENGTH_LONG).show();							
		}
		m_app.connectedAgent = false;
		m_app.connectedAgentId = null;
    }
    
    /**
     * Only an "OK" assignment is acted on; other results are logged and ignored.
     */
    public void setAgentFromControlClient(String eventId, String agentId, String result) {
		Log.d(TAG, "controlReportResult eventId:" + eventId + " agentId:" + agentId + " result:" + result);
		if (result.equalsIgnoreCase("OK")) {
			if (m_app.reportActivity() != null) {
				m_app.reportActivity().setReportText(agentId);
			} else {
				// the report screen restores it when it is created
				m_app.connectedAgentId = agentId;
				m_app.connectedAgent = true;
			}
		}	
    }

    /**
     * "Wait" only refreshes the report text. Any other status ends the event: it closes the report
     * screen, shows completed or not, clears the agent and logs out of chat.
     */
    public void eventStatusChangeResult(String eventId, String status) {
		Log.d(TAG, "controlReportResult eventId:" + eventId + " status:" + status);
		if (status.equalsIgnoreCase("Wait")) {
			if (m_app.reportActivity() != null) {
				m_app.reportActivity().setReportText();
			}
		} else {
			if (m_app.reportActivity() != null) {
				m_app.reportActivity().finish();
				m_app.setReportActivity(null);
				m_emrVideoStartFlag = false;
			}
			if (status.equalsIgnoreCase("Completed")) {
				Toast.makeText(this, R.string.report_completed, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.report_incompleted, Toast.LENGTH_LONG).show();							
			}
			m_app.connectedAgent = false;
			m_app.connectedAgentId = null;
			logoutChatServer();

		}
    }

    /**
     * Does nothing when no chat client has been created yet.
     */
    public void logoutChatServer() {
		if (m_chatClient != null) {
			m_chatClient.disconnect();
		}
    }
    
    /**
     * Positions of agents other than the connected one are ignored, and while connectedAgentId is
     * null equals is false, so all are dropped. Coordinates arrive as strings such as "37.5" and
     * are parsed with parseDouble, which throws on malformed text.
     */
    public void setAgentPosition(String agentId, String agentLat, String agentLon) {
		Log.d(TAG, "setAgentPosition agentId:" + agentId + " agentLat:" + agentLat + " agentLon:" + agentLon);
		if (agentId.equals(m_app.connectedAgentId)) {
			m_app.setAgentLatitude(Double.parseDouble(agentLat));
			m_app.setAgentLongitude(Double.parseDouble(agentLon));
			if (m_app.reportActivity() != null) {
				// Passes the values just stored, so the report screen recomputes the distance from
				// the agent's latest position.
				m_app.reportActivity().distanceCalc(m_app.m_agentLatitude, m_app.m_agentLongitude);
			}
		}	
    }
    
    /**
     * Only logs the outcome of a sent chat line; nothing on screen changes.
     */
    public void chatSendResult(String id, String clientType, String text, String eventId, String result, String error) {
		Log.d(TAG, "cilee_ chatSendResult id:" + id + " clientType:" + clientType + " text:" + text + " eventId:" + eventId + " result:" + result + " error:" + error);
		Log.d(TAG, "cilee_ id:" + id + "text:" + text);
		
    }

	public void connectedFromControlClient() {
		Log.d(TAG, "connectedFromControlClient()");
		m_networkStatusTextView.setText(getResources().getString(R.string.network_status_connected));
		m_reportButton.setEnabled(true);
	}

	/**
	 * Compares the current status text with the disconnected string, so the notice and the button
	 * change happen once per drop. Repeated disconnect messages only close the report screen.
	 */
	public void disconnectedFromControlClient() {
		Log.d(TAG, "disconnectedFromControlClient()");
		String oldNetworkStatusText = m_networkStatusTextView.getText().toString();
		String disconnectedString = getResources().getString(R.string.network_status_disconnected);
		if (!oldNetworkStatusText.equalsIgnoreCase(disconnectedString)) {
			m_networkStatusTextView.setText(getResources().getString(R.string.network_status_disconnected));
			m_reportButton.setEnabled(false);
			Toast.makeText(m_app.mainActivity(), R.string.disconnected_from_server, Toast.LENGTH_SHORT).show();
		}
		if (m_app.reportActivity() != null) {
			m_app.reportActivity().finish();
			m_app.setReportActivity(null);
		}
	}
	
	/**
	 * Each known error code sets matching status text and a notice. An unknown code leaves the
	 * text as it was, and any failure disables the report button.
	 */
	public void loginResultFromControlClient(String result, String error) {
		Log.d(TAG, "loginResultFromControlClient() result:" + result);
		if (result.equals("OK")) {
			Toast.makeText(this, R.string.connected_from_server, Toast.LENGTH_SHORT).show();
			m_networkStatusTextView.setText(R.string.login_ok);
			m_reportButton.setEnabled(true);
		} else {
			if (error.equalsIgnoreCase("UNKNOWN_USER_ID")) {
				m_networkStatusTextView.setText(R.string.login_unknown_user_id);
				Toast.makeText(this, R.string.login_unknown_user_id, Toast.LENGTH_SHORT).show();							
			} else
			if (error.equalsIgnoreCase("ALREADY_LOGIN")) {
				m_networkStatusTextView.setText(R.string.login_already_login);
				Toast.makeText(this, R.string.login_already_login, Toast.LENGTH_SHORT).show();							
			} else
			if (error.equalsIgnoreCase("INVALID_PASSWORD")) {
				m_networkStatusTextView.setText(R.string.login_invalid_password);
				Toast.makeText(this, R.string.login_invalid_password, Toast.LENGTH_SHORT).show();							
			} else
			if (error.equalsIgnoreCase("UNAPPROVED_USER_ID")) {
				m_networkStatusTextView.setText(R.string.login_unapproved_user_id);
				Toast.makeText(this, R.string.login_unapproved_user_id, Toast.LENGTH_SHORT).show();							
			} else
			if (error.equalsIgnoreCase("OVER_CLIENT_ERROR")) {
				m_networkStatusTextView.setText(R.string.over_quota);
				Toast.makeText(this, R.string.over_quota, Toast.LENGTH_SHORT).show();							
			}
			m_reportButton.setEnabled(false);
		}
	}
	/**
	 * position is the row index in menuListView, compared with the MENU_ constants.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(android.widget.AdapterView<?> adapter, View view, int position, long id) {
			if (position == MENU_Home) {
				// Without a location, GPSTracker shows its settings prompt; otherwise the fix is
				// only logged.
				if (!m_gpsTracker.canGetLocation()) {
					m_gpsTracker.showSettingsAlert();
				} else {
					Log.e(TAG, "### GPS Latitude:" + String.valueOf(m_gpsTracker.getLatitude()));
					Log.e(TAG, "### GPS Longitude:" + String.valueOf(m_gpsTracker.getLongitude()));
				}
			}
			if (position == MENU_Setting) {
				Intent intent = new Intent(MainActivity.this, SettingServerActivity.class);
				startActivity(intent);
			}
		}
	}
	
    /**
     * Request code passed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleCloudMessaging m_gcm;
    private String m_regId;

    /**
     * Sender id passed to the GCM register call.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Returns true only on SUCCESS. A recoverable problem shows the fix-up dialog and an
     * unrecoverable one finishes the activity; both return false, so onCreate skips registration.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "checkPlayServices |This device is not supported.|");
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * A stored id counts only when it was saved under the same versionCode. For example, an id
     * saved with version 3 while running version 4 returns "", which makes onCreate register
     * again.
     */
    private String getRegistrationId() {
    	String registrationId = PreferenceUtil.instance(getApplicationContext()).regId();
        if (TextUtils.isEmpty(registrationId)) {
        	Log.i(TAG, "getRegistrationId |Registration not found.|");
            return "";
        }
    	int registeredVersion = PreferenceUtil.instance(getApplicationContext()).appVersion();
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
        	Log.i(TAG, "getRegistrationId |App version changed.|");
            return "";
        }
        return registrationId;
    }
    
    /**
     * versionCode of this package; looking up its own package name is not expected to fail, so a
     * failure becomes an unchecked exception.
     */
    private int getAppVersion() {
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registration blocks on the network, so it runs in an AsyncTask. m_regId is written from the
     * worker thread, and the outcome message is logged back on the main thread.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (m_gcm == null) {
                    	m_gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // On IOException, m_regId keeps its old value and nothing is stored, so the
                    // next launch tries again.
                    m_regId = m_gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + m_regId;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(m_regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	Log.i(TAG, "onPostExecute |" + msg + "|");
            }
        }.execute(null, null, null);    	
    }

    /**
     * Saves the id together with the current versionCode, so getRegistrationId accepts it only
     * until the app is updated.
     */
    private void storeRegistrationId(String regId) {
        int appVersion = getAppVersion();
        Log.i(TAG, "storeRegistrationId |Saving regId on app version " + appVersion + "|");
        PreferenceUtil.instance(getApplicationContext()).putRegId(regId);
        PreferenceUtil.instance(getApplicationContext()).putAppVersion(appVersion);
    }
    
}
