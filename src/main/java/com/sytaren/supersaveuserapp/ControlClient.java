/*
 * Runs the control channel as a single polling thread. Other threads only queue outgoing text
 * through send() and its sendLogin, sendReport and sendAliveResult wrappers, while the loop alone
 * reads, parses and writes on the socket. Incoming bytes collect in m_readBuffer until a
 * blank-line terminator marks a whole XML packet. A fresh XmlContentsHandler then handles that
 * packet, using the application and main screen set beforehand. Outcomes reach the handler's
 * thread as Messages whose what is a MessageType ordinal. Connection state is the m_socket
 * reference, changed only in the synchronized connect, disconnect and closeSocket, and stopThread
 * ends the loop after its current pass.
 */
package com.sytaren.supersaveuserapp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Background thread that owns the control server socket. Each loop pass connects if needed (after
 * a short pause, except the first time), reads what arrived into the ring buffer, parses every framed
 * XML packet with XmlContentsHandler, then writes the queued messages.
 * The handler gets SOCK_CONNECTED after each connect and SOCK_DISCONNECTED when the connection
 * ends, so it can log in again after every reconnect.
 */
public class ControlClient extends Thread {
	final String TAG = "ControlClient";

	/**
	 * Wait before every reconnect attempt after the first, so a missing server is retried once a
	 * second rather than in a tight loop.
	 */
	private static final int RECONNECT_DELAY_MS = 1000;
	/**
	 * Socket read timeout, which keeps each read short so queued messages are written within about
	 * 50 ms even while the server is silent.
	 */
	private static final int READ_TIMEOUT_MS = 50;
	private static final byte[] PACKET_END = {'\r', '\n', '\r', '\n'};

	UserAppApplication m_app = null;
	private MainActivity m_mainActivity = null;

	private String m_ip = "192.168.0.12";
	private int m_port = 9000;
	private Socket m_socket = null;
	private DataOutputStream m_outStream = null;
	private DataInputStream m_inStream = null;

	private Handler m_handler = null;
	/**
	 * volatile because stopThread runs on a different thread from the loop that checks it.
	 */
	private volatile boolean m_stop = false;
	private String m_version = "0.1";

	/**
	 * Thread-safe queue: send() adds from any thread, while only the run loop polls.
	 */
	private Queue<String> m_sendQueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Received bytes wait here until a packet terminator arrives; capacity 10240 bytes.
	 */
	private CircularBuffer m_readBuffer = new CircularBuffer(1024 * 10);

	/**
	 * Message.what is the ordinal, the same codes as ChatClient.ChatMessageType, which
	 * MainActivity's handler switches on.
	 */
	public enum MessageType {
		SOCK_CONNECTED, SOCK_DISCONNECTED, SOCK_LOGIN_RESULT, SOCK_USER_REPORT_RESULT, SOCK_SET_AGENT_COMPLETE,
		SOCK_ALIVE, SOCK_SET_AGENT, SOCK_EVENT_STATUS_CHANGE_RESULT, SOCK_SET_AGENT_POSITION, SOCK_OVER_EVENT, SOCK_CHAT_SEND_RESULT;
	}

	public ControlClient(String ip, int port, Handler handler) {
		setServerInfo(ip, port);
		m_handler = handler;
	}

	/**
	 * Takes effect on the next connect; call disconnect() to move an open connection.
	 */
	public void setServerInfo(String ip, int port) {
		m_ip = ip;
		m_port = port;
		Log.d(TAG, "setServerInfo ip:" + ip + " port:" + port);
	}

	public void setUserAppApplication(UserAppApplication app) {
		m_app = app;
	}

	public void setMainActivity(MainActivity mainActivity) {
		m_mainActivity = mainActivity;
	}

	public void stopThread() {
		Log.d(TAG, "stopThread()");
		m_stop = true;
	}

	/**
	 * Throws if no handler was given. The receiver matches msg.what against ordinals, so inserting
	 * or reordering constants shifts every code after them.
	 */
	public void makeMessage(MessageType what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what.ordinal();
		msg.obj = obj;
		m_handler.sendMessage(msg);
	}

	/**
	 * The socket is fully built before it is published in m_socket, so the loop only sees a
	 * non-null socket once its streams exist.
	 */
	private synchronized boolean connect() {
		try {
			Socket socket = new Socket(InetAddress.getByName(m_ip), m_port);
			socket.setSoTimeout(READ_TIMEOUT_MS);
			m_outStream = new DataOutputStream(socket.getOutputStream());
			m_inStream = new DataInputStream(socket.getInputStream());
			m_socket = socket;
		} catch (IOException e) {
			Log.e(TAG, "failed to connect ip:" + m_ip + " port:" + m_port + " " + e);
			return false;
		}
		// A fresh buffer and an emptied queue drop partial packets and unsent messages from the
		// previous connection, so nothing stale is parsed or sent on the new one.
		m_readBuffer = new CircularBuffer(1024 * 10);
		m_sendQueue.clear();
		// Sent after the reset, so a login queued in response is not cleared and goes out on the
		// new connection.
		makeMessage(MessageType.SOCK_CONNECTED, null);
		return true;
	}

	/**
	 * Closes the connection and tells the handler. The run loop connects again, to the address
	 * set last.
	 */
	public synchronized void disconnect() {
		Log.d(TAG, "disconnect() ip:" + m_ip + " port:" + m_port);
		// Only the call that actually closed a socket reports SOCK_DISCONNECTED, so a repeated
		// disconnect, such as the read error that follows one, sends a single message.
		if (closeSocket()) {
			makeMessage(MessageType.SOCK_DISCONNECTED, null);
		}
	}

