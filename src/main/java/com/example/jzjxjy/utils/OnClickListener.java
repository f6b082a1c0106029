package com.example.jzjxjy.utils;

import android.view.View;

/**
 * The app's click listener type.
 */
public interface OnClickListener extends View.OnClickListener {
}
