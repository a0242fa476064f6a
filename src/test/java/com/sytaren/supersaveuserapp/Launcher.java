package com.sytaren.supersaveuserapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user would, with Robolectric as the device: the installer's permissions, a
 * GPS position, the "Server" preferences pointing at the stub server on 127.0.0.1, and camera
 * frames while the report screen is open. Typed lines drive the top screen:
 * tap <id> [position], text <id> <text>, enter <id>, back, quit.
 * Started as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	private Application m_app;
	private int m_frameCount = 0;

	@Test
	public void run() throws Exception {
		m_app = RuntimeEnvironment.getApplication();
		m_app.getSharedPreferences("Server", 0).edit().putString("ip", "127.0.0.1")
				.putInt("controlPort", 9000).putInt("streamPort", 9001).commit();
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

		m_stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String shown = "";
		while (!m_stack.isEmpty()) {
			if (in.ready()) {
				String line = in.readLine();
				if (line == null || line.trim().equals("quit")) {
					break;
				}
				try {
					command(line.trim().split("\\s+", 3));
				} catch (RuntimeException e) {
					System.out.println("? " + e);
				}
				shown = "";
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			followActivities();
			feedCamera();
			String screen = screen();
			if (!screen.equals(shown)) {
				System.out.print(screen);
				shown = screen;
			}
			Thread.sleep(100);
		}
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			m_stack.get(i).pause().stop().destroy();
		}
	}

	/** Starts what the app started, in order, and drops what finished; the one below returns. */
	private void followActivities() {
		List<Intent> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(m_app).getNextStartedActivity()) != null; ) {
			started.add(0, intent);
		}
		for (Intent intent : started) {
			if (intent.getComponent() == null) {
				System.out.println("(the app opens " + intent.getAction() + ", which this device lacks)");
				continue;
			}
			top().pause().stop();
			m_stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
		}
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = m_stack.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == m_stack.size() - 1;
				controller.pause().stop().destroy();
				m_stack.remove(i);
				if (wasTop && !m_stack.isEmpty()) {
					top().restart().resume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> top() {
		return m_stack.get(m_stack.size() - 1);
	}

	/** The device's camera: a generated NV21 frame, whose brightness changes, every other pass. */
	private void feedCamera() {
		if (m_stack.isEmpty() || !(top().get() instanceof ReportActivity) || ++m_frameCount % 2 != 0) {
			return;
		}
		Camera camera = ReflectionHelpers.getField(top().get(), "m_camera");
		if (camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) (m_frameCount * 4));
			java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}

	private View root() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return top().get().getWindow().getDecorView();
	}

	private View find(String name) {
		Resources res = m_app.getResources();
		int id = res.getIdentifier(name, "id", m_app.getPackageName());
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
				find(word[1]).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				find(word[1]).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				break;
			case "back":
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				} else {
					top().get().onBackPressed();
				}
				break;
			default:
				throw new IllegalArgumentException("tap <id> [position] | text <id> <text> | enter <id> | back | quit");
		}
	}

	private String screen() {
		if (m_stack.isEmpty()) {
			return "(the app has closed)\n";
		}
		StringBuilder out = new StringBuilder("== " + top().get().getClass().getSimpleName() + " ==\n");
		describe(root(), out);
		out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = "-";
		try {
			name = m_app.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			// a view without an id
		}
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
