/*
 * Keeps a current latitude and longitude from two sources. The GPS and network providers deliver
 * updates on the main looper, and getLocation() looks up each enabled provider's last known fix on
 * demand. Both paths end in onLocationChanged, which stores the values in volatile fields and
 * copies them into the application. Until any fix arrives, both coordinates stay 0.
 */
package com.sytaren.supersaveuserapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * The user's position from the GPS and network providers. It listens for updates while it lives,
 * and getLocation() takes the newest known fix; either way the position also goes to the
 * application (setCurrentLatitude/Longitude). getLocation() may run on any thread.
 */
public class GPSTracker implements LocationListener {
	final String TAG = "GPSTracker";

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
	/**
	 * At most one update per second from each provider; the 0 passed as minimum distance means
	 * movement never holds an update back.
	 */
	private static final long MIN_TIME_MS = 1000;

	private final Context m_context;
	private final UserAppApplication m_app;
	private final LocationManager m_locationManager;

	private volatile double m_latitude = 0;
	private volatile double m_longitude = 0;

	public GPSTracker(Context context, UserAppApplication app) {
		m_context = context;
		m_app = app;
		m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// A provider that is absent or not permitted throws, and catching per provider lets the
		// other still register.
		for (String provider : PROVIDERS) {
			try {
				// Callbacks arrive on the main looper whatever thread builds the tracker.
				m_locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
			} catch (RuntimeException e) {
				Log.e(TAG, "no updates from " + provider + ": " + e);
			}
		}
		// Seeds the position from last known fixes, so callers have a value before the first
		// update.
		getLocation();
	}

	/**
	 * Takes the newest fix the enabled providers know; keeps the last position when they know none.
	 */
	public Location getLocation() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				if (!m_locationManager.isProviderEnabled(provider)) {
					continue;
				}
				Location location = m_locationManager.getLastKnownLocation(provider);
				// Newest by fix time, not by provider order: a network fix 5 s newer than the GPS
				// fix wins.
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				Log.e(TAG, "no location from " + provider + ": " + e);
			}
		}
		if (newest != null) {
			onLocationChanged(newest);
		}
		return newest;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}

	/**
	 * Checks only whether either provider is switched on, not whether permission is granted.
	 */
	public boolean canGetLocation() {
		for (String provider : PROVIDERS) {
			if (m_locationManager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the user to turn the location on, offering the location settings.
	 */
	public void showSettingsAlert() {
		// m_context must be an Activity, because a dialog needs its window and starting an
		// activity from any other context needs FLAG_ACTIVITY_NEW_TASK.
		new AlertDialog.Builder(m_context)
				.setTitle(R.string.gps_settings_title)
				.setMessage(R.string.need_to_gps_on_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Runs on the main looper for platform updates and on the caller's thread from
		// getLocation; the volatile fields make the new values visible to other threads.
		m_latitude = location.getLatitude();
		m_longitude = location.getLongitude();
		m_app.setCurrentLatitude(m_latitude);
		m_app.setCurrentLongitude(m_longitude);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
