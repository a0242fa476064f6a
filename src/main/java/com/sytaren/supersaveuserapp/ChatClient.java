/*
 * Keeps one TCP connection to a chat server on its own thread and polls it in a loop that reads
 * incoming bytes, parses framed XML packets and writes queued outgoing ones. Callers build packets
 * with sendLogin or sendChat. These escape attribute values, end the XML with \r\n\r\n and pass it
 * to send, which only enqueues it. run is the only code that writes to the socket. Received bytes
 * collect in a circular buffer until readProcess finds a frame end and hands the text to a
 * ChatXmlContentsHandler, which reports results back through makeMessage to the Handler given to
 * the constructor. A one-permit semaphore guards the send queue shared by callers and the loop.
 */
package com.sytaren.supersaveuserapp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ChatClient extends Thread {
    final String TAG = "ChatClient";

	UserAppApplication m_app = null;

    private Context m_context = null;

    private String m_ip = "192.168.0.12";
    private int m_port = 9003;
    private Socket m_socket = null;
    private DataOutputStream m_outStream = null;
    private DataInputStream m_inStream = null;

    private Handler m_handler = null;
	
	private Boolean m_stop = false;
	
	private String m_version = "0.1";

	/**
	 * Used as a lock with one permit: send and each pass of run acquire it around the queue, so
	 * adding and polling take turns.
	 */
	private Semaphore m_sendQueueSemaphore = new Semaphore(1, true);
    private Queue<String> m_sendQueue = new LinkedList<String>();
	
	/**
	 * Holds received bytes that do not yet form a complete packet (10 KiB); CircularBuffer.write
	 * stores only as many bytes as there is free space for and drops the rest.
	 */
	CircularBuffer m_readBuffer = new CircularBuffer(1024 * 10);

    private MainActivity m_mainActivity = null;
    private LoginActivity m_loginActivity = null;

    public enum ChatMessageType {
        SOCK_CONNECTED, SOCK_DISCONNECTED, SOCK_LOGIN_RESULT, SOCK_USER_REPORT_RESULT, SOCK_SET_AGENT_COMPLETE,
        SOCK_ALIVE, SOCK_SET_AGENT, SOCK_EVENT_STATUS_CHANGE_RESULT, SOCK_SET_AGENT_POSITION, SOCK_OVER_EVENT, SOCK_CHAT_SEND_RESULT;
    }
	
    static class ChatMessageTypeClass
    {
        public static final int SOCK_CONNECTED = 1;
        public static final int SOCK_DISCONNECTED = 2;
        public static final int SOCK_LOGIN_RESULT = 3;
        public static final int SOCK_USER_REPORT_RESULT = 4;
        public static final int SOCK_SET_AGENT_COMPLETE = 5;
        public static final int SOCK_ALIVE = 6;
        public static final int SOCK_SET_AGENT = 7;
        public static final int SOCK_EVENT_STATUS_CHANGE_RESULT = 8;
        public static final int SOCK_SET_AGENT_POSITION = 9;
        public static final int SOCK_OVER_EVENT = 10;
        public static final int SOCK_CHAT_SEND_RESULT = 11;
    }

    /**
     * The handler receives every message built by makeMessage, including login results raised from
     * the XML handler.
     */
    public ChatClient(String ip, int port, Handler handler) {
        setServerInfo(ip, port);
		m_handler = handler;
	}

	public void setServerInfo(String ip, int port) {
		m_ip = ip;
		m_port = port;
		
		Log.d(TAG, "setServerInfo ip:" + ip + " port:" + port);
	}

	public void setUserAppApplication(UserAppApplication app) {
		m_app = app;
	}

    public void setMainActivity(MainActivity mainActivity) { m_mainActivity = mainActivity; }

    public void setLoginActivity(LoginActivity loginActivity) { m_loginActivity = loginActivity; }

    /**
     * Big-endian: 258 becomes {0, 0, 1, 2}.
     */
    public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
	}
    /**
     * Big-endian, two bytes: 0x1234 becomes {0x12, 0x34}.
     */
    public static final byte[] shortToByteArray(short s) {
    	return new byte[] {(byte) ((s >>> 8) & 0xff), (byte) (s & 0xff)};
	}

	public void stopThread() {
		Log.d(TAG, "stopThread()");
		// run checks this flag at the top of each pass, so the thread ends after the pass in
		// progress and then closes the socket.
		m_stop = true;
		m_sendQueueSemaphore.release(1);
	}

    /**
     * Opens the socket and both streams only when no socket exists. On failure all three are reset
     * to null and false is returned. run ignores the result, so the following
     * m_inStream.available() call throws and takes the wait-one-second-and-retry path.
     */
    private boolean connect(String ip, int port) {
        boolean ret = true;

        if(m_socket == null) {
            try {
                InetAddress serverAddr = InetAddress.getByName(ip);
                m_socket = new Socket(serverAddr, port);
                m_outStream = new DataOutputStream(m_socket.getOutputStream());
                m_inStream = new DataInputStream(m_socket.getInputStream());
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
                Log.e(TAG, "cilee failed to connect socket");

                m_socket = null;
                m_outStream = null;
                m_inStream = null;

                return false;
            }

            Log.d(TAG, "cilee_ connect() connected");
        }

        return ret;
    }

    /**
     * Closes and forgets the socket so the next pass of run reconnects; the stream fields keep
     * their old objects until connect replaces them.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect() ip:" + m_ip + " port:" + m_port);

        if(m_socket != null) {
            try {
                m_socket.close();
                m_socket = null;
            } catch (IOException ee) {
                ee.printStackTrace();
            }
        }
    }

    public void makeMessage(ChatMessageType what, Object obj){
        Message msg = Message.obtain();
        // The enum ordinal becomes msg.what, so SOCK_CONNECTED arrives as 0 and SOCK_LOGIN_RESULT
        // as 2.
        msg.what = what.ordinal();
        msg.obj = obj;
        m_handler.sendMessage(msg);
    }
	
	/**
	 * Only queues msg; run sends it later, one message per loop pass. Returns false if no socket
	 * exists yet, for example before run's first connect, or if the wait for the permit is
	 * interrupted.
	 */
	public Boolean send(String msg) {
        Boolean ret = false;

		if(m_socket == null || !m_socket.isConnected()) {
            Log.d(TAG, "cilee_ send socket is not connected");
			return false;
		} else {
            try {
                m_sendQueueSemaphore.acquire(1);

                m_sendQueue.add(msg);
                ret = true;
            } catch (InterruptedException e) {
                Log.e(TAG, "send failed msg:" + msg);
                e.printStackTrace();
            } finally {
                m_sendQueueSemaphore.release(1);
            }
		}
		
		return ret;
	}
	
    public void run() {
        int dataSize = 0;
        int sendQueueSize = 0;
        String strMsg = null;

        Log.d(TAG, "cilee_ run() START");

        // Each pass connects if needed, moves the bytes available right now into m_readBuffer
        // without blocking, parses at most one packet, then sends at most one queued message and
        // pauses 10 ms. Input is polled rather than waited on.
        while (!m_stop) {
            if(m_socket == null) {
                connect(m_ip, m_port);
            }

            // read all data from STREAM
            try {
                dataSize = m_inStream.available();
                if (dataSize > 0) {
                    byte[] tmpData = new byte[dataSize];
                    m_inStream.read(tmpData, 0, dataSize);
                    m_readBuffer.write(tmpData, dataSize);
                }
            } catch (Exception e) {
                Log.e(TAG, "cilee_ input stream error");
                e.printStackTrace();
                // Drop the broken socket and wait a moment before the next pass connects again.
                disconnect();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                continue;
            }
            // Only one packet is handled per pass even if several arrived; the rest stay in
            // m_readBuffer for later passes.
            readProcess();

            try {
                m_sendQueueSemaphore.acquire(1);

                sendQueueSize = m_sendQueue.size();
                // Each continue below still runs the finally block, which gives the permit back.
                if (sendQueueSize == 0)
                    continue;

                // The message leaves the queue before it is written, so it is not retried if the
                // write fails.
                strMsg = m_sendQueue.poll();

                // Empty strings are dropped after a short pause instead of being written.
                if (strMsg.isEmpty()) {
                    Thread.yield();
                    Thread.sleep(10);
                    continue;
                }

                try {
                    m_outStream.write(strMsg.getBytes("UTF-8"));
                    m_outStream.flush();
                    Log.d(TAG, "send sucess msg" + strMsg);
                } catch (Exception e) {
                    Log.d(TAG, "failed to connect socket");
                    // Closing and nulling the socket makes the next pass reconnect.
                    try {
                        m_socket.close();
                        m_socket = null;
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                    continue;
                }

                // The pause keeps the loop from spinning; the permit is still held, so send calls
                // wait up to these 10 ms.
                Thread.yield();
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                m_sendQueueSemaphore.release(1);
            }
        }

        Log.i(TAG, "thread is stop");

        try {
            if(m_socket != null) {
                m_socket.close();
            }

            m_socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first \r\n\r\n among the buffered bytes, removes the bytes before it and parses
     * them as one XML document. Without a complete frame the buffer is left as it is for a later
     * pass.
     */
    private void readProcess() {
        int nFindPacket = 0;
        int nFoundIndex = 0;
        Boolean bFoundPacket = false;
        String strMsg = null;

        if(m_readBuffer.size() < 4)
            return;

        // a packet ends with "\r\n\r\n"
        byte[] tmpData = new byte[m_readBuffer.size()];
        // peek copies without consuming, so a partial packet stays buffered.
        m_readBuffer.peek(tmpData, m_readBuffer.size());
        for(int i=0; i<m_readBuffer.size(); i++) {
            // nFindPacket counts how many bytes of \r\n\r\n have matched in a row. A mismatch
            // restarts at 1 if the byte is itself '\r', so \r\r\n\r\n still matches. nFoundIndex
            // counts the bytes before the final '\n': for <X/>\r\n\r\n it stops at 7.
            if(nFindPacket == 0 && tmpData[i] == '\r') {
                nFindPacket = 1;
            } else if(nFindPacket == 1 && tmpData[i] == '\n') {
                nFindPacket = 2;
            } else if(nFindPacket == 2 && tmpData[i] == '\r') {
                nFindPacket = 3;
            } else if(nFindPacket == 3 && tmpData[i] == '\n') {
                bFoundPacket = true;
                break;
            } else {
                nFindPacket = (tmpData[i] == '\r') ? 1 : 0;
            }
            nFoundIndex++;
        }

        if(!bFoundPacket) {
            Log.d(TAG, "run not found packet");
            return;
        }

        // In the <X/> example this consumes the first 7 bytes, <X/>\r\n\r, and decodes them with
        // the platform default charset.
        byte[] tmpMsgData = new byte[nFoundIndex];
        m_readBuffer.read(tmpMsgData, nFoundIndex);
        strMsg = new String(tmpMsgData);

        try {
            // A new parser and handler are built for each packet, so the handler's command state
            // starts empty every time.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // never load external entities referenced by server data
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            ChatXmlContentsHandler dh = new ChatXmlContentsHandler();
            dh.setUserAppApplication(m_app);
            dh.setMainActivity(m_mainActivity);
            InputSource is = new InputSource(new StringReader(strMsg));

            xr.setContentHandler(dh);
            // Parse errors are only printed; the bytes are already consumed, so a malformed packet
            // is skipped.
            xr.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // escapes a value for use inside an XML attribute
    static String escapeXml(String value) {
        // & is replaced first so that the & in entities added by later replacements is not escaped
        // again: a<b becomes a&lt;b. Null passes through, and the callers' string concatenation
        // then writes the text null.
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds one CLI2SVR_LOGIN packet with escaped Id, Password and EventId and queues it; true
     * means queued, not delivered.
     */
    public Boolean sendLogin(String id, String password, byte clientType, String eventId) {
        Log.d(TAG, "sendLogin id:" + id + " eventId:" + eventId);

        String packet = "";
        packet += "<Data Version=\"" + m_version + "\" Command=\"" + "CLI2SVR_LOGIN" + "\">";
        packet += "<Parameter Id=\"" + escapeXml(id) + "\" Password=\"" + escapeXml(password) +"\"" + " ClientType=\"" + "User" + "\"" + " EventId=\"" + escapeXml(eventId) + "\"";
        packet += "/></Data>\r\n\r\n";

        return send(packet);
    }

    public Boolean sendChat(String id, byte clientType, String text, String eventId) {
        Log.d(TAG, "sendLogin id:" + id + " text:" + text + " eventId:" + eventId);

        String packet = "";
        // Whole seconds since the Unix epoch, truncated: 1500 ms gives "1".
        long unixTime = System.currentTimeMillis() / 1000L;
        String unixTimeString = Long.toString(unixTime);

        packet += "<Data Version=\"" + m_version + "\" Command=\"" + "CLI2SVR_CHAT_SEND" + "\">";
        packet += "<Parameter Id=\"" + escapeXml(id) +"\"" + " ClientType=\"" + "User" + "\"" + " Text=\"" + escapeXml(text) + "\"" + " EventId=\"" + escapeXml(eventId) + "\"";
        packet += " DateTime=\"" + unixTimeString + "\"";
        packet += "/></Data>\r\n\r\n";

        return send(packet);
    }
}
