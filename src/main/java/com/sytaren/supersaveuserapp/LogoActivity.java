/*
 * Displays activity_logo and finishes itself two seconds after creation, uncovering whatever
 * screen started it.
 */
package com.sytaren.supersaveuserapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows the logo over the main screen at start, then closes itself.
 */
public class LogoActivity extends Activity {
	private static final long SHOW_TIME_MS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);

		// Posting to the main looper makes finish() run on the UI thread after SHOW_TIME_MS.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, SHOW_TIME_MS);
	}
}
