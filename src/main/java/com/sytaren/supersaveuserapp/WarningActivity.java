/*
 * Activity whose creation only runs the base Activity setup, with no layout or state of its own.
 */
package com.sytaren.supersaveuserapp;

import android.app.Activity;
import android.os.Bundle;

public class WarningActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
