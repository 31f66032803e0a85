/*
 * Delivers the outcome of an asynchronous print job to the print page fragment. Each callback gets
 * the activity of the handler fragment passed to the base class and casts it to PrintPageActivity.
 * It forwards the event to the fragment with id printPageFragment only when the activity exists,
 * is not finishing, and the fragment is found; otherwise the event is dropped. The protocol fixed
 * at construction goes along with success and error results.
 */
package com.novell.iprint.android.ui.page.print;

import com.novell.iprint.android.R;
import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;

/**
 * Callback used to manage the print job progress
 *
 */
class PrintProgressCallback extends AsyncCallback<Integer> {
    private static final String LOG_TAG = PrintProgressCallback.class.getName();

    /**
     * Passed unchanged to onProgressDialogSuccess and onProgressDialogError; progress events do
     * not use it.
     */
    private Constants.PrintProtocol protocol;

    /**
     * Constructor
     *
     * @param fragment the callback handler fragment
     */
    public PrintProgressCallback(CallbackHandlerFragment fragment,
                                 Constants.PrintProtocol protocol) {
        super(fragment);
        this.protocol = protocol;
    }

    @Override
    public void onSuccess(Integer value) {
        IPrintLogger.debug(LOG_TAG, "PrintProgressCallback onSuccess called");
        // The handler fragment's activity is cast to PrintPageActivity, so a callback under any
        // other host activity throws ClassCastException here.
        PrintPageActivity activity =
                (PrintPageActivity) getCallbackHandlerFragment()
                        .getActivity();

        if (activity != null && !activity.isFinishing()) {
            PrintPageFragment fragment =
                    (PrintPageFragment) activity.getSupportFragmentManager()
                            .findFragmentById(R.id.printPageFragment);

            if (null != fragment) {
                fragment.onProgressDialogSuccess(value, protocol);
            }
        }
    }

    @Override
    public void onError(int statusCode, Throwable e) {
        PrintPageActivity activity =
                (PrintPageActivity) getCallbackHandlerFragment()
                        .getActivity();

        IPrintLogger.debug(LOG_TAG, "PrintProgressCallback onError called", e);
        // check if activity is still valid
        if (null != activity && !activity.isFinishing()) {
            // find out the fragment
            PrintPageFragment fragment =
                    (PrintPageFragment) activity.getSupportFragmentManager()
                            .findFragmentById(R.id.printPageFragment);

            if (null != fragment) {
                fragment.onProgressDialogError(protocol, statusCode, e);
            }
        }
    }

    @Override
    public void onProgress(Long bytesSent) {
        PrintPageActivity activity =
                (PrintPageActivity) getCallbackHandlerFragment().getActivity();
        // The byte count is logged and then forwarded unchanged to the fragment's progress
        // handler.
        IPrintLogger.debug(LOG_TAG, " PrintProgressCallback onProgress - Bytes send = " + bytesSent);
        // check if activity is still valid
        if (null != activity && !activity.isFinishing()) {
            PrintPageFragment fragment =
                    (PrintPageFragment) activity.getSupportFragmentManager()
                            .findFragmentById(R.id.printPageFragment);

            if (null != fragment) {
                fragment.onProgressDialogProgressing(bytesSent);
            }
        }
    }

}
