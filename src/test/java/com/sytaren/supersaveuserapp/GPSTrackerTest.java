/*
 * Checks that the location tracker picks the most recent last-known fix from the enabled
 * providers, follows later updates, and that the app sees the same position. When both providers
 * are turned off, the tracker must keep the position it last had. The test uses Robolectric's
 * LocationManager shadow as the location source.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {
	/**
	 * Every fix has the same longitude, so only latitude and time tell fixes apart.
	 */
	private static Location fix(String provider, double latitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(127);
		location.setTime(time);
		return location;
	}

	@Test
	public void takesTheNewestFixOfTheEnabledProvidersAndFollowsUpdates() throws Exception {
		UserAppApplication app = (UserAppApplication) RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.1, 1000));
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 37.2, 2000));

		GPSTracker tracker = new GPSTracker(app, app);
		// Network's fix is newer (time 2000 against 1000), so its 37.2 wins over GPS's 37.1.
		assertEquals(37.2, tracker.getLatitude(), 0);

		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.3, 3000));
		// Idling the main looper delivers the simulated update to the tracker's listener.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(37.3, tracker.getLatitude(), 0);
		assertEquals(37.3, app.currentLatitude(), 0);

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(tracker.canGetLocation());
		// getLocation is called from a separate thread, and joining it means the assertion runs
		// after it returns.
		Thread worker = new Thread(tracker::getLocation);
		worker.start();
		worker.join();
		assertEquals(37.3, tracker.getLatitude(), 0);
	}
}
