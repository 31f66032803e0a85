package com.novell.iprint.android.ui.callback.handler;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * UI-less fragment that is retained across configuration changes of its activity.
 *
 */
public class CallbackHandlerFragment
        extends Fragment {

    /**
     * The framework needs a public no-argument constructor to recreate this fragment.
     */
    public CallbackHandlerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }
}
