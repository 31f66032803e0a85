package com.novell.iprint.android.callback;

import android.os.Bundle;

import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;

/**
 * Abstract class used for defining callback methods, which are used for communicating with
 * {@link CallbackHandlerFragment} on completion of host resolution.
 *
 */
public abstract class HostResolverCallback {
    /**
     * Set at construction and replaceable through the setter. Nothing here checks for null.
     */
    private CallbackHandlerFragment callbackHandlerFragment = null;

    /**
     * Instantiates a new host resolver callback.
     *
     * @param callbackHandlerFragment the callback handler fragment
     */
    public HostResolverCallback(CallbackHandlerFragment callbackHandlerFragment) {
        // Only stored here. Subclasses forward the status and result Bundle to it.
        this.callbackHandlerFragment = callbackHandlerFragment;
    }

    /**
     * Gets callback handler fragment.
     *
     * @return the callback handler fragment
     */
    public CallbackHandlerFragment getCallbackHandlerFragment() {
        return callbackHandlerFragment;
    }

    /**
     * Sets callback handler fragment.
     *
     * @param callbackHandlerFragment the callback handler fragment
     */
    public void setCallbackHandlerFragment(CallbackHandlerFragment callbackHandlerFragment) {
        // Replaces the target for later callbacks. Earlier results are unaffected.
        this.callbackHandlerFragment = callbackHandlerFragment;
    }

    /**
     * Called when host resolution has completed.
     *
     * @param status the resolution status
     * @param result the resolution result
     */
    public abstract void onHostResolverCompleted(int status, Bundle result);
}
