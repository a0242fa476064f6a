/*
 * Keeps only the context it is built with; nothing in it connects or sends.
 */
package com.sytaren.supersaveuserapp;

import android.content.Context;

/**
 * Audio counterpart of VideoStreamClient. The application creates it once; no screen sends audio.
 */
public class AudioStreamClient {
	private Context m_context = null;

	public AudioStreamClient(Context c) {
		m_context = c;
	}
}
