/*
 * Couples the camera, the preview surface and a VideoEncodingThread. setCamera and surfaceCreated
 * both call startPreview, which starts only once a camera and a live surface both exist, so the
 * two may come in either order. startThread builds an encoding thread for the current camera's
 * preview size and publishes it in a volatile field that onPreviewFrame reads on the camera
 * callback thread. stopThread unpublishes it first, then stops and joins it.
 */
package com.sytaren.supersaveuserapp;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The report screen's root view: the camera preview fills it, and each preview frame goes to the
 * encoding thread, which sends it through the application's VideoStreamClient.
 */
public class PreviewGroup extends ViewGroup implements SurfaceHolder.Callback, Camera.PreviewCallback {
	final String TAG = "PreviewGroup";

	private final UserAppApplication m_app;
	private final SurfaceView m_surfaceView;
	private SurfaceHolder m_holder = null;
	private Camera m_camera = null;
	private SessionInfo m_sessionInfo = null;
	private GPSTracker m_gpsTracker = null;
	/**
	 * volatile because startThread and stopThread write it, while onPreviewFrame reads it for
	 * every frame.
	 */
	private volatile VideoEncodingThread m_encodingThread = null;

	public PreviewGroup(Activity activity, UserAppApplication app) {
		super(activity);
		m_app = app;
		m_surfaceView = new SurfaceView(activity);
		addView(m_surfaceView);
		m_surfaceView.getHolder().addCallback(this);
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		m_sessionInfo = sessionInfo;
	}

	public void setGpsTracker(GPSTracker gpsTracker) {
		m_gpsTracker = gpsTracker;
	}

	/**
	 * Shows this camera's preview and hands its frames on; null stops both on the last camera.
	 */
	public void setCamera(Camera camera) {
		if (m_camera != null) {
			// Detaches the callback before stopping, so the old camera delivers no more frames
			// here.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
		}
		m_camera = camera;
		if (m_camera != null) {
			m_camera.setPreviewCallback(this);
			startPreview();
		}
	}

	private void startPreview() {
		if (m_camera == null || m_holder == null) {
			return;
		}
		try {
			m_camera.setPreviewDisplay(m_holder);
			m_camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "failed to start the preview " + e);
		}
	}

	/**
	 * Starts the shared stream client once, and a new encoding thread for the camera's preview size.
	 */
	public void startThread() {
		VideoStreamClient streamClient = m_app.videoStreamClient();
		// A Thread can be started only once, so the shared client is started only while still NEW;
		// later screens reuse the running one.
		if (streamClient.getState() == Thread.State.NEW) {
			streamClient.start();
		}
		VideoEncodingThread encodingThread = new VideoEncodingThread(getContext(), m_app);
		// Without a camera, setResolution is skipped and the thread keeps the resolution it starts
		// with.
		if (m_camera != null) {
			Camera.Size size = m_camera.getParameters().getPreviewSize();
			encodingThread.setResolution(size.width, size.height);
		}
		encodingThread.setVideoStreamClient(streamClient);
		encodingThread.setSessionInfo(m_sessionInfo);
		encodingThread.setGpsTracker(m_gpsTracker);
		encodingThread.start();
		// Published only after start, so onPreviewFrame feeds only a started thread.
		m_encodingThread = encodingThread;
	}

	public void stopThread() {
		VideoEncodingThread encodingThread = m_encodingThread;
		// Cleared before stopping, so no further frames go to the thread being shut down; join
		// then waits until it has finished.
		m_encodingThread = null;
		if (encodingThread != null) {
			encodingThread.stopThread();
			try {
				encodingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		VideoEncodingThread encodingThread = m_encodingThread;
		if (encodingThread != null) {
			encodingThread.setData(data);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The surface fills the whole group, in coordinates relative to it.
		m_surfaceView.layout(0, 0, right - left, bottom - top);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview stops with the surface, and surfaceCreated restarts it when a new surface
		// appears.
		m_holder = null;
		if (m_camera != null) {
			m_camera.stopPreview();
		}
	}
}
