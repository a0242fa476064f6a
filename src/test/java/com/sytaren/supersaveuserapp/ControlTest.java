/*
 * Drives the control connection end to end: the app logs in to a stub control server, and each
 * test sends it server packets and checks what the main screen, the report screen and the app's
 * shared state show. Tests build on the AppTestBase helpers. startAndAgree and startLoggedIn bring
 * the main screen up, and openReport opens the report for event 42. control.next blocks until the
 * app sends a packet with the named command and returns its text, which is then checked.
 * control.send and chat.send write server packets, and waitFor polls until the app's threads have
 * acted on them.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ControlTest extends AppTestBase {
	/**
	 * Toasts are shown from the client's reply handling, so the latest toast is polled rather than
	 * read once.
	 */
	private void waitForToast(int text) throws InterruptedException {
		waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private String reportState(ReportActivity report) {
		return ((TextView) report.findViewById(R.id.textReportState)).getText().toString();
	}

	@Test
	public void loginCarriesPositionAndResultShowsOnStatusLine() throws Exception {
		startAndAgree();
		// The login must carry the phone number as both id and password, and the GPS fix set up by
		// the base class.
		String login = control.next("CLI2SVR_LOGIN");
		assertTrue(login, login.contains("Id=\"" + PHONE + "\" Password=\"" + PHONE + "\" ClientType=\"User\""));
		assertTrue(login, login.contains("Latitude=\"37.5\" Longitude=\"127.0\""));
		assertEquals(LATITUDE, app.currentLatitude(), 0);

		// A refused login must leave reporting disabled, and each error code maps to its own
		// status string.
		control.send("SVR2CLI_LOGIN_RESULT", "Result=\"NOK\" SessionId=\"0\" Error=\"INVALID_PASSWORD\"");
		waitFor(() -> statusText().equals(app.getString(R.string.login_invalid_password)));
		assertFalse(main.findViewById(R.id.reportButton).isEnabled());
		// An empty SessionId on a refusal must not stop the error from showing.
		control.send("SVR2CLI_LOGIN_RESULT", "Result=\"NOK\" SessionId=\"\" Error=\"UNKNOWN_USER_ID\"");
		waitFor(() -> statusText().equals(app.getString(R.string.login_unknown_user_id)));

		// Only an accepted login enables the report button and stores the session id, 7 here.
		control.send("SVR2CLI_LOGIN_RESULT", "Result=\"OK\" SessionId=\"7\" Error=\"\"");
		waitFor(() -> statusText().equals(app.getString(R.string.login_ok)));
		assertTrue(main.findViewById(R.id.reportButton).isEnabled());
		assertEquals(7, app.userInfo().sessionId());
	}

	@Test
	public void reportOpensTheReportScreenUnlessAnEventIsOpen() throws Exception {
		startLoggedIn();
		main.findViewById(R.id.reportButton).performClick();
		// Tapping report sends the user and position first; the report screen opens only on the
		// server's answer.
		String report = control.next("CLI2SVR_USER_REPORT");
		assertTrue(report, report.contains("UserId=\"" + PHONE + "\" Latitude=\"37.5\" Longitude=\"127.0\""));
		// ALREADY_EXIST_EVENT gives a toast and no report screen.
		control.send("SVR2CLI_USER_REPORT_RESULT", "UserId=\"" + PHONE + "\" EventId=\"\" Result=\"NOK\" Error=\"ALREADY_EXIST_EVENT\"");
		waitForToast(R.string.report_already_exist_event);

		ReportActivity reportActivity = openReport();
		assertEquals(42, reportActivity.sessionInfo.eventId);
		assertEquals(7, reportActivity.sessionInfo.sessionId);
		// The report screen logs in to the chat server with the event id it was given.
		assertTrue(chat.next("CLI2SVR_LOGIN").contains("EventId=\"42\""));
	}

	@Test
	public void aliveIsAnswered() throws Exception {
		startLoggedIn();
		control.send("SVR2CLI_ALIVE", "");
		assertTrue(control.next("CLI2SVR_ALIVE_RESULT").contains("Id=\"" + PHONE + "\""));
	}

	@Test
	public void agentPositionAndWaitShowOnTheReportScreen() throws Exception {
		ReportActivity report = openReport();
		control.send("SVR2USR_SET_AGENT", "EventId=\"42\" AgentId=\"agent1\" Result=\"OK\"");
		// Assigning an agent switches the report to processing and records which agent is
		// connected.
		waitFor(() -> reportState(report).equals(app.getString(R.string.report_processing)));
		assertEquals("agent1", app.connectedAgentId);

		// 0.01 degree of latitude north is about 1112 m.
		control.send("SVR2USR_SET_AGENT_POSITION", "AgentId=\"agent1\" Latitude=\"37.51\" Longitude=\"127.0\"");
		TextView distance = report.findViewById(R.id.textGpsDistance);
		Locale locale = Locale.getDefault();
		// a decimal comma must not break the distance
		Locale.setDefault(Locale.GERMANY);
		try {
			waitFor(() -> distance.getText().toString().equals("1111 m"));
		} finally {
			Locale.setDefault(locale);
		}
		// The position of an agent other than the connected one is ignored, which is why the
		// distance below is still 1111 m.
		control.send("SVR2USR_SET_AGENT_POSITION", "AgentId=\"agent2\" Latitude=\"38.0\" Longitude=\"127.0\"");

		// A Wait status after an agent is set keeps the screen open and leaves the distance as it
		// was.
		control.send("SVR2CLI_EVENT_STATUS_CHANGE_RESULT", "EventId=\"42\" Status=\"Wait\"");
		waitFor(() -> reportState(report).equals(app.getString(R.string.report_wait)));
		assertEquals("1111 m", distance.getText().toString());
		assertFalse(report.isFinishing());
	}

	@Test
	public void waitAndAgentBeforeTheReportScreenOpensAreKept() throws Exception {
		acceptReport();
		// Both packets arrive before the report screen exists, so the app must hold them; the
		// agent, sent last, decides the state shown.
		control.send("SVR2CLI_EVENT_STATUS_CHANGE_RESULT", "EventId=\"42\" Status=\"Wait\"");
		control.send("SVR2USR_SET_AGENT", "EventId=\"42\" AgentId=\"agent1\" Result=\"OK\"");
		// Waiting here makes sure the agent packet has been handled before the screen is built.
		waitFor(() -> app.connectedAgent);
		ReportActivity report = showReport();
		assertEquals(app.getString(R.string.report_processing), reportState(report));
		assertEquals("agent1", app.connectedAgentId);
	}

	@Test
	public void closingStatusClosesTheReportAndLogsOutOfChat() throws Exception {
		ReportActivity report = openReport();
		control.send("SVR2CLI_EVENT_STATUS_CHANGE_RESULT", "EventId=\"42\" Status=\"Completed\"");
		waitForToast(R.string.report_completed);
		assertTrue(report.isFinishing());
		// The report's chat login is the first chat connection, so a second one shows the chat
		// client reconnected after the event closed.
		waitFor(() -> chat.connections == 2);
	}

	@Test
	public void agentCompleteClosesTheReport() throws Exception {
		ReportActivity report = openReport();
		control.send("SVR2USR_SET_AGENT", "EventId=\"42\" AgentId=\"agent1\" Result=\"OK\"");
		// Incompleted still closes the report, with its own toast, and clears the connected agent.
		control.send("SVR2CLI_SET_AGENT_COMPLETE", "EventId=\"42\" UserId=\"" + PHONE + "\" AgentId=\"agent1\" Complete=\"Incompleted\"");
		waitForToast(R.string.report_incompleted);
		assertTrue(report.isFinishing());
		assertFalse(app.connectedAgent);
	}

	@Test
	public void overEventToasts() throws Exception {
		startLoggedIn();
		control.send("SVR2USR_OVER_EVENT", "");
		waitForToast(R.string.over_event);
	}

	@Test
	public void lostConnectionShowsDisconnectedAndLogsInAgain() throws Exception {
		ReportActivity report = openReport();
		// The port is kept so that a new stub can listen where the client will try to reconnect.
		int port = control.server.getLocalPort();
		control.close();
		waitFor(() -> statusText().equals(app.getString(R.string.network_status_disconnected)));
		// A lost connection disables reporting and closes an open report, as well as showing the
		// status.
		assertFalse(main.findViewById(R.id.reportButton).isEnabled());
		assertTrue(report.isFinishing());
		assertEquals(app.getString(R.string.disconnected_from_server), ShadowToast.getTextOfLatestToast());
		control = new FakeServer(port);
		// The client's reconnect attempt must reach the new stub and log in again.
		control.next("CLI2SVR_LOGIN");
	}

	@Test
	public void settingsApplySavesAndMovesTheClient() throws Exception {
		startLoggedIn();
		// Port 0 gives the moved stub a free port, so the test is unaffected by ports in use.
		FakeServer moved = new FakeServer(0);
		try {
			main.findViewById(R.id.settingButton).performClick();
			Intent settings = shadowOf(main).getNextStartedActivity();
			SettingServerActivity activity = Robolectric.buildActivity(SettingServerActivity.class, settings).setup().get();
			((EditText) activity.findViewById(R.id.controlPortEditText)).setText(String.valueOf(moved.server.getLocalPort()));
			((EditText) activity.findViewById(R.id.streamPortEditText)).setText("9101");
			// The warning checkbox starts ticked here, so one tap stores warningMovie as false.
			activity.findViewById(R.id.checkBoxWarning).performClick();
			activity.findViewById(R.id.applyButton).performClick();
			assertTrue(activity.isFinishing());
			assertEquals(moved.server.getLocalPort(), app.getSharedPreferences("Server", 0).getInt("controlPort", 0));
			assertEquals(9101, app.getSharedPreferences("Server", 0).getInt("streamPort", 0));
			assertEquals("127.0.0.1", app.getSharedPreferences("Server", 0).getString("ip", ""));
			assertFalse(app.getSharedPreferences("Server", 0).getBoolean("warningMovie", true));
			// Applying must move the control client to the new port, where it logs in again.
			moved.next("CLI2SVR_LOGIN");
		} finally {
			moved.close();
		}
	}

	@Test
	public void packetsSplitOrJoinedOnTheWireAreEachRead() throws Exception {
		startAndAgree();
		control.next("CLI2SVR_LOGIN");
		// Packets end with a blank line (CRLF CRLF), and the two are sent as one stream.
		String packets = "<Data Version=\"0.1\" Command=\"SVR2CLI_LOGIN_RESULT\"><Parameter Result=\"OK\" SessionId=\"7\" Error=\"\"/></Data>\r\n\r\n"
				+ "<Data Version=\"0.1\" Command=\"SVR2CLI_ALIVE\"></Data>\r\n\r\n";
		OutputStream out = control.socket.getOutputStream();
		// The first 40 characters cut the login result in the middle of its header.
		out.write(packets.substring(0, 40).getBytes(StandardCharsets.UTF_8));
		out.flush();
		// The pause lets the client read the partial packet by itself before the rest arrives.
		Thread.sleep(200);
		// The second write ends the first packet and holds the whole second one, so the reader
		// must split it.
		out.write(packets.substring(40).getBytes(StandardCharsets.UTF_8));
		waitFor(() -> statusText().equals(app.getString(R.string.login_ok)));
		control.next("CLI2SVR_ALIVE_RESULT");
	}
}
