package com.novell.iprint.android.print.submission;

import com.novell.iprint.android.callback.AsyncCallback;

/**
 * All Print submissions need to implement this Interface
 * <ul>
 *     <li>Use AsyncCallback to return any response on results</li>
 * </ul>
 */
public interface PrintSubmission {

    /**
     * Results come back through the callback, not a return value, so this can return before
     * submission finishes.
     */
    void submit(AsyncCallback<Integer> callback);
}
