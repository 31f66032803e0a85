/*
 * Lazily created singleton that turns a drawable resource name into a Drawable through a runtime
 * identifier lookup; it holds no state between calls.
 */
package com.novell.iprint.android.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Looks up the app's drawables by resource name.
 */
public class ImageScaler {

    private static ImageScaler instance = null;

    private ImageScaler() {
    }

    /**
     * synchronized so that two first calls cannot create two instances.
     */
    public static synchronized ImageScaler getInstance() {
        if (instance == null) {
            instance = new ImageScaler();
        }
        return instance;
    }

    /**
     * Returns the drawable named name (e.g. "npappicon"), or null when there is none.
     */
    public Drawable getImageDrawable(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, which becomes null here instead of being
        // passed to getDrawable as an invalid id.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context, resId);
    }
}
