/*
 * Runs the app's network commands (printer list fetch, host check, print submission, job cancel
 * and job status sync) as an IntentService. Each static starter packs its inputs into an Intent
 * with an action string and usually a ResultReceiver, then starts the service. onHandleIntent runs
 * the matching handler on the one worker thread, which hands the work to the REST or IPP service
 * objects built in onCreate. Results come back as a status code plus a Bundle to the receiver,
 * whose Handler delivers them on the calling thread, where they become callback calls. Static
 * flags record running prints and printer fetches, a local broadcast can set a per-instance cancel
 * flag for the print's progress callback, and a lazily built SSLContext is cached for the whole
 * process.
 */
package com.novell.iprint.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.callback.HostResolverCallback;
import com.novell.iprint.android.callback.StreamProgressCallback;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.HostResolverUtility;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.service.ipp.IPPService;
import com.novell.iprint.android.service.ipp.IPPServiceFactory;
import com.novell.iprint.android.service.rest.RESTService;
import com.novell.iprint.android.service.rest.RESTServiceFactory;
import com.novell.iprint.android.service.trustmanager.IPrintTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests,
 * which are run one at a time on its worker thread.
 */
public class IPrintService extends IntentService {

    private static final String LOG_TAG = IPrintService.class.getName();

    private static final String ACTION_GET_PRINTER = "androidwarriors.retrofitexample.service.action.GET_PRINTER";
    /**
     * <code>ACTION_GET_PRINTERS</code> Value holds Get Printers
     * Action String.
     */
    private static final String ACTION_GET_PRINTERS = "com.novell.iprint.android.service.action.GET_PRINTERS";

    private static final String ACTION_CHECK_HOST = "com.novell.iprint.android.service.action.CHECK_HOST";


    private static final String ACTION_PRINT_JOB = "com.novell.iprint.android.service.action.PRINT_JOB";

    private static final String ACTION_JOB_STATUS = "com.novell.iprint.android.service.action.JOB_STATUS";

    private static final String ACTION_CANCEL_JOB = "com.novell.iprint.android.service.action.CANCEL_JOB";

    private static final String EXTRA_SERVER = "com.novell.iprint.android.service.service.extra.SERVER";
    private static final String EXTRA_RECEIVER = "com.novell.iprint.android.service.extra.RECEIVER";
    private static final String EXTRA_ACCOUNT = "com.novell.iprint.android.service.extra.ACCOUNT";
    private static final String EXTRA_PRINTER_OPTIONS = "com.novell.iprint.android.service.extra.PRINTER_OPTIONS";
    private static final String EXTRA_PRINTER_ITEM = "com.novell.iprint.android.service.extra.PRINTER_ITEM";
    private static final String EXTRA_PRINTJOB = "com.novell.iprint.android.service.extra.PRINT_JOB";
    private static final String EXTRA_FILE_URI = "com.novell.iprint.android.service.extra.FILE_URI";
    private static final String EXTRA_FILE_SIZE = "com.novell.iprint.android.service.extra.FILE_SIZE";
    private static final String EXTRA_PRINT_JOB_ID = "com.novell.iprint.android.service.extra.PRINT_JOB_ID";
    /**
     * These are the Bundle keys for the status code and for the Throwable that error results
     * carry.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUNDLE_KEY_EXCEPTION = "com.novell.iprint.android.service.BUNDLE_EXCEPTION";

    /**
     * These are the result codes sent to the ResultReceivers.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_PROGRESS = 3;
    public static final int STATUS_CANCELED = 4;
    public static final int STATUS_AUTH_REQUIRED = 5;
    /**
     * The cancel broadcast receiver sets this and the print's progress callback reads it on the
     * worker thread, hence volatile. It belongs to this service instance rather than to one job,
     * and it is cleared once a cancel is acted on.
     */
    private volatile boolean cancelRequested = false;

