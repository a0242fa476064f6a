/*
 * Turns XML messages from the server into control-client messages as a SAX parse runs. A "Data"
 * element's Command attribute sets the current command type, and later start elements are matched
 * against it until another Data element replaces it. Under most commands, each "Parameter" element
 * has its attributes copied as raw text into a list, in a fixed order per command, and passed to
 * controlClient().makeMessage. The application must be set before parsing, since every dispatch
 * goes through it.
 */
package com.sytaren.supersaveuserapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.sytaren.supersaveuserapp.ControlClient.MessageType;

public class XmlContentsHandler extends DefaultHandler {
	final static String TAG = "XmlContentsHandler";
	/**
	 * Starts empty, so no branch matches until a Data element has been seen. It is kept across
	 * callbacks and never reset.
	 */
	private String m_commandType = "";
	private UserAppApplication m_app = null;
	private MainActivity m_mainActivity = null;
	
	/**
	 * Must be called before parsing. Each branch that dispatches dereferences m_app.
	 */
	public void setUserAppApplication(UserAppApplication app)
	{
		m_app = app;
	}
	public void setMainActivity(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException
	{
		if(qName.equals("Data"))
		{
			// The command found here stays in effect for every later start element, not only for
			// this Data element's children.
			m_commandType = atts.getValue("Command");
		}
		// The branch checks run for every start element, including the Data element itself. The
		// login, report, agent, status and position branches act only on "Parameter" elements.
		if(m_commandType.equals("SVR2CLI_LOGIN_RESULT"))
		{
			if(qName.equals("Parameter"))	
			{
				// Kept as text: a failed login may carry an empty SessionId.
				String sessionId = atts.getValue("SessionId");
				String result = atts.getValue("Result"); 
				String  error = atts.getValue("Error");
				Log.d(TAG, "startElement SVR2CLI_LOGIN_RESULT result:"+result+" sessionId:"+sessionId+ " error:"+error);
				List<String> list = new ArrayList<String>();
				// The list order is what the receiver of SOCK_LOGIN_RESULT reads by position. It
				// carries the raw attribute text.
				list.add(atts.getValue("Result")); 
				list.add(atts.getValue("SessionId"));  
				list.add(atts.getValue("Error")); 
				m_app.controlClient().makeMessage(MessageType.SOCK_LOGIN_RESULT, list);
			}
		}
		else if(m_commandType.equals("SVR2CLI_ALIVE"))
		{
			// With no element-name check, this fires on the Data element and again on each later
			// start element while the command stays SVR2CLI_ALIVE.
			m_app.controlClient().makeMessage(MessageType.SOCK_ALIVE, "");
		}
		else if(m_commandType.equals("SVR2CLI_USER_REPORT_RESULT"))
		{
			if(qName.equals("Parameter"))
			{
				String userId = atts.getValue("UserId");
				String eventIdTmp = atts.getValue("EventId");
				int eventId = 0;
				// EventId is parsed only for the log line: "42" gives 42, and an empty string
				// gives 0. A non-numeric value throws NumberFormatException out of this callback.
				// The list below still carries the unparsed text.
				if(!eventIdTmp.isEmpty()) eventId = Integer.parseInt(eventIdTmp);
				String result =	atts.getValue("Result");
				String  error = atts.getValue("Error");
				Log.d(TAG, "startElement SVR2CLI_USER_REPORT_RESULT userId:"+userId+" eventId:"+eventId+ " result:"+result+" error:"+error);
				List<String> list = new ArrayList<String>();
				// Receivers read these by position: UserId, EventId, Result, Error.
				list.add(atts.getValue("UserId")); 
				list.add(atts.getValue("EventId")); 
				list.add(atts.getValue("Result")); 
				list.add(atts.getValue("Error")); 
				m_app.controlClient().makeMessage(MessageType.SOCK_USER_REPORT_RESULT, list);
			}
		}
		else if(m_commandType.equals("SVR2CLI_SET_AGENT_COMPLETE"))	 
		{
			if(qName.equals("Parameter"))	 
			{
				String eventIdTmp = atts.getValue("EventId");
				int eventId = 0;
				if(!eventIdTmp.isEmpty()) eventId = Integer.parseInt(eventIdTmp);
				String userId= atts.getValue("UserId");
				String agentId = atts.getValue("AgentId");
				String complete = atts.getValue("Complete");
				Log.d(TAG, "startElement SVR2CLI_SET_AGENT_COMPLETE eventId:"+eventId+" userId:"+userId+ " agentId:"+agentId+" complete:"+complete);
				List<String> list = new ArrayList<String>();
				// Order here is EventId, UserId, AgentId, Complete, which differs from the
				// report-result order.
				list.add(atts.getValue("EventId")); 
				list.add(atts.getValue("UserId")); 
				list.add(atts.getValue("AgentId")); 
				list.add(atts.getValue("Complete"));
				m_app.controlClient().makeMessage(MessageType.SOCK_SET_AGENT_COMPLETE, list);
			}
		}
		else if(m_commandType.equals("SVR2USR_SET_AGENT"))
		{
			if(qName.equals("Parameter"))
			{
				String eventIdTmp = atts.getValue("EventId");
				int eventId = 0;
				if(!eventIdTmp.isEmpty()) eventId = Integer.parseInt(eventIdTmp);
				String agentId = atts.getValue("AgentId");
				String result = atts.getValue("Result");
				Log.d(TAG, "startElement SVR2USR_SET_AGENT eventId:"+eventId+" agentId:"+agentId+ " complete:"+result);
				List<String> list = new ArrayList<String>();
				// Three entries: EventId, AgentId, Result.
				list.add(atts.getValue("EventId")); 
				list.add(atts.getValue("AgentId")); 
				list.add(atts.getValue("Result"));
				m_app.controlClient().makeMessage(MessageType.SOCK_SET_AGENT, list);
			}
		}
		else if(m_commandType.equals("SVR2CLI_EVENT_STATUS_CHANGE_RESULT"))
		{
			if(qName.equals("Parameter"))
			{
				String eventIdTmp = atts.getValue("EventId");		
				int eventId = 0;
				if(!eventIdTmp.isEmpty()) eventId = Integer.parseInt(eventIdTmp);
				String status = atts.getValue("Status");		
				Log.d(TAG, "startElement SVR2CLI_EVENT_STATUS_CHANGE_RESULT" + 
						"eventId:"+eventId+"status:"+status);
				List<String> list = new ArrayList<String>();
				list.add(atts.getValue("EventId")); 
				list.add(atts.getValue("Status"));
				m_app.controlClient().makeMessage(MessageType.SOCK_EVENT_STATUS_CHANGE_RESULT, list);
			}
		}
		else if(m_commandType.equals("SVR2USR_SET_AGENT_POSITION"))
		{
			if(qName.equals("Parameter"))
			{
				String agentId = atts.getValue("AgentId");		
				String agentLat = atts.getValue("Latitude");		
				String agentLon = atts.getValue("Longitude");		
				Log.d(TAG, "startElements SVR2USR_SET_AGENT_POSITION agentId:"+agentId+" agentLat:"+agentLat+ " agentLon:"+agentLon);
				List<String> list = new ArrayList<String>();
				// Latitude and Longitude are passed as the attribute text, without numeric
				// parsing.
				list.add(atts.getValue("AgentId")); 
				list.add(atts.getValue("Latitude")); 
				list.add(atts.getValue("Longitude"));
				m_app.controlClient().makeMessage(MessageType.SOCK_SET_AGENT_POSITION, list);
			}
		}
		else if(m_commandType.equals("SVR2USR_OVER_EVENT"))
		{
			List<String> list = new ArrayList<String>();
			// Like the alive branch, this fires on every start element while this command is
			// current, here with an empty list.
			m_app.controlClient().makeMessage(MessageType.SOCK_OVER_EVENT, list);
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		// Only logs. The command type is not cleared, so it outlives the element that set it.
		Log.d(TAG, "endElement localName:"+localName + " qName:"+qName);
	}
	/**
	 * Element text is ignored, so every value comes from attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
	}
}
