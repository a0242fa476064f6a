/*
 * SAX content handler that turns one server packet into app actions. It takes the command name
 * from the Data element, then acts on the Parameter element that follows it. A login result is
 * packed into a list of Result, SessionId and Error and posted through the chat client's
 * makeMessage as SOCK_LOGIN_RESULT. A chat send result writes the Id, ClientType and Text
 * attributes to the app's report activity. m_app must be set before parsing, since both branches
 * go through it.
 */
package com.sytaren.supersaveuserapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChatXmlContentsHandler extends DefaultHandler {
    static final String TAG = "ChatXmlContentsHandler";

    private String m_commandType = "";
    private UserAppApplication m_app = null;
    private MainActivity m_mainActivity = null;

    public void setUserAppApplication(UserAppApplication app) {
        m_app = app;
    }

    public void setMainActivity(MainActivity mainActivity) { m_mainActivity = mainActivity; }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        // The command stays set for the later elements of the same document, which is how
        // Parameter knows which reply it belongs to.
        if (qName.equals("Data"))
            m_commandType = atts.getValue("Command");

        if(m_commandType.equals("SVR2CLI_LOGIN_RESULT")) {
            if (qName.equals("Parameter")) {
                // Kept as text: a failed login may carry an empty SessionId.
                String sessionId = atts.getValue("SessionId");
                String result = atts.getValue("Result");
                String error = atts.getValue("Error");

                Log.d(TAG, "startElement " + "SVR2CLI_LOGIN_RESULT" + " result:" + result + " sessionId:" + sessionId + " error:" + error);

                // Fixed order: index 0 Result, 1 SessionId, 2 Error; a missing attribute is added
                // as null.
                List<String> listItem = new ArrayList<String>();
                listItem.add(atts.getValue("Result"));
                listItem.add(atts.getValue("SessionId"));
                listItem.add(atts.getValue("Error"));

                m_app.chatClient().makeMessage(ChatClient.ChatMessageType.SOCK_LOGIN_RESULT, listItem);
            }
        } else if(m_commandType.equals("SVR2CLI_CHAT_SEND_RESULT")) {
            if (qName.equals("Parameter")) {
                String id = atts.getValue("Id");
                String clientType = atts.getValue("ClientType");
                String text = atts.getValue("Text");
                String eventId = atts.getValue("EventId");
                String result = atts.getValue("Result");
                String error = atts.getValue("Error");

                Log.d(TAG, "startElements " + "CLI2SVR_CHAT_SEND" + " id:" + id + " clientType:" + clientType + " text:" + text + " eventId:" + eventId + " result:" + result + " error:" + error);

                List<String> listItem = new ArrayList<String>();
                listItem.add(atts.getValue("Id"));
                listItem.add(atts.getValue("ClientType"));
                listItem.add(atts.getValue("Text"));
                listItem.add(atts.getValue("EventId"));
                listItem.add(atts.getValue("Result"));
                listItem.add(atts.getValue("Error"));

                // Called straight from the parse, so this runs on the ChatClient thread rather
                // than through the message Handler.
                m_app.reportActivity().writeChatText(id, clientType, text);
            }
        }
    }
}
