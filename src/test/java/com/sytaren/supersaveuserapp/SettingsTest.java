package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {
	private static String text(SettingServerActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSavedValuesAndCancelKeepsThem() {
		app.getSharedPreferences("Server", 0).edit().putBoolean("warningMovie", false).commit();
		SettingServerActivity activity = Robolectric.buildActivity(SettingServerActivity.class).setup().get();
		assertEquals("127.0.0.1", text(activity, R.id.ipEditText));
		assertEquals(String.valueOf(control.server.getLocalPort()), text(activity, R.id.controlPortEditText));
		assertEquals(String.valueOf(stream.getLocalPort()), text(activity, R.id.streamPortEditText));
		assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxWarning)).isChecked());

		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.yeongamIP, text(activity, R.id.ipEditText));

		((EditText) activity.findViewById(R.id.controlPortEditText)).setText("1");
		activity.findViewById(R.id.cancelButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("127.0.0.1", app.getSharedPreferences("Server", 0).getString("ip", ""));
		assertEquals(control.server.getLocalPort(), app.getSharedPreferences("Server", 0).getInt("controlPort", 0));
	}
}
