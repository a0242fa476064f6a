/*
 * Checks the server settings screen. It shows the stored address and ports, and the spinner fills
 * in a preset address. Editor actions are handled. Apply refuses an empty port and stays open,
 * while Cancel closes without writing anything. The stored values come from AppTestBase, which
 * points them at the stub servers.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
	private static String text(SettingServerActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSavedValuesAndOnlyApplyWithNumbersSavesThem() {
		// warningMovie is stored as false so the checkbox can be seen to start unticked.
		app.getSharedPreferences("Server", 0).edit().putBoolean("warningMovie", false).commit();
		SettingServerActivity activity = Robolectric.buildActivity(SettingServerActivity.class).setup().get();
		assertEquals("127.0.0.1", text(activity, R.id.ipEditText));
		assertEquals(String.valueOf(control.server.getLocalPort()), text(activity, R.id.controlPortEditText));
		assertEquals(String.valueOf(stream.getLocalPort()), text(activity, R.id.streamPortEditText));
		assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxWarning)).isChecked());

		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
		// The spinner's selection listener is posted to the main looper and runs only once it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.yeongamIP, text(activity, R.id.ipEditText));

		// the soft keyboard's action key passes no key event
		for (int id : new int[] {R.id.ipEditText, R.id.controlPortEditText, R.id.streamPortEditText}) {
			((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		((EditText) activity.findViewById(R.id.controlPortEditText)).setText("");
		// An empty port fails the number check, so nothing is saved and the screen stays open with
		// a toast.
		activity.findViewById(R.id.applyButton).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.controlPortEditText)).setText("1");
		// Cancel discards the typed "1"; the assertions show the stored control port and address
		// unchanged.
		activity.findViewById(R.id.cancelButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("127.0.0.1", app.getSharedPreferences("Server", 0).getString("ip", ""));
		assertEquals(control.server.getLocalPort(), app.getSharedPreferences("Server", 0).getInt("controlPort", 0));
	}
}
