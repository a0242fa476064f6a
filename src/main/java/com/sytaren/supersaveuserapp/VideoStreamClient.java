/*
 * Sender thread for the video stream. sendLogin and sendVideo serialize packets into byte arrays
 * and queue them; run connects a socket to the server from the "Server" preferences and writes the
 * queued packets in order. A one-permit semaphore guards the queue, and run holds it while
 * writing, so callers wait during each network write. sendLogin stores the id that sendVideo
 * copies into every video packet, so it should be called first. stopThread ends the loop, after
 * which run closes the socket.
 */
package com.sytaren.supersaveuserapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class VideoStreamClient extends Thread {
    final String TAG = "VideoStreamClient";

    private Context m_context = null;

    /**
     * Overwritten from preferences at the start of run, so these initial values matter only before
     * that.
     */
    private String m_ip = "192.168.0.12";
    private String m_id = new String();
    private int m_port = 9001;
    private Socket m_socket = null;
	private Boolean m_stop = false;

    private Semaphore m_sendQueueSemaphore = new Semaphore(1, true);
    private Queue<byte[]> m_sendQueue = new LinkedList<byte[]>();

    public VideoStreamClient(Context c) {
        m_context = c;
        m_socket = null;
    }

	/**
	 * Produces big-endian bytes, most significant first. For example, 145 becomes 00 00 00 91.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value
		};
    }

	/**
	 * Each byte is masked after the shift, because the shift widens the short with sign extension.
	 * For example, -2 becomes FF FE.
	 */
	public static final byte[] shortToByteArray(short value) {
		return new byte[] {
				(byte)((value >>> 8) & 0xff),
				(byte)(value & 0xff)
		};
	}

	/**
	 * array() returns the whole backing array, so the full allocated length is queued even if
	 * fewer bytes were put. Both callers allocate exactly their packet size.
	 */
	private void send(ByteBuffer data) {
		byte[] sendBuf = data.array();
		
		try {
			m_sendQueueSemaphore.acquire(1);			
			m_sendQueue.add(sendBuf);		
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			m_sendQueueSemaphore.release(1);
		}
	}

	/**
	 * The id and password bytes must fit the login packet's fixed arrays, or arraycopy throws.
	 * Shorter values leave the rest of those arrays untouched.
	 */
	public void sendLogin(String id, String password, int sessionId, byte clientType) {
		m_id = id;
		
		MobileCCTVBasePacket basePacket = new MobileCCTVBasePacket();
		MobileCCTVLoginPacket loginPacket = new MobileCCTVLoginPacket();

		basePacket.cmd = 1;
		basePacket.length = 137; 

		byte [] idData
				= id.getBytes();		
		byte [] passwordData
				= password.getBytes();

		System.arraycopy(idData, 0, loginPacket.id, 0, idData.length);
		System.arraycopy(passwordData, 0, loginPacket.password, 0, passwordData.length);
		loginPacket.sessionId = sessionId;
		loginPacket.clientType = clientType;

		// This is the total byte count sent. It, not basePacket.length, is the value written into
		// the header's length field.
		int packetLength = 145;
		ByteBuffer sendBuf = ByteBuffer.allocate(packetLength);

		sendBuf.put(basePacket.cmd);
		sendBuf.put(basePacket.reserved, 0, basePacket.reserved.length);
		sendBuf.put(intToByteArray(packetLength));
		sendBuf.put(loginPacket.id, 0, loginPacket.id.length);
		sendBuf.put(loginPacket.password, 0, loginPacket.password.length);
		sendBuf.put(intToByteArray(loginPacket.sessionId));
		sendBuf.put(loginPacket.clientType);
		
		send(sendBuf);		
	}

	/**
	 * Builds one packet per encoded frame, in this order: header, sender id, timestamp, time zone,
	 * coordinates, position and size, bpp, codec, type, frame index, event id, and then the frame
	 * bytes.
	 */
	public void sendVideo(double latitude, double longtitude, short width, short height, short bpp, short codec, short type, short frameIndex, int eventId, byte [] data) {
		MobileCCTVBasePacket basePacket = new MobileCCTVBasePacket();
		MobileCCTVVideoDataPacket videoDataPacket = new MobileCCTVVideoDataPacket();

		basePacket.cmd = 16;
		basePacket.length = data.length;
		
		byte []  idData = m_id.getBytes();	
		
		System.arraycopy(idData, 0, videoDataPacket.id, 0, idData.length);
		
		// The timestamp replaces the packet's dateTime array with 17 ASCII digits in the device's
		// default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String currentDateTime = dateFormat.format(new Date());
		videoDataPacket.dateTime = currentDateTime.getBytes();

		// Locale.US keeps a dot as the decimal separator whatever the device locale, so 37.5
		// becomes 37.500000.
		byte []  latitudeData = String.format(Locale.US, "%.6f", latitude).getBytes();
		byte []  longtitudeData = String.format(Locale.US, "%.6f", longtitude).getBytes();

		System.arraycopy(latitudeData, 0, videoDataPacket.latitude, 0, latitudeData.length);
		System.arraycopy(longtitudeData, 0, videoDataPacket.longitude, 0, longtitudeData.length);

		videoDataPacket.x = 0;
		videoDataPacket.y = 0;
		videoDataPacket.width = width;
		videoDataPacket.height = height;
		videoDataPacket.bpp = bpp;
		videoDataPacket.codec = codec;
		videoDataPacket.type = type;
		videoDataPacket.frameIndex = frameIndex;
		videoDataPacket.eventId = eventId;

		// fixed header and video fields followed by the encoded frame
		int packetSize = basePacket.length + 149;

		// A 1000-byte frame gives a 1149-byte buffer, and that total is the length written into
		// the header.
		ByteBuffer sendBuf = ByteBuffer.allocate(packetSize);
		// This byte order does not change the output. Every field goes in through put(byte[]), and
		// the helpers already produce big-endian bytes.
		sendBuf.order(ByteOrder.LITTLE_ENDIAN);

		sendBuf.put(basePacket.cmd);
		sendBuf.put(basePacket.reserved, 0, basePacket.reserved.length);
		sendBuf.put(intToByteArray(packetSize));
		sendBuf.put(videoDataPacket.id, 0, videoDataPacket.id.length);
		sendBuf.put(videoDataPacket.dateTime, 0, videoDataPacket.dateTime.length);
		sendBuf.put(videoDataPacket.timeZone, 0, videoDataPacket.timeZone.length);
		sendBuf.put(videoDataPacket.latitude, 0, videoDataPacket.latitude.length);
		sendBuf.put(videoDataPacket.longitude, 0, videoDataPacket.longitude.length);
		sendBuf.put(shortToByteArray(videoDataPacket.x));
		sendBuf.put(shortToByteArray(videoDataPacket.y));
		sendBuf.put(shortToByteArray(videoDataPacket.width));
		sendBuf.put(shortToByteArray(videoDataPacket.height));
		sendBuf.put(shortToByteArray(videoDataPacket.bpp));
		sendBuf.put(shortToByteArray(videoDataPacket.codec));
		sendBuf.put(shortToByteArray(videoDataPacket.type));
		sendBuf.put(shortToByteArray(videoDataPacket.frameIndex));
		sendBuf.put(intToByteArray(videoDataPacket.eventId));
		sendBuf.put(data);
		
		send(sendBuf);
	}

	/**
	 * Releasing a permit lets run get past acquire if it is waiting there, so it can see m_stop
	 * and leave the loop.
	 */
	public void stopThread() {
		Log.d(TAG, "stopThread()");
		m_stop = true;
		
		m_sendQueueSemaphore.release(1);
	}

    @Override
    public void run() {
        Log.d(TAG, "run() START");
        DataOutputStream outStream = null;

		// ip and streamPort are read again here, so values saved before start take effect. The ip
		// default here differs from the application's.
		SharedPreferences pref = m_context.getSharedPreferences("Server", Context.MODE_PRIVATE);
		m_ip = pref.getString("ip", "192.168.0.1");
		m_port = pref.getInt("streamPort", 9001);
        
        Log.d(TAG, "run() ip:" + m_ip + " port:" + m_port);
               
        // A failed connection is only logged. outStream then stays null, each write throws, and
        // the empty catch discards that packet, so the queue still drains.
        try {
        	InetAddress serverAddress = InetAddress.getByName(m_ip);
            m_socket = new Socket(serverAddress, m_port);
            outStream = new DataOutputStream(m_socket.getOutputStream());
        } catch (Exception e) {
        	Log.d(TAG, "failed to connect socket");
        }
                
        while (!m_stop) {
        	try {
        		m_sendQueueSemaphore.acquire(1);
        		
        		int sendQueueSize = m_sendQueue.size();
    			// The finally block returns the permit even on continue, so producers get a turn
    			// between empty polls.
    			if (sendQueueSize == 0) {
    				try {
    					Thread.sleep(0);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				
    				continue;
    			} 
    			
    			byte[] data = m_sendQueue.poll();    			
    			
    			if (data == null) {
    				try {
    					Thread.sleep(0);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				
    				continue;
    			}
    			
                // The semaphore is still held here, so sendLogin and sendVideo block until write
                // and flush finish. Write errors are ignored and that packet is lost.
                try {
                	outStream.write(data);
                	outStream.flush();
                } catch (Exception e) {        	
                }
                
    			if (data.length > 0) {
    			}
    			
    			try {
    				Thread.sleep(0);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	} finally {
        		m_sendQueueSemaphore.release(1);
        	}
        }
           
		Log.i(TAG, "thread is stop");
		
		// Runs once the loop ends. Packets still queued at that point are not written.
		try {
			if (m_socket != null) {
				m_socket.close();
			}

			m_socket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