    public static final int CONNECT_TIMEOUT_MILLIS = 30000;   //30s
    public static final int READ_TIMEOUT_MILLIS = 30000;    //30s
    /**
     * These are process-wide flags, read through the static getters and written through the public
     * setters, and they are not tied to any service instance.
     */
    private static boolean printInProgress = false;
    private static boolean getPrintersInProgress = false;
    private static boolean jobSyncInProgress = false;
    /**
     * It is reused for every host check on this instance, which is why handleCheckHostAction
     * clears it first.
     */
    private final HostResolverUtility hostResolverUtility = new HostResolverUtility();
    private BroadcastReceiver cancelPrintReceiver;
    private RESTService restService;
    private IPPService ippService;
    // Cached SSL Context
    private static SSLContext sslContext = null;

    /**
     * The name passed up becomes the name of the IntentService's worker thread.
     */
    public IPrintService() {
        super(IPrintService.class.getName());
    }

    public static boolean isPrintInProgress() {
        return printInProgress;
    }

    public static boolean isGetPrintersInProgress() {
        return getPrintersInProgress;
    }

    public static boolean isJobSyncInProgress() {
        return jobSyncInProgress;
    }

    /**
     * Starts this service to fetch the printer list from the given server.
     *
     * @see IntentService
     */
    public static void updatePrinterItemsCache(final Context context, String
            server, IPrintAccount account, final AsyncCallback<Integer>
                                                       asyncCallback) {
        IPrintLogger.debug(LOG_TAG, "Updating Printer items from server");
        Intent intent = new Intent(context, IPrintService.class);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, and results arrive back on that thread.
        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The flag is cleared on every result code, even ones the switch ignores, so it
                // cannot stay set once the fetch reports anything.
                IPrintService.setGetPrintersInProgress(false);
                switch (resultCode) {
                    case IPrintService.STATUS_FINISHED:
                        if (asyncCallback != null) {
                            // The proxy reset happens only when a callback was given; with a null
                            // callback, a successful fetch leaves the proxy untouched.
                            asyncCallback.onSuccess(0);
                            ProxyManager proxyManager = new ProxyManager();
                            proxyManager.resetProxy(context);
                        }

                        break;
                    case IPrintService.STATUS_ERROR:
                        // Handle the error
                        int statusCode = resultData.getInt(RESPONSE_CODE);
                        final Throwable error = (Throwable) resultData.getSerializable(BUNDLE_KEY_EXCEPTION);
                        if (asyncCallback != null) {
                            asyncCallback.onError(statusCode, error);
                        }
                        break;
                }
            }
        });
        intent.setAction(ACTION_GET_PRINTERS);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_ACCOUNT, account);
        context.startService(intent);
        // The flag is set after startService returns, but the command runs later on the worker
        // thread, so the flag is already true by the time any result arrives.
        IPrintService.setGetPrintersInProgress(true);
    }

    public static void checkHost(final Context context, String server, final HostResolverCallback hostResolverCallback) {
        IPrintLogger.debug(LOG_TAG, "Checking Host server");
        Intent intent = new Intent(context, IPrintService.class);
        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Every result code and bundle go to the callback unchanged. On success the bundle
                // holds the matched server and its id; on failure it holds the exception.
                hostResolverCallback.onHostResolverCompleted(resultCode, resultData);
            }
        });
        intent.setAction(ACTION_CHECK_HOST);
        intent.putExtra(EXTRA_SERVER, server);
        context.startService(intent);

    }

    public static void syncJobStatus(final Context context) {
        IPrintLogger.debug(LOG_TAG, "Sync Print job status...");
        // The command is skipped while the sync flag is set. This method never sets the flag
        // itself, so repeated calls are only held back if setJobSyncInProgress is called
        // elsewhere, and no receiver is attached, so no result comes back here.
        if (!jobSyncInProgress) {
            Intent intent = new Intent(context, IPrintService.class);
            intent.setAction(ACTION_JOB_STATUS);
            context.startService(intent);
        }

    }

    public static void submitPrintJob(final Context context, PrinterItem
            printerItem, PrinterOptions printerOptions, Uri fileUri,
                                      final AsyncCallback<Integer>
                                              asyncCallback, IPrintAccount account, long fileSize, PrintJob printJob) {
        IPrintLogger.debug(LOG_TAG, "Submitting Print job to printer " +
                printerItem.getName());
        // The flag is set before the service starts and cleared by every result except progress,
        // so it stays true while bytes are still being sent.
        setPrintInProgress(true);
        Intent intent = new Intent(context, IPrintService.class);

        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == IPrintService.STATUS_FINISHED) {
                    setPrintInProgress(false);
                    // asyncCallback is called without a null check here, unlike in
                    // updatePrinterItemsCache, so callers must pass one.
                    asyncCallback.onSuccess(0);
                } else if (resultCode == IPrintService.STATUS_ERROR) {
                    // Handle the error
                    final Throwable error = (Throwable) resultData.getSerializable(BUNDLE_KEY_EXCEPTION);
                    setPrintInProgress(false);
                    asyncCallback.onError(resultCode, error);
                } else if (resultCode == IPrintService.STATUS_PROGRESS) {
                    long bytesTransferred = resultData.getLong(Constants.BYTES_SENT);
                    asyncCallback.onProgress(bytesTransferred);
                } else if (resultCode == IPrintService.STATUS_CANCELED) {
                    setPrintInProgress(false);
                    // Cancel results sent by the progress callback put no exception in their
                    // bundle, so error is null in that case.
                    final Throwable error = (Throwable) resultData.getSerializable(BUNDLE_KEY_EXCEPTION);
                    asyncCallback.onError(resultCode, error);
                } else {
                    final Throwable error = (Throwable) resultData.getSerializable(BUNDLE_KEY_EXCEPTION);
                    setPrintInProgress(false);
                    asyncCallback.onError(resultCode, error);
                }
            }
        });

        intent.setAction(ACTION_PRINT_JOB);
        // The Uri travels as a string and is parsed back in handleSubmitJobAction.
        intent.putExtra(EXTRA_FILE_URI, fileUri.toString());
        intent.putExtra(EXTRA_PRINTER_OPTIONS, printerOptions);
        intent.putExtra(EXTRA_PRINTER_ITEM, printerItem);
        intent.putExtra(EXTRA_PRINTJOB, printJob);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_FILE_SIZE, fileSize);
        context.startService(intent);
    }

    /**
     * The caller's own receiver is passed straight through to the IPP cancel call, so result
     * handling is left to the caller.
     */
    public static void cancelPrintJob(final Context context, IPrintAccount account, int jobId, ResultReceiver receiver) {
        IPrintLogger.debug(LOG_TAG, "Cancelling Print job...(" + jobId + ")");
        Intent intent = new Intent(context, IPrintService.class);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_PRINT_JOB_ID, jobId);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.setAction(ACTION_CANCEL_JOB);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restService = RESTServiceFactory.createNewInstance();
        ippService = IPPServiceFactory.createNewInstance();

        // The receiver is created once per instance but registered only while a print command
        // runs. runCommand registers it, and the progress callback unregisters it when the job
        // finishes, fails or is canceled.
        cancelPrintReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main thread, so this write happens off the
                // worker thread that reads the flag.
                if (intent.getAction().equals(IPPService.ACTION_CANCEL_PRINT)) {
                    IPrintLogger.debug(LOG_TAG, "Broadcast received to cancel print");
                    cancelRequested = true;
                }
            }
        };
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can receive a null Intent when the system restarts the service without
        // one, and there is nothing to run then.
        if (intent == null) {
            return;
        }
        Runnable commandRunner = new Runnable() {
            @Override
            public void run() {
                runCommand(intent);
            }
        };

        // The command runs here, on the IntentService's worker thread, so commands run one at a
        // time in arrival order and the service stops only once they are done.
        commandRunner.run();
    }

    private void runCommand(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        final String action = intent.getAction();
        // Each action maps to one handler. An unknown action is only logged, and its receiver, if
        // any, never hears back.
        if (ACTION_GET_PRINTERS.equals(action)) {
            handleGetPrintersAction(receiver, intent);
        } else if (ACTION_CHECK_HOST.equals(action)) {
            handleCheckHostAction(receiver, intent);
        } else if (ACTION_PRINT_JOB.equals(action)) {
            // The cancel receiver is registered before the submission starts, so a cancel
            // broadcast sent during the upload reaches cancelRequested.
            IntentFilter filter = new IntentFilter();
            filter.addAction(IPPService.ACTION_CANCEL_PRINT);
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
            if (manager != null) {
                manager.registerReceiver(cancelPrintReceiver, filter);
            }
            handleSubmitJobAction(receiver, intent);
        } else if (ACTION_CANCEL_JOB.equals(action)) {
            handleCancelJobAction(receiver, intent);
        } else if (ACTION_JOB_STATUS.equals(action)) {
            handleSyncJobStatus();
        } else {
            final String errorMessage = "runCommand(): unknown action (" + action + ")";
            Log.e(LOG_TAG, errorMessage);
        }


    }

    private void handleGetPrintersAction(ResultReceiver receiver, Intent
            intent) {
        // Get a list of Printers based on the server
        final String server = intent.getStringExtra(EXTRA_SERVER);
        final IPrintAccount account = intent
                .getParcelableExtra(EXTRA_ACCOUNT);
        restService.getIPrintPrinters(getApplicationContext(), server, account, receiver);
    }

    private void handleCheckHostAction(final ResultReceiver receiver, Intent
            intent) {
        final String server = intent.getStringExtra(EXTRA_SERVER);
        IPrintLogger.debug(LOG_TAG, "handleCheckHostAction called for address " + server);
        try {
            // Clearing removes the state left by the previous check, so the matched server and id
            // come only from this call.
            hostResolverUtility.clear();
            int resultCode = hostResolverUtility.checkHost(getApplicationContext(), server);
            Bundle bundle = new Bundle();
            bundle.putString(Constants.MATCHED_HOST_SERVER, hostResolverUtility.getMatchedServer());
            bundle.putInt(Constants.MATCHED_HOST_SERVER_ID, hostResolverUtility.getMatchedServerId());
            // resultCode is whatever checkHost returned. The receiver must be non-null here;
            // checkHost always attaches one.
            receiver.send(resultCode, bundle);
        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "exception while checking Host ", e);
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_KEY_EXCEPTION, e);
            // Any exception becomes HOST_RESOLVE_FAILED with the exception in the bundle, so the
            // caller gets a result rather than a throw.
            receiver.send(HostResolverUtility.HostResolverStatusEnum.HOST_RESOLVE_FAILED, bundle);
        }
    }

    private void handleSubmitJobAction(final ResultReceiver receiver, Intent
            intent) {
        IPrintLogger.debug(LOG_TAG, "Running command Submit Print Job");
        final PrinterOptions printerOptions = intent
                .getParcelableExtra(EXTRA_PRINTER_OPTIONS);
        final PrinterItem printerItem = intent
                .getParcelableExtra(EXTRA_PRINTER_ITEM);
        final PrintJob printJob = intent.getParcelableExtra(EXTRA_PRINTJOB);
        final Uri uri = Uri.parse(intent
                .getStringExtra(EXTRA_FILE_URI));
        final IPrintAccount account = intent
                .getParcelableExtra(EXTRA_ACCOUNT);
        // The size defaults to 0 if the extra is missing, and onFinished reports this value as the
        // final byte count.
        final long fileSize = intent.getLongExtra(EXTRA_FILE_SIZE, 0);
        StreamProgressCallback streamProgressCallback = new StreamProgressCallback() {

            // Used by the final sends. Each progress send gets a Bundle of its own, so a send still
            // queued on the receiver's thread keeps the count it was sent with.
            private final Bundle progressBundle = new Bundle();

            @Override
            public void onProgress(long bytesTransferred) {
                IPrintLogger.debug(LOG_TAG, "SubmitPrintJob StreamProgress - progressing and total bytes transferred = " + bytesTransferred);
                Bundle progressData = new Bundle();
                progressData.putLong(Constants.BYTES_SENT, bytesTransferred);
                receiver.send(STATUS_PROGRESS, progressData);
            }

            @Override
            public void onFinished() {
                IPrintLogger.debug(LOG_TAG, "SubmitPrintJob StreamProgress - finished");
                // The declared file size is reported rather than the last progress count. For
                // example, a 1000-byte file shows 1000 bytes sent on finish even if the last
                // onProgress said 900.
                progressBundle.putLong(Constants.BYTES_SENT, fileSize);
                receiver.send(STATUS_FINISHED, progressBundle);
                closeReceiver();
            }

            @Override
            public void onError(long bytesTransferred) {
                IPrintLogger.debug(LOG_TAG, "SubmitPrintJob StreamProgress - error");
                // This sends the count reached before the failure, then stops listening for cancel
                // broadcasts.
                progressBundle.putLong(Constants.BYTES_SENT, bytesTransferred);
                receiver.send(STATUS_ERROR, progressBundle);
                closeReceiver();
            }

            @Override
            public boolean shouldCancel() {
                // The method returns the current flag. When the flag is set, it first sends
                // STATUS_CANCELED and unregisters the cancel receiver.
                boolean result = cancelRequested;
                if (result) {
                    IPrintLogger.debug(LOG_TAG, "Cancel requested for print job");
                    receiver.send(STATUS_CANCELED, progressBundle);
                    closeReceiver();
                    // Resetting the flag lets the next job on this instance start uncanceled.
                    cancelRequested = false;
                }
                return result;
            }

            private void closeReceiver()
            {
                // Unregistering here pairs with the registration made in runCommand before the
                // submission began.
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                if (manager != null) {
                    manager.unregisterReceiver(cancelPrintReceiver);
                }
            }
        };

        // The receiver is passed along as well, so the IPP service can also send results on it
        // directly.
        ippService.submitJob(getApplicationContext(), uri, printerItem, printerOptions, printJob, account, fileSize, receiver, streamProgressCallback);
    }


    private void handleCancelJobAction(ResultReceiver receiver, Intent intent) {
        IPrintLogger.debug(LOG_TAG, "Cancel Print Job");
        // The job id is -1 if the extra is missing; cancelPrintJob always sets it.
        final int jobId = intent.getIntExtra(EXTRA_PRINT_JOB_ID, -1);
        final IPrintAccount account = intent
                .getParcelableExtra(EXTRA_ACCOUNT);
        ippService.ippCancelJob(getApplicationContext(), account, receiver, jobId);
    }

    private void handleSyncJobStatus() {
        ippService.syncJobStatus(getApplicationContext());
    }


    /**
     * The method is synchronized, so concurrent first calls build only one context, which is then
     * cached for the life of the process.
     */
    public static synchronized SSLContext getSSLContext() throws
            NoSuchAlgorithmException, KeyManagementException {
        IPrintLogger.debug(LOG_TAG, "getSSLContext called");

        if (sslContext == null) {
            IPrintLogger.debug(LOG_TAG, "Creating new SSLContext...");
            sslContext = SSLContext.getInstance(Constants.TLS_VERSION);
            TrustManager[] trustManagers = {new IPrintTrustManager()};
            // The single IPrintTrustManager supplies the certificate checks, and the null
            // SecureRandom selects the default random source.
            sslContext.init(null, trustManagers, null);
            SSLSocketFactory ssl = sslContext.getSocketFactory();

            // A socket is made and closed right away, and any exception here is ignored, so the
            // cached context is returned either way.
            try {
                SSLSocket socket = (SSLSocket) ssl.createSocket();
                socket.setEnabledProtocols(Constants.TLS_PROTOCOLS_ENABLED);

                socket.close();
            } catch (Exception e) {
                //ignore
            }
        }
        return sslContext;
    }

    /**
     * These are plain static writes with no locking. They are public so that code outside the
     * service can also set or clear the flags.
     */
    public static void setPrintInProgress(boolean printInProgress) {
        IPrintService.printInProgress = printInProgress;
    }

    public static void setGetPrintersInProgress(boolean getPrintersInProgress) {
        IPrintService.getPrintersInProgress = getPrintersInProgress;
    }

    public static void setJobSyncInProgress(boolean jobSyncInProgress) {
        IPrintService.jobSyncInProgress = jobSyncInProgress;
    }

}
