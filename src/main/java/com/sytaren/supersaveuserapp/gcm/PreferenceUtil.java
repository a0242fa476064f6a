/*
 * Reads and writes two keys in the private "gcm" preferences file. A missing version reads as
 * Integer.MIN_VALUE, so it differs from any stored version except that same value.
 */
package com.sytaren.supersaveuserapp.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push registration id and the app version it was made for, in preferences of its own.
 */
public class PreferenceUtil {
	private static final String PREF_NAME = "gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_APP_VERSION = "appVersion";

	private final SharedPreferences m_pref;

	private PreferenceUtil(Context context) {
		m_pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Android caches the preferences file, so a fresh holder each call costs little.
	 */
	public static PreferenceUtil instance(Context context) {
		return new PreferenceUtil(context);
	}

	public String regId() {
		return m_pref.getString(KEY_REG_ID, "");
	}

	public void putRegId(String regId) {
		// commit writes synchronously, blocking the caller until the file is saved.
		m_pref.edit().putString(KEY_REG_ID, regId).commit();
	}

	public int appVersion() {
		return m_pref.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public void putAppVersion(int appVersion) {
		m_pref.edit().putInt(KEY_APP_VERSION, appVersion).commit();
	}
}
