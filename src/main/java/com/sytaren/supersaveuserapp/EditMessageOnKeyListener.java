package com.sytaren.supersaveuserapp;

import android.view.View;

/**
 * Key listener of the report screen's chat field.
 */
public interface EditMessageOnKeyListener extends View.OnKeyListener {
}
