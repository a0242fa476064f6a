/*
 * Checks the report screen's two outgoing channels and its controls. Chat lines go to the stub
 * chat server and agent lines are shown, camera frames go to the stream server as binary packets,
 * the warning video plays once, and the rotate and camera toggles work. The binary helpers read
 * the stream packets: an 8-byte header whose bytes 4 to 7 give the whole packet length. Fields are
 * checked at fixed offsets, as text or as big-endian numbers.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class ReportTest extends AppTestBase {
	/**
	 * volatile so the feeder thread sees the test thread turn the flag off.
	 */
	private volatile boolean m_feeding;

	private static String text(byte[] packet, int from, int to) {
		// Text fields are padded, so trim removes the padding around the value.
		return new String(packet, from, to - from, StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Big-endian: bytes 00 00 00 07 give ((0<<8|0)<<8|0)<<8|7 = 7.
	 */
	private static int number(byte[] packet, int at, int bytes) {
		int value = 0;
		for (int i = 0; i < bytes; i++) {
			value = (value << 8) | (packet[at + i] & 0xff);
		}
		return value;
	}

	private static byte[] readPacket(DataInputStream in) throws Exception {
		byte[] head = new byte[8];
		in.readFully(head);
		// The length in the header counts the header too, so a 145-byte login reads 137 more bytes
		// after the 8.
		byte[] packet = Arrays.copyOf(head, number(head, 4, 4));
		in.readFully(packet, 8, packet.length - 8);
		return packet;
	}

	@Test
	public void chatLinesGoToTheServerAndAgentLinesShow() throws Exception {
		ReportActivity report = openReport();
		chat.send("SVR2CLI_LOGIN_RESULT", "Result=\"OK\" SessionId=\"9\" Error=\"\"");
		// Waiting for session 9 makes sure the chat login result was handled before the welcome
		// line is checked.
		waitFor(() -> app.userInfo().sessionId() == 9);
		TextView chatView = report.findViewById(R.id.textChatMessage);
		assertTrue(chatView.getText().toString().startsWith("[User][" + app.getString(R.string.welcome_message) + "]"));

		EditText edit = report.findViewById(R.id.editText1);
		edit.setText("help");
		// Only the key-down event is dispatched, and one line goes out; the field is then cleared.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		String sent = chat.next("CLI2SVR_CHAT_SEND");
		assertTrue(sent, sent.contains("Text=\"help\" EventId=\"42\""));
		assertEquals("", edit.getText().toString());

		edit.setText("fire");
		// The chat button sends the same way as Enter does, and each sent line is echoed in the
		// chat view with a [User] tag.
		report.findViewById(R.id.chatButton).performClick();
		assertTrue(chat.next("CLI2SVR_CHAT_SEND").contains("Text=\"fire\""));
		assertTrue(chatView.getText().toString().endsWith("[User][help]\n[User][fire]\n"));

		chat.send("SVR2CLI_CHAT_SEND_RESULT", "Id=\"agent1\" ClientType=\"Agent\" Text=\"on my way\" EventId=\"42\" Result=\"OK\" Error=\"\"");
		waitFor(() -> chatView.getText().toString().endsWith("[Agent][on my way]\n"));
	}

	@Test
	public void cameraFramesAreStreamedAsH264() throws Exception {
		ReportActivity report = openReport();
		Camera camera = ReflectionHelpers.getField(report, "m_camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The stream server gets the report's connection; its first packet is the login, of type
		// 1.
		try (Socket socket = stream.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] login = readPacket(in);
			assertEquals(1, login[0]);
			assertEquals(145, login.length);
			assertEquals(PHONE, text(login, 8, 72));
			// The session id, 7, sits at bytes 136 to 139 of the login.
			assertEquals(7, number(login, 136, 4));

			byte[] frame = new byte[size.width * size.height * 3 / 2];
			// Stopped by its own flag: the app's setData swallows an interrupt.
			m_feeding = true;
			// Frames are fed every 40 ms until the first video packet arrives, since encoding
			// needs several frames.
			Thread feeder = new Thread(() -> {
				while (m_feeding) {
					shadowOf(camera).invokePreviewCallback(frame);
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			feeder.start();
			byte[] video;
			try {
				video = readPacket(in);
			} finally {
				// The flag is cleared in finally so the feeder stops even if reading fails.
				m_feeding = false;
				feeder.join();
			}
			assertEquals(16, video[0]);
			assertEquals(PHONE, text(video, 8, 72));
			// Position is written as fixed six-decimal text.
			assertEquals("37.500000", text(video, 97, 113));
			assertEquals("127.000000", text(video, 113, 129));
			assertEquals(size.width, number(video, 133, 2));
			assertEquals(size.height, number(video, 135, 2));
			assertEquals(0, number(video, 141, 2));
			assertEquals(0, number(video, 143, 2));
			assertEquals(42, number(video, 145, 4));
			// The payload must begin with an H.264 start code, which is 00 00 00 01 or 00 00 01.
			assertTrue("H.264 start code", number(video, 149, 4) == 1 || number(video, 149, 3) == 1);
		}
	}

	@Test
	public void warningVideoPlaysOnceAndTurnsItselfOff() throws Exception {
		ReportActivity report = openReport();
		VideoView video = report.findViewById(R.id.videoView);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.fire));
		// Completion hides the video and stores warningMovie as false.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertFalse(app.getSharedPreferences("Server", 0).getBoolean("warningMovie", true));

		// The first report is torn down so that a fresh one reads the stored flag.
		reportController.pause().stop().destroy();
		report = openReport();
		assertEquals(View.INVISIBLE, report.findViewById(R.id.videoView).getVisibility());
	}

	@Test
	public void togglesTurnTheScreenAndSwitchTheCamera() throws Exception {
		// The warning video is turned off so that it cannot hold the screen during the toggles.
		app.getSharedPreferences("Server", 0).edit().putBoolean("warningMovie", false).commit();
		ReportActivity report = openReport();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

		report.findViewById(R.id.rotateButton).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, report.getRequestedOrientation());

		// The toggle starts ticked, so the first tap picks the back camera and the second the front.
		report.findViewById(R.id.rotateCamButton).performClick();
		report.findViewById(R.id.rotateCamButton).performClick();
		// Switching the camera must not undo the orientation picked by the rotate toggle.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, report.getRequestedOrientation());
		// Recreating the screen opens the camera again, so the last opened id shows the choice.
		reportController.recreate();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
	}
}
