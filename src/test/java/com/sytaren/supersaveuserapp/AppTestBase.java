/*
 * Base class for Robolectric tests that drive the whole app against loopback sockets. Before each
 * test, setUpDevice starts fake control and chat servers and a stream listener that never accepts.
 * It points the "Server" preferences at them, grants permissions, and fakes a phone number and a
 * GPS fix. tearDown destroys the screens, stops the stream client thread and closes every socket.
 * The helpers build on one another (openLicence, startAndAgree, startLoggedIn, acceptReport,
 * showReport), each waiting on packets or UI state while idling the paused main looper so posted
 * Handler messages run.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * Plays the device and the servers: "Server" preferences point at 127.0.0.1, where this class
 * listens on the control, chat (9003, fixed in MainActivity) and stream ports.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	/**
	 * The number the fake telephony reports, repeated as UserId in the fake report answer.
	 */
	static final String PHONE = "01012345678";
	static final double LATITUDE = 37.5;
	static final double LONGITUDE = 127.0;

	UserAppApplication app;
	FakeServer control;
	FakeServer chat;
	ServerSocket stream;
	ActivityController<MainActivity> mainController;
	MainActivity main;
	ActivityController<ReportActivity> reportController;

	/** One listening port; keeps the newest connection and the packets that arrive on it. */
	static class FakeServer {
		final ServerSocket server;
		final Thread acceptThread;
		/**
		 * Every accepted socket, kept so close() can drop them all; copy-on-write because the
		 * accept thread adds while the test thread iterates.
		 */
		final List<Socket> sockets = new CopyOnWriteArrayList<>();
		/**
		 * Newest connection, which send() writes to; volatile because the accept thread sets it.
		 */
		volatile Socket socket;
		/**
		 * Incremented only on the accept thread, so volatile is enough for readers on other
		 * threads.
		 */
		volatile int connections = 0;
		/**
		 * Filled by the per-connection reader threads and drained by next() on the test thread.
		 */
		final LinkedBlockingQueue<String> packets = new LinkedBlockingQueue<>();

		FakeServer(int port) throws IOException {
			server = new ServerSocket();
			server.setReuseAddress(true);
			// Port 0 picks a free port; address reuse lets the fixed chat port 9003 be bound again
			// right after the previous test closed it.
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			acceptThread = new Thread(() -> {
				try {
					// Loops until close() closes the server socket, which makes accept throw and
					// ends the thread.
					while (true) {
						Socket s = server.accept();
						sockets.add(s);
						socket = s;
						connections++;
						// One reader thread per connection, so packets from a client that
						// reconnects are still collected.
						new Thread(() -> read(s)).start();
					}
				} catch (IOException e) {
					// closed
				}
			});
			acceptThread.setDaemon(true);
			acceptThread.start();
		}

		private void read(Socket s) {
			try (InputStream in = s.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int b;
				// Checks after every byte, so a packet is cut exactly at its first CR LF CR LF and
				// the following bytes start the next one; the stored text keeps the terminator.
				while ((b = in.read()) >= 0) {
					buffer.write(b);
					String text = buffer.toString(StandardCharsets.UTF_8);
					if (text.endsWith("\r\n\r\n")) {
						packets.add(text);
						buffer.reset();
					}
				}
			} catch (IOException e) {
				// closed
			}
		}

		/** Waits, idling the main looper, for the next packet with this command. */
		String next(String command) throws Exception {
			// Gives up after 10 s. Packets with other commands are taken off the queue and
			// discarded while waiting.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// In PAUSED looper mode, posted main-thread work, such as handler messages from
				// the client threads, runs only when idled like this.
				shadowOf(Looper.getMainLooper()).idle();
				String packet = packets.poll(20, TimeUnit.MILLISECONDS);
				if (packet != null && packet.contains("Command=\"" + command + "\"")) {
					return packet;
				}
			}
			throw new AssertionError("no " + command);
		}

		void send(String command, String parameters) throws IOException {
			// Same framing as the client's packets. parameters goes in raw, so callers pass
			// ready-made attribute text.
			String packet = "<Data Version=\"0.1\" Command=\"" + command + "\"><Parameter " + parameters + "/></Data>\r\n\r\n";
			// Writes to the newest connection and throws if none has been accepted yet.
			socket.getOutputStream().write(packet.getBytes(StandardCharsets.UTF_8));
		}

		/** Stops accepting before it drops the connections, so a client that reconnects at once finds no listener. */
		void close() throws Exception {
			server.close();
			// join waits for the accept loop to end, so no connection is accepted after the
			// sockets below are closed.
			acceptThread.join();
			for (Socket s : sockets) {
				s.close();
			}
		}
	}

	@Before
	public void setUpDevice() throws Exception {
		app = (UserAppApplication) RuntimeEnvironment.getApplication();
		control = new FakeServer(0);
		chat = new FakeServer(9003);
		// Nothing ever calls accept on it, but the operating system can still complete a client's
		// connection into the backlog of 1.
		stream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// commit rather than apply, so the values are stored before the app reads them.
		app.getSharedPreferences("Server", 0).edit().putString("ip", "127.0.0.1")
				.putInt("controlPort", control.server.getLocalPort())
				.putInt("streamPort", stream.getLocalPort()).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
		// Both providers on and a fresh GPS fix, so GPSTracker's getLocation finds LATITUDE and
		// LONGITUDE.
		setGps(true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		// Set to the current time so this fix is the newest one getLocation compares.
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@After
	public void tearDown() throws Exception {
		// The report screen goes first, as it sits over the main screen; screens a test already
		// destroyed are skipped.
		if (reportController != null && !reportController.get().isDestroyed()) {
			reportController.pause().stop().destroy();
		}
		if (mainController != null && !main.isDestroyed()) {
			mainController.pause().stop().destroy();
		}
		// The stream client belongs to the application rather than a screen, so destroying the
		// screens does not stop it.
		app.videoStreamClient().stopThread();
		control.close();
		chat.close();
		stream.close();
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	void setGps(boolean enabled) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/**
	 * Fails the test after 10 s; the looper is idled on every check so handler messages that
	 * change the watched state get delivered.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts the app and returns the licence screen it opens over the logo (started ones come newest first). */
	UserAgreeActivity openLicence() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// getNextStartedActivity removes what it returns, so this call takes the licence intent
		// and the next one takes the logo intent.
		Intent agree = shadowOf(main).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Built from the intent the main screen sent, so the licence screen gets its extras.
		return Robolectric.buildActivity(UserAgreeActivity.class, agree).setup().get();
	}

	/** Starts the app and agrees to the licence on its screen. */
	void startAndAgree() {
		UserAgreeActivity agreeActivity = openLicence();
		((CheckBox) agreeActivity.findViewById(R.id.userLicenseAgreementCheckBox)).setChecked(true);
		((Button) agreeActivity.findViewById(R.id.userLicenseAgreementButton)).performClick();
	}

	/** Starts the app, agrees and answers the control login with this result. */
	void startLoggedIn() throws Exception {
		startAndAgree();
		// Waits for the login packet before answering, so the result goes to the connection that
		// asked.
		control.next("CLI2SVR_LOGIN");
		control.send("SVR2CLI_LOGIN_RESULT", "Result=\"OK\" SessionId=\"7\" Error=\"\"");
		// Returns once the handler has shown login_ok in the status text after the OK result with
		// SessionId 7.
		waitFor(() -> statusText().equals(app.getString(R.string.login_ok)));
	}

	/** Logged in (first if not yet), presses Report, answers it with event 42 and returns the report screen. */
	ReportActivity openReport() throws Exception {
		acceptReport();
		return showReport();
	}

	/** Logged in (first if not yet), presses Report and answers it with event 42. */
	void acceptReport() throws Exception {
		// main is null only before the first login in a test, so later calls just press Report
		// again.
		if (main == null) {
			startLoggedIn();
		}
		main.findViewById(R.id.reportButton).performClick();
		control.next("CLI2SVR_USER_REPORT");
		// UserId repeats PHONE, the number the faked telephony reports.
		control.send("SVR2CLI_USER_REPORT_RESULT", "UserId=\"" + PHONE + "\" EventId=\"42\" Result=\"OK\" Error=\"\"");
	}

	/** Creates the report screen that the app has started. */
	ReportActivity showReport() throws Exception {
		waitFor(() -> {
			// peek leaves the intent in place, so the line after the wait can take it once it is
			// there.
			Intent next = shadowOf(main).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(ReportActivity.class.getName());
		});
		// Built from the app's own intent, so the report screen receives whatever the main screen
		// put in it.
		reportController = Robolectric.buildActivity(ReportActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return reportController.get();
	}

	String statusText() {
		return ((TextView) main.findViewById(R.id.networkStatusTextView)).getText().toString();
	}
}
