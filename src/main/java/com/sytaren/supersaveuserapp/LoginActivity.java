package com.sytaren.supersaveuserapp;

import android.app.Activity;

/**
 * Login screen type that the application and ChatClient keep a reference to. No screen starts it;
 * the main screen logs in by itself.
 */
public class LoginActivity extends Activity {
}
