/*
 * Connects the app's stored print servers and printers to the Android print framework. A discovery
 * session publishes the printers of enabled servers, removes ones no longer stored, and runs one
 * state task per printer while the system tracks it. Each queued job gets a submission task, kept
 * in a static map keyed by framework job id, while a second static map links the app's job id to
 * that framework id so later status reports can find the task. Status updates, credential retries
 * and credential-gated cancels arrive as intents from the static helpers at the end, which
 * onStartCommand routes to doNotifyJobStatus, doSubmitPrintJob and doCancelPrintJob. A job waiting
 * for credentials stays in both maps until a final state arrives.
 */
package com.novell.iprint.android.service.nativeprint;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.ipp.enums.IPPJobState;
import com.novell.iprint.android.ipp.enums.IPPPrinterState;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.ipp.IPPService;
import com.novell.iprint.android.service.nativeprint.enums.IPrintNativePrintCredRequiredActionFlag;
import com.novell.iprint.android.service.nativeprint.tasks.IPrintNativePrintJobSubmissionTask;
import com.novell.iprint.android.service.nativeprint.tasks.IPrintNativePrintPrinterStateTask;
import com.novell.iprint.android.service.nativeprint.utils.NativePrintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IPrintNativePrintService extends PrintService {

    private static final String LOG_TAG = IPrintNativePrintService.class.getName();
    // set for every printer we need to track events for
    private final HashMap<PrinterId, IPrintNativePrintPrinterStateTask> printerStateTrackingMap = new HashMap<>();

    /**
     * Holds at most one submission task per framework job, as doSubmitPrintJob enforces. It is
     * static, so entries are shared by every instance of the service in the process and survive a
     * new instance created to handle an intent.
     */
    static private final HashMap<PrintJobId, IPrintNativePrintJobSubmissionTask> jobSubmissionTaskMap = new HashMap<>();
    /**
     * Maps the app's long job id to the framework job id and is handed to each submission task;
     * doNotifyJobStatus reads it to get from an app-side status report back to the task.
     */
    static private final LongSparseArray<PrintJobId> printJobMap = new LongSparseArray<>();

    /**
     * The three action strings are private, so the only senders are the static helpers at the end
     * of the class, and onHandleIntent's switch is the only receiver.
     */
    private static final String CMD_JOB_STATUS_NOTIFY =
            "com.novell.iprint.android.service.nativeprint.action.job_status_notify";
    private static final String CMD_JOB_PRINT_WITH_AUTH_DETAILS =
            "com.novell.iprint.android.service.nativeprint.action.print_job_with_auth_details";
    private static final String CMD_JOB_CANCEL_WITH_AUTH_DETAILS =
            "com.novell.iprint.android.service.nativeprint.action.cancel_job_with_auth_details";

    private static final String EXTRA_JOB_STATUS_MESSAGE =
            "com.novell.iprint.android.service.nativeprint.extra.job_status_notify_msg";
    private static final String EXTRA_PRINTJOB =
            "com.novell.iprint.android.service.nativeprint.extra.printJob";
    private static final String EXTRA_JOB_STATE =
            "com.novell.iprint.android.service.nativeprint.extra.job_state_notify";
    private static final String EXTRA_ACCOUNT =
            "com.novell.iprint.android.service.nativeprint.extra.account";

    /**
     * Public extra keys that, unlike the private ones above, other classes can reference when
     * building or reading intents.
     */
    public static final String EXTRA_CRED_REQUIRED_FLAG =
            "com.novell.iprint.android.service.nativeprint.extra.credReqFlag";
    public static final String EXTRA_PREV_CRED_ATTEMPT_FAILED =
            "com.novell.iprint.android.service.nativeprint.extra.prevCredAttemptFail";
    public static final String EXTRA_PRINT_JOB_INFO =
            "com.novell.iprint.android.service.nativeprint.extra.printJobInfo";


    /**
     * This method is invoked when the print service is fully connected
     * and ready to use. After this method is called you can expect a call
     * to {@link #onCreatePrinterDiscoverySession()}.
     */
    @Override
    protected void onConnected() {
        IPrintLogger.debug(LOG_TAG, "onConnected - Native Print service");
        super.onConnected();
    }

    /**
     * This method is invoked when the print service is being disconnected
     * and is no longer used. At this point the service is still bound and
     * you still can use any methods on this class but after you return the
     * service will be unbound and you will no longer be able to use this
     * service until you are notified in {@link #onConnected()}.
     */
    @Override
    protected void onDisconnected() {
        IPrintLogger.debug(LOG_TAG, "onDisconnected - Native Print service");
        // Drops every per-printer tracking entry, so a later onStartPrinterStateTracking creates a
        // new task instead of returning early on its containsKey check.
        printerStateTrackingMap.clear();
        super.onDisconnected();
    }

    @Override
    public void onCreate(){
        IPrintLogger.debug(LOG_TAG, "OnCreate called...");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        // With START_STICKY the system may recreate a killed service and call onStartCommand with
        // a null intent, which onHandleIntent ignores.
        return START_STICKY;
    }

    /**
     * Runs synchronously on the thread that delivers onStartCommand. Each action corresponds to
     * one static helper below, and each case only logs when a required extra or task is missing.
     */
    private void onHandleIntent(Intent intent) {
        IPrintLogger.debug(LOG_TAG, "onHandleIntent called");
        if (intent == null) {
            return;
        }
        switch (intent.getAction()) {
            case CMD_JOB_STATUS_NOTIFY: {
                // The parcelable here is the app's own PrintJob model, not the framework job;
                // doNotifyJobStatus translates it back through printJobMap.
                doNotifyJobStatus(intent.<PrintJob>getParcelableExtra(
                        EXTRA_PRINTJOB),
                        intent.getIntExtra(EXTRA_JOB_STATE, 3),
                        intent.getStringExtra(EXTRA_JOB_STATUS_MESSAGE));
            }
            break;

            // Retries a job that was waiting for credentials. It needs both an account and an
            // existing task for the job id; the task's framework job is resubmitted, and
            // doSubmitPrintJob only starts a new task if the old one has finished.
            case CMD_JOB_PRINT_WITH_AUTH_DETAILS: {
                IPrintAccount account = intent.getParcelableExtra(EXTRA_ACCOUNT);
                if (account != null) {
                    PrintJobInfo printJobInfo = intent.getParcelableExtra(EXTRA_PRINT_JOB_INFO);
                    if (printJobInfo != null) {
                        IPrintNativePrintJobSubmissionTask existingTask = jobSubmissionTaskMap.get(printJobInfo.getId());
                        if(existingTask != null){
                            android.printservice.PrintJob nativePrintJob = existingTask.getJob();
                            doSubmitPrintJob(nativePrintJob);
                        }else{
                            IPrintLogger.debug(LOG_TAG, "Empty job submission task. Cannot submit job");
                        }
                    } else {
                        IPrintLogger.debug(LOG_TAG, "Empty print job info");
                    }
                } else {
                    IPrintLogger.debug(LOG_TAG, "Null account received");
                }
            }
            break;

            // Whether the intent carried an account decides the cancel path. With one,
            // doCancelPrintJob asks the server to cancel; without one, the job is parked again in
            // the waiting-for-credentials state.
            case CMD_JOB_CANCEL_WITH_AUTH_DETAILS: {
                IPrintAccount account = intent.getParcelableExtra(EXTRA_ACCOUNT);
                PrintJobInfo printJobInfo = intent.getParcelableExtra(EXTRA_PRINT_JOB_INFO);
                IPrintNativePrintJobSubmissionTask existingTask = jobSubmissionTaskMap.get(printJobInfo.getId());
                if(existingTask != null){
                    android.printservice.PrintJob nativePrintJob = existingTask.getJob();
                    doCancelPrintJob(nativePrintJob, (account == null) ? false: true);
                }else{
                    IPrintLogger.debug(LOG_TAG, "Empty job submission task. Cannot submit job");
                }
            }
            break;

            default:
                IPrintLogger.debug(LOG_TAG, "Invalid action in iPrint Native Print service");
        }
    }

    /**
     * Called by the Android system to create a new print discovery session.
     *
     * @return The created print discovery session. Null if the service
     *         does not support discovery.
     */
    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // Captured because inside the anonymous session, this refers to the session, while
        // createPrinterInfo and the state tasks need the service.
        final PrintService printService = this;
        return new PrinterDiscoverySession() {

            /**
             * Called by the Android system to notify that
             * the discovery session should start looking for printers.
             *
             * @param priorityList An optional list of printer ids to consider in
             *                     the first iteration of the printer discovery process.
             *                     May be null.
             */
            @Override
            public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                IPrintLogger.debug(LOG_TAG, "Printer discovery started " + priorityList.size() + " - " +
                        priorityList.toString());
                Context context = getApplicationContext();
                long serverCount =
                        PrintServer.getServerCount(context);
                // With no servers configured, discovery returns without validating, adding or
                // removing anything, so already published printers stay as they are.
                if (serverCount == 0) {
                    return;
                }
                // Validate printers
                onValidatePrinters(priorityList);

                // will not return null
                List<PrinterInfo> printerInfoList = getPrinters();
                IPrintLogger.debug(LOG_TAG, "Printer discovery - Printerinfo list = " + printerInfoList.size() +
                        " - " + printerInfoList.toString());
                // Matching is by the unique printer name, compared case-insensitively with the
                // published PrinterInfo name. For example, a stored item whose unique name is
                // "Lab-1" matches a published "lab-1" and is not added again.
                PrinterItem[] printerItems = PrinterItem.getAllPrintersofEnabledServers(context);

                List<PrinterInfo> newPrinterInfoList = new ArrayList<>();
                if (printerItems != null) {
                    // The inner loop does not stop at a match; the flag only records whether any
                    // published printer matched.
                    for (PrinterItem item : printerItems) {
                        boolean already = false;
                        for (PrinterInfo printerInfo : printerInfoList) {

                            if (NativePrintUtils.getUniquePrinterName(
                                    context, item).equalsIgnoreCase(printerInfo.getName())) {
                                IPrintLogger.debug(LOG_TAG, "Printer discovery - " +
                                        printerInfo.getName() + " already published");
                                already = true;
                            }
                        }
                        if (!already) {
                            IPrintLogger.debug(LOG_TAG, "Printer discovery - " +
                                    item.getName() + " adding");
                            // Create printer info
                            newPrinterInfoList.add(NativePrintUtils.createPrinterInfo(context, printService,
                                    item, IPPPrinterState.IDLE, true));
                        }
                    }
                }

                // Reverse pass: a published printer with no stored counterpart is removed. When
                // printerItems is null, every published printer ends up in this list.
                List<PrinterId> nonExistPrinters = new ArrayList<>();
                for (PrinterInfo printerInfo : printerInfoList) {
                    boolean exist = false;
                    if (printerItems != null) {
                        for (PrinterItem item : printerItems) {
                            if (NativePrintUtils.getUniquePrinterName(
                                    context, item).equalsIgnoreCase(printerInfo.getName())) {
                                IPrintLogger.debug(LOG_TAG, "Printer discovery - " +
                                        printerInfo.getName() + " exists");
                                exist = true;
                            }
                        }
                    }
                    if (!exist) {
                        IPrintLogger.debug(LOG_TAG, "Printer discovery - " +
                                printerInfo.getName() + " removing");                        nonExistPrinters.add(printerInfo.getId());
                    }
                }


                // Adds and removals are only sent when there is something to send, so an unchanged
                // printer set makes no framework calls.
                if (!newPrinterInfoList.isEmpty()) {
                    addPrinters(newPrinterInfoList);
                }

                if (!nonExistPrinters.isEmpty()) {
                    removePrinters(nonExistPrinters);
                }
            }

            /**
             * Called by the Android system to notify that
             * the discovery session should stop looking for printers.
             */
            @Override
            public void onStopPrinterDiscovery() {
                // Unpublishes every printer of this session; the next onStartPrinterDiscovery
                // rebuilds the list from the stored printers.
                IPrintLogger.debug(LOG_TAG, "onStopPrinterDiscovery started");
                // will not return null
                List<PrinterInfo> printerInfoList = getPrinters();

                List<PrinterId> removePrinters = new ArrayList<>();

                for (PrinterInfo printerInfo : printerInfoList) {
                    removePrinters.add(printerInfo.getId());
                }

                removePrinters(removePrinters);
            }

            /**
             * Called by the Android system to notify that the discovery session
             * should validate whether the printers represented by the given
             * list of printer ids still exist and if not to remove them.
             *
             * @param printerIds A list of printer ids to validate.
             */
            @Override
            public void onValidatePrinters(List<PrinterId> printerIds) {
                // A printer is removed when it is no longer stored or its server is disabled.
                // Otherwise it is republished as IDLE; if the server lookup returns null, the
                // printer is still republished.
                IPrintLogger.debug(LOG_TAG, "onValidatePrinters started " + printerIds.size());
                List<PrinterId> removeList = new ArrayList<>();
                List<PrinterInfo> printerInfoList = new ArrayList<>();

                Context context = getApplicationContext();
                for (PrinterId printerId : printerIds) {
                    PrinterItem printerItem = NativePrintUtils.getPrinterItem(context, printerId);
                    if (printerItem == null) {
                        IPrintLogger.debug(LOG_TAG, "ValidatePrinter - "+ "Removing printer - " + printerId.getLocalId());
                        removeList.add(printerId);
                    } else {
                        PrintServer
                                printServerItem = PrintServer.getServerInfoById(
                                getApplicationContext(), printerItem.getServerId());
                        // A null server record is not treated as disabled here, unlike in
                        // doSubmitPrintJob, where it makes the job fail.
                        if (printServerItem != null) {
                            if (!printServerItem.isServerEnabled()) {
                                removeList.add(printerId);
                                continue;
                            }
                        }
                        // Publish all the restored printers
                        printerInfoList.add(NativePrintUtils.createPrinterInfo(context, printService,
                                printerItem, IPPPrinterState.IDLE, true));
                    }
                }
                if (!removeList.isEmpty()) {
                    removePrinters(removeList);
                }
                if (!printerInfoList.isEmpty()) {
                    addPrinters(printerInfoList);
                }
            }

            /**
             * Called by the Android system to notify that the discovery session
             * service should start tracking the state of the printer with the
             * given id.
             *
             * @param printerId The printer to start tracking.
             * @see PrinterInfo#STATUS_UNAVAILABLE
             * @see PrinterInfo#STATUS_UNKNOWN
             * @see PrinterInfo#STATUS_IDLE
             */
            @Override
            public void onStartPrinterStateTracking(PrinterId printerId) {
                IPrintLogger.debug(LOG_TAG, "onStartPrinterStateTracking started " + printerId.toString());
                String localPrinterID = printerId.getLocalId();
                PrinterItem printerItem = NativePrintUtils.getPrinterItem(getApplicationContext(), printerId);
                if (printerItem != null) {
                    PrintServer printServerItem = PrintServer.getServerInfoById(getApplicationContext(), printerItem.getServerId());
                    // A printer whose server is disabled is unpublished and gets no tracking task.
                    if (printServerItem != null && !printServerItem.isServerEnabled()) {
                        List<PrinterId> removeList = new ArrayList<>();
                        removeList.add(printerId);
                        removePrinters(removeList);
                        return ;
                    }
                    // Keeps exactly one state task per printer id, so repeated start calls do not
                    // launch duplicates.
                    if (printerStateTrackingMap.containsKey(printerId)) {
                        IPrintLogger.debug(LOG_TAG, "This printer is already tracked: " + localPrinterID);
                        return;
                    }
                    // The task receives both the service and this session, so it has what it needs
                    // to report printer state back to the framework.
                    IPrintNativePrintPrinterStateTask asyncTask = new IPrintNativePrintPrinterStateTask(
                            getApplicationContext(), printService, this);
                    // Registered before execute, so a stop call arriving at once finds the task
                    // and can cancel it.
                    printerStateTrackingMap.put(printerId,asyncTask);
                    asyncTask.execute(printerItem);
                    IPrintLogger.debug(LOG_TAG, "Started async task for printer: " +
                            localPrinterID);
                } else {
                    // the printer no longer exists in the app
                    IPrintLogger.debug(LOG_TAG, "Removing printer as it no longer exists in App: "
                            + localPrinterID);
                    List<PrinterId> removeList = new ArrayList<>();
                    removeList.add(printerId);
                    removePrinters(removeList);
                }
            }

            /**
             * Called by the Android system to notify that the discovery session
             * service should stop tracking the state of the printer with the
             * given id.
             *
             * @param printerId The printer to stop tracking.
             * @see PrinterInfo#STATUS_UNAVAILABLE
             * @see PrinterInfo#STATUS_UNKNOWN
             * @see PrinterInfo#STATUS_IDLE
             */
            @Override
            public void onStopPrinterStateTracking(PrinterId printerId) {
                IPrintLogger.debug(LOG_TAG, "onStopPrinterStateTracking started " + printerId.toString());
                if(printerStateTrackingMap.containsKey(printerId)) {
                    IPrintLogger.debug(LOG_TAG, "Stopping tracking for: " + printerId.toString());
                    IPrintNativePrintPrinterStateTask asyncTask = printerStateTrackingMap.get(printerId);
                    // cancel(true) asks AsyncTask to interrupt the running work. Removing the
                    // entry afterwards lets a later start call create a fresh task.
                    asyncTask.cancel(true);
                    printerStateTrackingMap.remove(printerId);
                } else {
                    IPrintLogger.debug(LOG_TAG, "No tracking going on for: " + printerId.toString());
                }
            }

            /**
             * Called by the Android system to notify that this discovery session
             * is no longer needed and all resources associated with it should be
             * cleaned up.
             */
            @Override
            public void onDestroy() {
                IPrintLogger.debug(LOG_TAG, "onDestroy called ");
                // Forgets all tracked tasks, so tracking in a later session starts from an empty
                // map.
                printerStateTrackingMap.clear();
            }
        };
    }

    @Override
    protected void onRequestCancelPrintJob(android.printservice.PrintJob printJob) {
        // A framework cancel request is always treated as having an account, so the server-side
        // cancel path in doCancelPrintJob is tried.
        doCancelPrintJob(printJob, true);
    }

    @Override
    protected void onPrintJobQueued(android.printservice.PrintJob printJob) {
        doSubmitPrintJob(printJob);
    }

    /**
     * Checks run in order: an already cancelled job, a printer that is no longer stored, then a
     * missing or disabled server. Each one fails the job with its own message before any task is
     * created.
     */
    private void doSubmitPrintJob(android.printservice.PrintJob printJob) {
        PrintJobInfo printJobInfo = printJob.getInfo();
        if (printJob.isCancelled()) {
            IPrintLogger.debug(LOG_TAG, "onPrintJobQueued - Job is canceled already");
            printJob.fail(getApplicationContext().getResources().
                    getString(R.string.job_aborted));
            return;
        }
        PrinterItem printerItem = NativePrintUtils.getPrinterItem(
                getApplicationContext(), printJobInfo.getPrinterId());
        if (printerItem == null) {
            printJob.fail(getApplicationContext().getResources().
                    getString(R.string.printer_not_exists));
            return;
        }
        PrintServer printServerItem = PrintServer.getServerInfoById(getApplicationContext(), printerItem.getServerId());
        if (printServerItem != null && printServerItem.isServerEnabled()) {

            // A job with no task gets a new one. A job whose task has finished gets a replacement,
            // which is the retry path after credentials. A job whose task is still pending or
            // running is left alone.
            IPrintNativePrintJobSubmissionTask existingJobSubTask = jobSubmissionTaskMap.get(printJob.getId());
            if(existingJobSubTask == null) {
                IPrintNativePrintJobSubmissionTask printJobSubmissionTask =
                        new IPrintNativePrintJobSubmissionTask(getApplicationContext(), printJob, printJobMap, printerItem);
                jobSubmissionTaskMap.put(printJob.getId(), printJobSubmissionTask);
                printJobSubmissionTask.execute(printerItem);
                IPrintLogger.debug(LOG_TAG, "Started async task for job: " + printJob.getId());
            }else{
                if(existingJobSubTask.getStatus() == AsyncTask.Status.FINISHED){
                    IPrintNativePrintJobSubmissionTask printJobSubmissionTask =
                            new IPrintNativePrintJobSubmissionTask(getApplicationContext(), printJob, printJobMap, printerItem);
                    // Carries the old task's isPrevCredFailed value to the replacement, so a later
                    // credential prompt still knows whether the previous attempt failed.
                    printJobSubmissionTask.setPrevCredFailed(existingJobSubTask.isPrevCredFailed());
                    // Replace with new job submission task
                    jobSubmissionTaskMap.remove(printJob.getId());
                    jobSubmissionTaskMap.put(printJob.getId(), printJobSubmissionTask);
                    printJobSubmissionTask.execute(printerItem);
                    IPrintLogger.debug(LOG_TAG, "Restarted async task for job: " + printJob.getId());
                }else{
                    IPrintLogger.debug(LOG_TAG, "An async task already running for this job: " + printJob.getId());
                }
            }
        } else {
            printJob.fail(getApplicationContext().getResources().
                    getString(R.string.servers_disabled_error));
        }
    }

    /**
     * Synchronized on the service. It resolves the app job id to the framework id and then to the
     * task; when no mapping exists the task is null, and the overload below only switches on the
     * state without touching any job.
     */
    synchronized private void doNotifyJobStatus(PrintJob job, int jobState,
                                                String statusNotifyMessage) {
        IPrintLogger.debug(LOG_TAG,  "Notifying Job status..." + jobState);
        PrintJobId printJobId = printJobMap.get(job.getId());
        IPrintNativePrintJobSubmissionTask printJobSubmissionTask =
                (printJobId == null) ? null :
                jobSubmissionTaskMap.get(printJobId);
        doNotifyJobStatus(printJobSubmissionTask, jobState, statusNotifyMessage);

        // For STAY_JOB the id mapping is kept, so a later status report for the same app job can
        // still reach its task.
        if(jobState != IPPJobState.STAY_JOB) {
            printJobMap.remove(job.getId());
        }
    }

    /**
     * Maps an IPP job state, or the framework's STATE_CANCELED, to the matching call on the
     * framework job. Any other state returns at once and leaves both the task and the map
     * untouched.
     */
    synchronized private void doNotifyJobStatus(IPrintNativePrintJobSubmissionTask printJobSubmissionTask,
                                          int jobState, String statusNotifyMessage) {
        android.printservice.PrintJob nativePrintJob =
                (printJobSubmissionTask != null) ? printJobSubmissionTask.getJob(): null;
        switch (jobState) {
            case IPPJobState.COMPLETED: // completed
                if (nativePrintJob != null) {
                    IPrintLogger.debug(LOG_TAG,  "Job " + nativePrintJob.getInfo().getLabel() + " Printed successfully");
                    nativePrintJob.complete();
                }
                break;
            case IPPJobState.ABORTED: // failed
                if (nativePrintJob != null) {
                    IPrintLogger.debug(LOG_TAG,  "Job " + nativePrintJob.getInfo().getLabel() + " failed");
                    nativePrintJob.fail(statusNotifyMessage);
                }
                break;
            case PrintJobInfo.STATE_CANCELED:
                if (nativePrintJob != null) {
                    IPrintLogger.debug(LOG_TAG,  "Job " + nativePrintJob.getInfo().getLabel() + " cancelled");
                    nativePrintJob.cancel();
                }
                break;
            case IPPJobState.UNKNOWN: // unknown
                if (nativePrintJob != null) {
                    IPrintLogger.debug(LOG_TAG,  "Job " + nativePrintJob.getInfo().getLabel() + " unknown");
                    nativePrintJob.fail(statusNotifyMessage);
                }
                break;
            case IPPJobState.STAY_JOB: // waiting for credentials
                if (nativePrintJob != null) {
                    IPrintLogger.debug(LOG_TAG,  "Keep the Job " + nativePrintJob.getInfo().getLabel());
                    // The job is neither completed nor failed. It is blocked with an empty reason
                    // and then started, so the framework keeps it open while credentials are
                    // awaited.
                    nativePrintJob.block("");
                    nativePrintJob.start();
                }
                break;
            default:
                return;
        }
        // Every recognised state stops the submission task; its work is over or has to wait for
        // credentials.
        if (printJobSubmissionTask != null) {
            if(! printJobSubmissionTask.isCancelled()){
                printJobSubmissionTask.cancel(true);
            }
            // Final states drop the task from the map. STAY_JOB keeps it so a credential retry can
            // get the framework job from it, and resets the flag so the next prompt does not
            // report a failure.
            if (jobState != IPPJobState.STAY_JOB) {
                jobSubmissionTaskMap.remove(printJobSubmissionTask.getJob().getId());
            }else{
                // mark it as not failed
                printJobSubmissionTask.setPrevCredFailed(false);
            }
        }
    }

    /**
     * The job's tag holds the app's database id as a decimal string. An empty tag means the job
     * never reached the server, so it is cancelled only locally.
     */
    private void doCancelPrintJob(final android.printservice.PrintJob job,boolean isAccountAvailable) {
        IPrintLogger.debug(LOG_TAG, "Cancel job received: " + job.getInfo().getLabel());
        final IPrintNativePrintJobSubmissionTask printJobSubmissionTask = jobSubmissionTaskMap.get(job.getId());
        if (printJobSubmissionTask != null) {
            IPrintLogger.debug(LOG_TAG, "Canceling task for job:  " + job.getId());
            printJobSubmissionTask.cancel(true);
        }
        if(TextUtils.isEmpty(job.getTag())) {
            IPrintLogger.debug(LOG_TAG, "Job not available in server. Hence deleting locally");
            // With a task, doNotifyJobStatus cancels the task's framework job and removes the task
            // from the map; without one, the job passed in is cancelled directly below.
            doNotifyJobStatus(printJobSubmissionTask, PrintJobInfo.STATE_CANCELED, null);
            // Without a task, the job passed in is the one to cancel.
            if (printJobSubmissionTask == null) {
                job.cancel();
            }
            return;
        }
        // Long.parseLong throws NumberFormatException if the tag is not a plain decimal number.
        final long printJobDBId = Long.parseLong(job.getTag());
        if (isAccountAvailable) {
            // Handler() binds to the current thread's looper, which here is the thread running the
            // service callbacks, so onReceiveResult runs there too.
            ResultReceiver receiver =  new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Prompts for credentials to cancel, passing whether the previous attempt
                    // already failed, then sets the flag. The first prompt therefore gets false
                    // and any repeat prompt gets true. Without a task, no prompt is shown.
                    if (resultCode == IPrintService.STATUS_AUTH_REQUIRED) {
                        // authentication failed, ask for credentials to cancel the job
                        if (printJobSubmissionTask != null){
                            boolean isAuthenticationFailed = printJobSubmissionTask.isPrevCredFailed();
                            NativePrintUtils.promptCredentialDialog(getApplicationContext(), job,
                                    IPrintNativePrintCredRequiredActionFlag.FLAG_CRED_FOR_CANCELLING, isAuthenticationFailed);
                            printJobSubmissionTask.setPrevCredFailed(true);
                        }
                    } else if (resultCode == IPrintService.STATUS_ERROR) {
                        // A server error fails the job through the UNKNOWN state with a "failed to
                        // cancel" message and deletes the local database row.
                        doNotifyJobStatus(printJobSubmissionTask, IPPJobState.UNKNOWN,
                                getApplicationContext().getResources().getString(R.string.failed_to_cancel));
                        //delete the local memory.
                        DatabaseHelper.removePrintJobItemById(getApplicationContext(), printJobDBId);
                    } else if (resultCode == IPrintService.STATUS_FINISHED) {
                        if (resultData != null && resultData.containsKey(
                                IPPService.BUNDLE_KEY_PRINTJOB)) {
                            // The status goes through the notifyJobStatus intent rather than a
                            // direct call, so it is handled by onHandleIntent and the synchronized
                            // overload that resolves the app job id. Then the cancelled state is
                            // written to the database.
                            PrintJob printJob =
                                    resultData.getParcelable(IPPService.BUNDLE_KEY_PRINTJOB);
                            // update progress to UI
                            IPrintNativePrintService.notifyJobStatus(getApplicationContext(), printJob,
                                    PrintJobInfo.STATE_CANCELED, null);
                            if (printJob != null)
                                printJob.setJobState(PrintJobInfo.STATE_CANCELED);
                            //update state to DB for later pulling.
                            DatabaseHelper.insertOrUpdatePrintJobItem(getApplicationContext(), printJob);
                        }
                    }
                }
            };
            // The database id is narrowed to int here and in the lookup below, so it must fit in
            // an int to name the right job.
            IPrintService.cancelPrintJob(getApplicationContext(), null, (int)printJobDBId,receiver);
            IPrintLogger.debug(LOG_TAG, "No task exists for job:  " + job.getId());
        } else {
            // Without an account, the job is looked up by its database id and parked as STAY_JOB,
            // so it stays blocked until credentials arrive.
            doNotifyJobStatus(PrintJob.getPrintJobById(getApplicationContext(), (int)printJobDBId),
                    IPPJobState.STAY_JOB, null);
        }
    }

    /**
     * Lets any component report a job state. The work runs later in onStartCommand, not in the
     * caller's call.
     */
    static public void notifyJobStatus(Context context, PrintJob printJob,
                                          int status, String message) {
        Intent intent = new Intent(context, IPrintNativePrintService.class);
        intent.setAction(CMD_JOB_STATUS_NOTIFY);
        intent.putExtra(EXTRA_PRINTJOB, printJob);
        intent.putExtra(EXTRA_JOB_STATE, status);
        intent.putExtra(EXTRA_JOB_STATUS_MESSAGE, message);
        context.startService(intent);
    }
    /**
     * Used once credentials have been entered. It only has an effect if a submission task for this
     * job id still exists in jobSubmissionTaskMap.
     */
    public static void submitPrintJobWithCreds(Context context, PrintJobInfo printJobInfo, IPrintAccount account) {
        Intent intent = new Intent(context, IPrintNativePrintService.class);
        intent.setAction(CMD_JOB_PRINT_WITH_AUTH_DETAILS);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_PRINT_JOB_INFO, printJobInfo);
        context.startService(intent);
    }

    /**
     * The account is optional, and its presence alone decides whether the service tries a server
     * cancel or parks the job waiting for credentials.
     */
    public static void cancelPrintJobsWaitingForCreds(Context context, PrintJobInfo printJobInfo, IPrintAccount account) {
        Intent intent = new Intent(context, IPrintNativePrintService.class);
        intent.setAction(CMD_JOB_CANCEL_WITH_AUTH_DETAILS);
        intent.putExtra(EXTRA_PRINT_JOB_INFO, printJobInfo);
        if (account!= null) {
            intent.putExtra(EXTRA_ACCOUNT, account);
        }
        context.startService(intent);
    }
}
