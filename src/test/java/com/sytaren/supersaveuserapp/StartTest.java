package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsLogoThenMainScreen() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		shadowOf(main).getNextStartedActivity();
		Intent logo = shadowOf(main).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), logo.getComponent().getClassName());
		LogoActivity logoActivity = Robolectric.buildActivity(LogoActivity.class, logo).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(logoActivity.isFinishing());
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
		waitFor(() -> chat.socket != null);
		mainController.pause().stop().destroy();

		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		shadowOf(main).getNextStartedActivity();
		assertNull(shadowOf(main).getNextStartedActivity());
		control.next("CLI2SVR_LOGIN");
	}

	@Test
	public void backOnTheLicenceLeavesTheApp() {
		UserAgreeActivity agreeActivity = openLicence();
		agreeActivity.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