	/**
	 * Returns false when there was no connection to close.
	 */
	private synchronized boolean closeSocket() {
		if (m_socket == null) {
			return false;
		}
		try {
			m_socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when close fails, so the loop still reconnects on its next pass.
		m_socket = null;
		return true;
	}

	/**
	 * Only queues the packet; the run loop writes it. Returns false while not connected.
	 */
	public Boolean send(String msg) {
		if (m_socket == null) {
			Log.d(TAG, "send socket is not connected");
			return false;
		}
		return m_sendQueue.add(msg);
	}

	@Override
	public void run() {
		Log.d(TAG, "run() START");
		byte[] tmpData = new byte[4096];
		boolean firstConnect = true;

		while (!m_stop) {
			// Read once into a local, because disconnect() on another thread may null the field
			// during the pass.
			Socket socket = m_socket;
			if (socket == null) {
				if (!firstConnect) {
					pause(RECONNECT_DELAY_MS);
				}
				firstConnect = false;
				connect();
				continue;
			}

			try {
				// Blocks at most READ_TIMEOUT_MS; -1 means the server closed the connection.
				int dataSize = m_inStream.read(tmpData);
				if (dataSize < 0) {
					disconnect();
					continue;
				}
				m_readBuffer.write(tmpData, dataSize);
			} catch (SocketTimeoutException e) {
				// nothing arrived in this pass
			} catch (IOException e) {
				// also after disconnect() closed the socket: then there is nothing left to close
				disconnect();
				continue;
			}
			// Drains every complete packet now buffered, since one read can carry several.
			while (readProcess()) {
			}

			String strMsg;
			// On a write failure the polled message is lost and the rest stay queued until the
			// next connect() clears them.
			while ((strMsg = m_sendQueue.poll()) != null) {
				try {
					m_outStream.write(strMsg.getBytes(StandardCharsets.UTF_8));
					m_outStream.flush();
					Log.d(TAG, "send success msg" + strMsg);
				} catch (IOException e) {
					disconnect();
					break;
				}
			}
		}

		Log.i(TAG, "thread is stop");
		closeSocket();
	}

	private void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes one packet ending in "\r\n\r\n" off the buffer and parses it. Returns false when no
	 * whole packet is buffered.
	 */
	private boolean readProcess() {
		// Scans a copy, so when no terminator is found nothing is consumed and the partial packet
		// stays buffered.
		int size = m_readBuffer.size();
		byte[] tmpData = new byte[size];
		m_readBuffer.peek(tmpData, size);

		int end = -1;
		// Stops at the first terminator; i + 4 <= size keeps index i + 3 in range. Example: the
		// bytes <a/> followed by CR LF CR LF give end = 4, so 8 bytes are consumed.
		for (int i = 0; i + PACKET_END.length <= size && end < 0; i++) {
			if (tmpData[i] == '\r' && tmpData[i + 1] == '\n' && tmpData[i + 2] == '\r' && tmpData[i + 3] == '\n') {
				end = i;
			}
		}
		if (end < 0) {
			return false;
		}

		byte[] packet = new byte[end + PACKET_END.length];
		m_readBuffer.read(packet, packet.length);
		// The terminator is consumed from the buffer but left out of the text handed to the
		// parser.
		String strMsg = new String(packet, 0, end, StandardCharsets.UTF_8);

		try {
			// A new reader and handler for each packet, so no parser state carries over between
			// packets.
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// never load external entities referenced by server data
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			XmlContentsHandler dh = new XmlContentsHandler();
			dh.setUserAppApplication(m_app);
			dh.setMainActivity(m_mainActivity);
			xr.setContentHandler(dh);
			xr.parse(new InputSource(new StringReader(strMsg)));
		} catch (Exception e) {
			Log.e(TAG, "failed to parse packet:" + strMsg);
			e.printStackTrace();
		}
		return true;
	}

	public Boolean sendLogin(String id, String password, String name, String phoneNumber, double latitude, double longitude) {
		Log.d(TAG, "sendLogin id:" + id);
		return send(packet("CLI2SVR_LOGIN", "Id", id, "Password", password, "ClientType", "User", "Name", name,
				"PhoneNumber", phoneNumber, "Latitude", String.valueOf(latitude), "Longitude", String.valueOf(longitude)));
	}

	public Boolean sendReport(String id, double latitude, double longitude) {
		Log.d(TAG, "sendReport id:" + id);
		return send(packet("CLI2SVR_USER_REPORT", "UserId", id, "Latitude", String.valueOf(latitude), "Longitude", String.valueOf(longitude)));
	}

	public Boolean sendAliveResult() {
		// Requires setUserAppApplication to have been called; the id comes from the application's
		// current user info.
		return send(packet("CLI2SVR_ALIVE_RESULT", "Id", m_app.userInfo().id()));
	}

	/**
	 * One Data element with one Parameter, whose attributes come as name, value pairs.
	 */
	private String packet(String command, String... attributes) {
		// Attributes must come in name, value pairs, because an odd count indexes past the end.
		// Only values pass through ChatClient.escapeXml. Example: command CLI2SVR_ALIVE_RESULT
		// with Id, u1 gives a Data element whose Parameter has Id set to the escaped u1, followed
		// by CR LF CR LF.
		StringBuilder packet = new StringBuilder();
		packet.append("<Data Version=\"").append(m_version).append("\" Command=\"").append(command).append("\"><Parameter");
		for (int i = 0; i < attributes.length; i += 2) {
			packet.append(' ').append(attributes[i]).append("=\"").append(ChatClient.escapeXml(attributes[i + 1])).append('"');
		}
		return packet.append("/></Data>\r\n\r\n").toString();
	}
}
