/*
 * Covers app start: the logo screen, the licence screen and its stored consent, the GPS-off
 * dialog, the menu, push registration and shutdown. Each test builds MainActivity itself, or uses
 * the AppTestBase helpers for the licence and login. It then checks the activities started through
 * the main activity's shadow, the dialogs shown, and the "Server" preferences. Teardown through
 * pause, stop and destroy is also used to restart the main screen within one test.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sytaren.supersaveuserapp.gcm.PreferenceUtil;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsLogoThenMainScreen() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// The first started-activity intent handed out is skipped; the next one must be the logo
		// screen.
		shadowOf(main).getNextStartedActivity();
		Intent logo = shadowOf(main).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), logo.getComponent().getClassName());
		LogoActivity logoActivity = Robolectric.buildActivity(LogoActivity.class, logo).setup().get();
		// Three seconds of looper time lets the logo screen's timer run out and finish it.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(logoActivity.isFinishing());
		// With no login yet, the status is disconnected and reporting is off, while settings stay
		// reachable.
		assertEquals(app.getString(R.string.network_status_disconnected), statusText());
		assertFalse(main.findViewById(R.id.reportButton).isEnabled());
		assertTrue(main.findViewById(R.id.settingButton).isShown());
	}

	@Test
	public void licenceNeedsTheTickThenConnectsAndIsNotAskedAgain() throws Exception {
		UserAgreeActivity agreeActivity = openLicence();
		((Button) agreeActivity.findViewById(R.id.userLicenseAgreementButton)).performClick();
		assertEquals(app.getString(R.string.user_license_agreement_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(agreeActivity.isFinishing());
		assertFalse(app.getSharedPreferences("Server", 0).contains("userLicenseAgree"));
		mainController.pause().stop().destroy();

		startAndAgree();
		assertTrue(app.getSharedPreferences("Server", 0).getBoolean("userLicenseAgree", false));
		assertTrue(control.next("CLI2SVR_LOGIN").contains("Id=\"" + PHONE + "\""));
		// After the agreement, the chat client connects as well as the control client.
		waitFor(() -> chat.socket != null);
		mainController.pause().stop().destroy();

		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		shadowOf(main).getNextStartedActivity();
		// With consent stored, only one screen is started on the next launch, and a login is still
		// sent.
		assertNull(shadowOf(main).getNextStartedActivity());
		control.next("CLI2SVR_LOGIN");
	}

	@Test
	public void backOnTheLicenceLeavesTheApp() {
		UserAgreeActivity agreeActivity = openLicence();
		agreeActivity.onBackPressed();
		// Leaving the licence unaccepted closes the main screen too.
		assertTrue(main.isFinishing());
	}

	@Test
	public void gpsOffDialogOpensTheLocationSettingsAndCloses() {
		setGps(false);
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_to_gps_on_msg), shadowOf(dialog).getMessage().toString());
		// The positive button opens the system location settings and closes the main screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuHomeOffersLocationSettingsAndSettingOpensSettings() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		shadowOf(main).clearNextStartedActivities();
		ListView menu = main.findViewById(R.id.menuListView);
		// With GPS on, the first menu item does nothing visible; with it off, the item shows the
		// same dialog as at start.
		menu.performItemClick(null, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		setGps(false);
		menu.performItemClick(null, 0, 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_to_gps_on_msg), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// The fifth item, at position 4, opens the server settings.
		menu.performItemClick(null, 4, 4);
		assertEquals(SettingServerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushRegistrationIsStoredAndReusedForTheSameVersion() throws Exception {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		PreferenceUtil pref = PreferenceUtil.instance(app);
		// Registration runs after start, so the test waits until an id is stored; its app version
		// is stored as 1.
		waitFor(() -> !pref.regId().isEmpty());
		String regId = pref.regId();
		assertEquals(1, pref.appVersion());
		mainController.pause().stop().destroy();

		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The pause gives a new registration time to happen, so an unchanged id shows the stored
		// one was reused.
		Thread.sleep(200);
		assertEquals(regId, pref.regId());
		mainController.pause().stop().destroy();

		// A stored version that differs from the app's forces a new registration, which must store
		// a new id and version 1.
		pref.putAppVersion(0);
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		waitFor(() -> !pref.regId().equals(regId));
		assertEquals(1, pref.appVersion());
	}

	@Test
	public void closingTheMainScreenStopsBothClients() throws Exception {
		startLoggedIn();
		ControlClient controlClient = app.controlClient();
		ChatClient chatClient = app.chatClient();
		// Destroying the main screen must stop both client threads.
		mainController.pause().stop().destroy();
		assertFalse(controlClient.isAlive());
		assertFalse(chatClient.isAlive());
	}
}
