/*
 * Keeps process-wide state for the app: references to the login, main and report activities, the
 * user and server settings, the control, chat and stream clients, the login flag, and the user's
 * and agent's coordinates. onCreate builds the user and server info and the two stream clients,
 * fills in default credentials and a client type of 0, then loads the server ip and ports from the
 * "Server" preferences. Other code reaches this state through the getter and setter pairs. The
 * activity, control and chat references stay null until their setters are called.
 */
package com.sytaren.supersaveuserapp;

import android.app.Application;
import android.content.SharedPreferences;

public class UserAppApplication extends Application {
	final String TAG = "UserAppApplication";	


	private MainActivity          m_mainActivity = null;
	private LoginActivity         m_loginActivity = null;
	private ReportActivity   m_reportActivity = null;

	private UserInfo                   m_userInfo = null;
	private ServerInfo                 m_serverInfo = null;
	private ControlClient              m_controlClient = null;
	private ChatClient                 m_chatClient = null;

	private VideoStreamClient          m_videoStreamClient = null;
	private AudioStreamClient          m_audioStreamClient = null;
	private VideoEncodingThread        m_videoEncodingThread = null;

	private boolean                    m_login = false;

	
	public boolean isRunningApp = false;
	public boolean connectedAgent = false;
	public String connectedAgentId = null;

	/**
	 * VideoEncodingThread reads these for every frame it sends. They stay 0 until a setter is
	 * called.
	 */
	private double                     m_currentLatitude = 0;
	private double                     m_currentLongitude = 0;
	public double                      m_agentLatitude = 0;
	public double                      m_agentLongitude = 0;

	/**
	 * Runs once per process before any activity. The two stream clients are built here but not
	 * started, since they are Threads and need start() to begin sending.
	 */
	@Override
    public void onCreate() {
        super.onCreate();		      
        
		m_userInfo = new UserInfo();		
		m_serverInfo = new ServerInfo();
				
		m_audioStreamClient   = new AudioStreamClient(this);
		m_videoStreamClient      = new VideoStreamClient(this);
		
		m_userInfo.setId("user");
		m_userInfo.setPassword("1234");
		m_serverInfo.setClientType((byte) 0);
		
		// Keys that were never saved fall back to built-in defaults. VideoStreamClient.run reads
		// the same "Server" file again for ip and streamPort, so it does not use these ServerInfo
		// values.
		SharedPreferences pref = getSharedPreferences("Server", MODE_PRIVATE);
		String ip = pref.getString("ip", "192.168.0.154");
		int controlPort = pref.getInt("controlPort", 9000);
		int streamPort = pref.getInt("streamPort", 9001);

		serverInfo().setIp(ip);
		serverInfo().setControlPort(controlPort);
		serverInfo().setStreamPort(streamPort);
    }
	
	public double currentLatitude() {
		return m_currentLatitude;
	}
	
	public void setCurrentLatitude(double latitude) {
		m_currentLatitude = latitude;
	}
	
	public double currentLongitude() {
		return m_currentLongitude;
	}
	
	public void setCurrentLongitude(double latitude) {
		m_currentLongitude = latitude;
	}
	
	public void setAgentLatitude(double latitude) {
		m_agentLatitude = latitude;
	}
	
	public void setAgentLongitude(double longitude) {
		m_agentLongitude = longitude;
	}	
	
	/**
	 * Returns null until setControlClient has been called.
	 */
	public ControlClient controlClient() {		
		return m_controlClient;
	}
	
	public ChatClient chatClient() {		
		return m_chatClient;	
	}
	
	public void setControlClient(ControlClient controlClient) {
		m_controlClient = controlClient;		
	}
	
	public void setChatClient(ChatClient chatClient) {
		m_chatClient = chatClient;		
	}
	
	public void setLoginActivity(LoginActivity activity) {
		m_loginActivity = activity;
	}
	
	public LoginActivity loginActivity() {
		return m_loginActivity;
	}
	
	public void setMainActivity(MainActivity activity) {
		m_mainActivity = activity;
	}
	
	public MainActivity mainActivity() {
		return m_mainActivity;
	}

	public void setReportActivity(ReportActivity activity) {
		m_reportActivity = activity;
	}
	
	public ReportActivity reportActivity() {
		return m_reportActivity;
	}
	
	public UserInfo userInfo() {		
		return m_userInfo;		
	}
	
	public ServerInfo serverInfo() {		
		return m_serverInfo;
	}
	
	public VideoStreamClient videoStreamClient()	{
		return m_videoStreamClient;
	}
	
	public AudioStreamClient audioStreamClient() {
		return m_audioStreamClient;
	}
	
	public boolean isLogin() {
		return m_login;
	}
	
	public void setLogin(boolean login) {
		m_login = login;
	}
	
}
