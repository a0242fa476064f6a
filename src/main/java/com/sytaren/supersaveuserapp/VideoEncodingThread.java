/*
 * Background encoder that takes raw frames queued by setData, encodes them through the native
 * FFmpeg bindings and passes each result, with the current coordinates, to a VideoStreamClient.
 * Call setResolution before start, because run initializes the encoder with the stored size. If a
 * stream client is set, session info must be set too, since both the login and each video packet
 * read it. The queue is shared between producers and this thread under a one-permit semaphore.
 * After stopThread ends the loop, the encoder is released and the queue discarded.
 */
package com.sytaren.supersaveuserapp;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class VideoEncodingThread extends Thread {
	final String TAG = "VideoEncodingThread";

	private Context m_context = null;

	/**
	 * Has one permit, so it acts as a lock around m_encodingQueue for both setData and run.
	 */
	private Semaphore m_semaphoreData = new Semaphore(1, true);

	private VideoStreamClient m_videoStreamClient = null;
	private SessionInfo m_sessionInfo = null;
	private GPSTracker m_gpsTracker = null;
	/**
	 * Declared volatile so that a stopThread call from another thread is seen by run's loop check.
	 */
	private volatile Boolean m_stop = false;
	private Boolean m_login = false;

	private int m_width = 0;
	private int m_height = 0;

	private long m_agoTime = 0;
	private int m_encodingCount = 0;
	private int m_frameIndex = 0;

	private Queue<byte[]> m_encodingQueue = new LinkedList<byte[]>();

	private UserAppApplication   m_app = null;
	
	public class EncodingParameter {
		public int width = 0;
		public int height = 0;
		public int frameType = 0;

		EncodingParameter() {}
	}

	public VideoEncodingThread(Context c, UserAppApplication app) {
		m_context = c;
		m_app = app;
	}

	public void setResolution(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public void setVideoStreamClient(VideoStreamClient streamClient) {
		m_videoStreamClient = streamClient;
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		m_sessionInfo = sessionInfo;
	}

	public void setGpsTracker(GPSTracker gpsTracker) {
		m_gpsTracker = gpsTracker;
	}

	/**
	 * Appends without a size limit, and run drops frames once the backlog grows past 15. Must not
	 * be called after run returns, because the queue is null from then on.
	 */
	public void setData(byte []  data) {
		try {
			m_semaphoreData.acquire(1);
			m_encodingQueue.add(data);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			m_semaphoreData.release(1);
		}
	}

	public void stopThread() {
		m_stop = true;
	}
	
	public void run() {
		FFmpegJNI.videoEncoderInit(m_width, m_height);
		
		EncodingParameter encodingParameter = new EncodingParameter(); 

		// The sleep(0) calls do not block, so while the queue is empty this loop polls without
		// pause.
		while (!m_stop) {
			// Only the first pass sends the login. m_login becomes true even with no stream
			// client, so no later login is tried.
			if (m_login == false) {
				if (m_videoStreamClient != null) {
					m_videoStreamClient.sendLogin(m_sessionInfo.id, m_sessionInfo.password, m_sessionInfo.sessionId, m_sessionInfo.clientType);
				}
				m_login = true;

				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				continue;
			}

			try {
				m_semaphoreData.acquire(1);
			
				// The size is read before poll. With 16 frames queued, the polled frame is
				// dropped, and the backlog shrinks by one each pass until 15 or fewer remain.
				int encodingQueueSize = m_encodingQueue.size();
				if (encodingQueueSize == 0) {					
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					m_semaphoreData.release(1);
					
					continue;
				} 
				
				byte []  data = m_encodingQueue.poll();
				
				// Released before encoding so producers can keep queuing while this frame is
				// encoded.
				m_semaphoreData.release(1);
				
				// drop the frame when the encoder falls too far behind
				if (encodingQueueSize > 15) {
					Log.w(TAG, "encodingQueueSize over 15 size:" + encodingQueueSize);
					data = null;
				}
				
				if (data == null) {
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					continue;
				}
				
				// Cleared for each frame because videoEncode reports the frame type through this
				// object.
				encodingParameter.width = encodingParameter.height = encodingParameter.frameType = 0;

				byte []  encodeData = FFmpegJNI.videoEncode(data, encodingParameter);
				if (encodeData == null) {			
					Log.d(TAG, "encodeData is null");
					
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					continue;
				}

				if (m_videoStreamClient != null) {
					double latitude = m_app.currentLatitude();
					double longitude = m_app.currentLongitude();
					
					// getLocation is called before the application's coordinates are read again.
					// Without a tracker, the last stored values are sent.
					if (m_gpsTracker != null) {
						m_gpsTracker.getLocation();
						
						latitude = m_app.currentLatitude();
						longitude = m_app.currentLongitude();
					}
							
					// The coordinates are narrowed to float before sendVideo widens them back to
					// double, so only float precision reaches the six-decimal text.
					m_videoStreamClient.sendVideo((float)latitude, (float)longitude, (short)m_width, (short)m_height, (short)24, (short)0, (short)encodingParameter.frameType, (short)m_frameIndex, m_sessionInfo.eventId, encodeData);
				}

				if (encodeData.length > 0) {
				}
				
				m_encodingCount++;
				// Updated after sending, so the sent value lags by one frame. For frame types
				// 0,1,1,0 the sent indices are 0,0,1,2, and the frame after each type-0 frame
				// carries 0.
				if (encodingParameter.frameType == 0) {
					m_frameIndex = 0;
				} else {
					m_frameIndex++;
				}
				
				// m_encodingCount holds the frames encoded in the current window. Once more than
				// 1000 ms have passed since the window began, both the start time and the count
				// restart.
				long nowTime = System.currentTimeMillis();
				if (m_agoTime == 0) {
					m_agoTime = nowTime;
				}
				
				if (nowTime - m_agoTime > 1000) { 
					m_agoTime = nowTime;
					m_encodingCount = 0;
				}
				
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Log.i(TAG, "thread is stop");

		// The native encoder is released only here, after the loop, so it lives for the whole of
		// run.
		FFmpegJNI.videoEncoderDelete();

		Log.e(TAG, "thread END");
		m_encodingQueue.clear();
		m_encodingQueue = null;
	}
}
