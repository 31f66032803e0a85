package com.novell.iprint.android.callback;

import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;

/**
 * Abstract class used for defining callback methods, which are used for communicating with
 * {@link CallbackHandlerFragment} during onSuccess, onError and onProgress update
 * of AsyncTasks.
 *
 * @param <T> the type parameter
 */
public abstract class AsyncCallback<T> {
    /**
     * Set at construction and replaceable through the setter. Nothing here checks for null, so it
     * may be null when a callback fires.
     */
    private CallbackHandlerFragment callbackHandlerFragment = null;

    /**
     * Instantiates a new Async callback.
     *
     * @param callbackHandlerFragment the callback handler fragment
     */
    public AsyncCallback(CallbackHandlerFragment callbackHandlerFragment) {
        // The fragment is only stored here. Subclasses decide how each result reaches it.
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
        // Replaces the target for later callbacks. Results already delivered are unaffected.
        this.callbackHandlerFragment = callbackHandlerFragment;
    }

    /**
     * Call this method to report progress of your task.
     *
     * @param response - of type Long. Used for passing updated data to callbackHandlerFragment.
     */
    public abstract void onProgress(Long response);

    /**
     * Call this method on failure of your task. This method should be used for passing errorCode.
     *
     * @param errorCode the error code
     * @param tr        the cause of the failure
     */
    public abstract void onError(int errorCode, Throwable tr);

    /**
     * Call this method on successful completion of your task.
     *
     * @param response the result of the task
     */
    public abstract void onSuccess(T response);
}
