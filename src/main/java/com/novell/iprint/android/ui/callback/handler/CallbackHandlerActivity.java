package com.novell.iprint.android.ui.callback.handler;

/**
 * Activity that has CallbackHandlerFragment should implement this interface.
 *
 */
public interface CallbackHandlerActivity {

    /**
     * Returns the handler fragment for this activity. Implementations create it on first use.
     */
    CallbackHandlerFragment getCallbackHandlerFragment();
}
