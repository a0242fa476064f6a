/*
 * Runs the app as an interactive program inside one Robolectric test, with the test playing the
 * device. run() first sets up the preferences, permissions, GPS fix and cameras. It then loops:
 * apply any typed command, advance the paused main looper by 100 ms, and follow started and
 * finished activities in m_stack. Each pass also ends any video that has played its length, feeds
 * a camera frame to the report screen, and prints the screen when it changed. m_stack holds the
 * activity controllers in start order, with the top screen last. Every helper works on top() or on
 * a dialog that is showing over it.
 */
package com.sytaren.supersaveuserapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user would, with Robolectric as the device: the installer's permissions, a
 * GPS position, the "Server" preferences pointing at the stub server on 127.0.0.1, and camera
 * frames while the report screen is open. Like a device, it has a back (0) and a front (1) camera,
 * plays a started video to its end and turns the screen when the top screen asks for an
 * orientation. Typed lines drive the top screen and the location switch:
 * tap <id> [position], text <id> <text>, enter <id>, back, gps on|off, quit.
 * Started as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {
	/**
	 * Controllers in start order; only the last is resumed, and the loop ends when it empties.
	 */
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	private Application m_app;
	/**
	 * Counts passes while the report screen is on top; it sets the frame rate and the frame
	 * brightness.
	 */
	private int m_frameCount = 0;
	/** The raw warning videos (placeholders) last 2 s. */
	private static final long VIDEO_LENGTH_MS = 2000;
	/** Set as the top screen's request before a typed line, to tell whether the line asked at all. */
	private static final int NOT_ASKED = Integer.MIN_VALUE;
	/**
	 * The VideoView being timed, with m_playingSince recording when it was first seen playing.
	 */
	private VideoView m_playing;
	private long m_playingSince;

	@Test
	public void run() throws Exception {
		m_app = RuntimeEnvironment.getApplication();
		// commit is used instead of apply so the values are written before MainActivity reads
		// them.
		m_app.getSharedPreferences("Server", 0).edit().putString("ip", "127.0.0.1")
				.putInt("controlPort", 9000).putInt("streamPort", 9001).commit();
		// Every permission the manifest requests is granted, as an installer would.
		shadowOf(m_app).grantPermissions(m_app.getPackageManager()
				.getPackageInfo(m_app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Settings.Secure.putString(m_app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7ab1e0d0c0de");
		LocationManager locationManager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5665);
		location.setLongitude(126.978);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		// Id 0 is set up as the back camera and id 1 as the front one.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}

		m_stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String shown = "";
		while (!m_stack.isEmpty()) {
			// ready() keeps the loop from blocking on stdin, so the app keeps running between
			// typed lines.
			if (in.ready()) {
				String line = in.readLine();
				if (line == null || line.trim().equals("quit")) {
					break;
				}
				// Robolectric keeps only the latest request, so a mark shows whether the line made one.
				Activity activity = top().get();
				int requested = activity.getRequestedOrientation();
				activity.setRequestedOrientation(NOT_ASKED);
				try {
					// The limit of 3 keeps spaces in the last word: "text editText1 hello there"
					// gives the text "hello there".
					command(line.trim().split("\\s+", 3));
				} catch (RuntimeException e) {
					// A bad line is reported and the loop goes on; for example, "tap" on a list
					// with no position fails the array index.
					System.out.println("? " + e);
				}
				// No request was made, so the earlier one is put back; a finishing screen is not
				// turned.
				if (activity.getRequestedOrientation() == NOT_ASKED) {
					activity.setRequestedOrientation(requested);
				} else if (!activity.isFinishing()) {
					turnScreen(activity.getRequestedOrientation());
				}
				// Clearing shown forces the screen to be printed again after every command.
				shown = "";
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			followActivities();
			playVideo();
			feedCamera();
			String screen = screen();
			if (!screen.equals(shown)) {
				System.out.print(screen);
				shown = screen;
			}
			Thread.sleep(100);
		}
		// Screens are torn down from the top down, the reverse of their start order.
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			m_stack.get(i).pause().stop().destroy();
		}
	}

	/** Starts what the app started, in order, and drops what finished; the one below returns. */
	private void followActivities() {
		// Inserting each intent at the front reverses the order the shadow returns them in, so
		// they are built in the order the app started them.
		List<Intent> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(m_app).getNextStartedActivity()) != null; ) {
			started.add(0, intent);
		}
		for (Intent intent : started) {
			// An intent with no component, such as an action for a system screen, is reported and
			// skipped.
			if (intent.getComponent() == null) {
				System.out.println("(the app opens " + intent.getAction() + ", which this device lacks)");
				continue;
			}
			// The screen being covered is paused and stopped before the new one is set up.
			top().pause().stop();
			m_stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
		}
		// Walking from the end means removing an entry leaves the indices still to visit
		// unchanged.
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = m_stack.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == m_stack.size() - 1;
				controller.pause().stop().destroy();
				m_stack.remove(i);
				if (wasTop && !m_stack.isEmpty()) {
					// Only when the finished screen was on top does the one below it come back,
					// through restart and resume.
					top().restart().resume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The class named by the intent's component is loaded by name; a name that doesn't
			// resolve fails as IllegalStateException.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> top() {
		return m_stack.get(m_stack.size() - 1);
	}

	/**
	 * Turns the screen to the asked orientation; the top screen is created anew unless it handles
	 * the change. Already in that orientation (asked for the other one and back), it is recreated.
	 */
	private void turnScreen(int asked) {
		// Other requests, such as unspecified or sensor-driven ones, leave the screen as it is.
		if (asked != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && asked != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			return;
		}
		// A copy of the configuration is changed, so the resources' own object is not touched.
		Configuration config = new Configuration(top().get().getResources().getConfiguration());
		int orientation = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		if (config.orientation == orientation) {
			// Recreating when the orientation already matches still rebuilds the screen, as the
			// javadoc says.
			top().recreate();
		} else {
			config.orientation = orientation;
			// configurationChange gives the activity the change itself, which rebuilds it unless
			// the manifest says it handles orientation.
			top().configurationChange(config);
		}
	}

	/** The device's player: a video that the top screen started ends once its length has passed. */
	private void playVideo() {
		VideoView video = m_stack.isEmpty() ? null : findPlaying(top().get().getWindow().getDecorView());
		if (video != m_playing) {
			m_playing = video;
			// A newly found video, or none, restarts the clock.
			m_playingSince = System.currentTimeMillis();
		} else if (video != null && System.currentTimeMillis() - m_playingSince >= VIDEO_LENGTH_MS) {
			// m_playing is cleared before completion fires, so a view that still reports started
			// is timed afresh on the next pass.
			m_playing = null;
			// Completion is fired with a null MediaPlayer, so a listener must not rely on that
			// argument.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		}
	}

	private static VideoView findPlaying(View view) {
		// Depth-first search; the first VideoView whose shadow state is START wins.
		if (view instanceof VideoView && shadowOf((VideoView) view).getCurrentVideoState() == ShadowVideoView.START) {
			return (VideoView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				VideoView found = findPlaying(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The device's camera: a generated NV21 frame, whose brightness changes, every other pass. */
	private void feedCamera() {
		// The pre-increment makes frames go out on even counts only, one every other 100 ms pass,
		// and only while the report is on top.
		if (m_stack.isEmpty() || !(top().get() instanceof ReportActivity) || ++m_frameCount % 2 != 0) {
			return;
		}
		// The report's camera field is read directly; before the camera is opened it is null and
		// no frame is sent.
		Camera camera = ReflectionHelpers.getField(top().get(), "m_camera");
		if (camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// NV21 is a full-size luma plane plus half as many chroma bytes: 640x480 gives 307200
			// + 153600 = 460800 bytes.
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			// Luma brightness is frameCount*4 cast to a byte, so it wraps: count 64 gives 256,
			// which is 0.
			java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) (m_frameCount * 4));
			// 128 is the neutral chroma value, so the frame is grey.
			java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}

	private View root() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog takes the place of the activity for finding views and for describing
		// the screen.
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return top().get().getWindow().getDecorView();
	}

	private View find(String name) {
		Resources res = m_app.getResources();
		int id = res.getIdentifier(name, "id", m_app.getPackageName());
		// getIdentifier returns 0 when the app has no id of that name, and the framework's ids are
		// tried next.
		View view = root().findViewById(id != 0 ? id : res.getIdentifier(name, "id", "android"));
		if (view == null) {
			throw new IllegalArgumentException("no view " + name);
		}
		return view;
	}

	private void command(String[] word) {
		switch (word[0]) {
			case "tap":
				View view = find(word[1]);
				// A list needs a position; selecting it first makes the selection match the item
				// clicked.
				if (view instanceof AdapterView) {
					int position = Integer.parseInt(word[2]);
					((AdapterView<?>) view).setSelection(position);
					((AdapterView<?>) view).performItemClick(null, position, position);
				} else {
					view.performClick();
				}
				break;
			case "text":
				((TextView) find(word[1])).setText(word.length > 2 ? word[2] : "");
				break;
			case "enter":
				// Enter is sent as key down then key up, as a hardware key would send it.
				find(word[1]).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				find(word[1]).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				break;
			case "back":
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					// Back closes a showing dialog first, and goes to the screen only when there
					// is none.
					dialog.cancel();
				} else {
					top().get().onBackPressed();
				}
				break;
			case "gps":
				LocationManager locationManager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
				// Any word but "on" turns both providers off.
				shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, word[1].equals("on"));
				shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, word[1].equals("on"));
				break;
			default:
				throw new IllegalArgumentException("tap <id> [position] | text <id> <text> | enter <id> | back | gps on|off | quit");
		}
	}

	private String screen() {
		if (m_stack.isEmpty()) {
			return "(the app has closed)\n";
		}
		// The header names the top activity even while a dialog is described below it.
		StringBuilder out = new StringBuilder("== " + top().get().getClass().getSimpleName() + " ==\n");
		describe(root(), out);
		if (top().get() instanceof ReportActivity) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The camera is reported by the id last opened, and that id's facing is read from the
			// infos added in run().
			Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
			out.append("camera: ").append(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
					.append(" (id ").append(ShadowCamera.getLastOpenedCameraId()).append(")\n");
		}
		out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private void describe(View view, StringBuilder out) {
		// An invisible or gone view is left out together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = "-";
		try {
			// Views with no id have NO_ID, for which the lookup throws, and they are shown as "-".
			name = m_app.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			// a view without an id
		}
		// AdapterView is checked before ViewGroup, so a list prints its items rather than its
		// child views.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			out.append(name).append(" [list]");
			for (int i = 0; i < list.getCount(); i++) {
				out.append(' ').append(i).append('=').append(list.getItemAtPosition(i));
			}
			out.append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		} else if (view instanceof TextView || view.isClickable() || !name.equals("-")) {
			out.append(name).append(" [").append(view.getClass().getSimpleName()).append(']');
			if (view instanceof TextView) {
				out.append(" \"").append(((TextView) view).getText()).append('"');
			}
			if (view instanceof Checkable) {
				out.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
			}
			out.append(view.isEnabled() ? "" : " disabled").append('\n');
		}
	}
}
