package com.novell.iprint.android.service.ipp.impl;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.novell.iprint.android.R;
import com.novell.iprint.android.callback.StreamProgressCallback;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.db.PrintJobProvider;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.IPPError;
import com.novell.iprint.android.ipp.IPPJob;
import com.novell.iprint.android.ipp.IPPPrinter;
import com.novell.iprint.android.ipp.IPPUri;
import com.novell.iprint.android.ipp.enums.IPPJobState;
import com.novell.iprint.android.ipp.exception.IPPException;
import com.novell.iprint.android.ipp.model.IPPJobAttributes;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.ipp.IPPService;
import com.novell.iprint.android.service.nativeprint.IPrintNativePrintService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class IPPServiceImpl implements IPPService {
    private static final String LOG_TAG = IPPServiceImpl.class.getName();
    /**
     * One executor per IPPServiceImpl; it runs status rounds one after another and also holds the
     * context and job list those rounds use.
     */
    private final JobStatusThreadPoolExecutor jobThreadExcutorService = new JobStatusThreadPoolExecutor();
    /**
     * Proxy used by IPP connections. It is reassigned at the start of submitJob, ippCancelJob and
     * every status round, and the status round assigns it on the executor's worker thread.
     */
    String proxyAddress = null;

    ProxyManager proxyManager = new ProxyManager();

    /**
     * @param context
     *            - Context
     * @param fileUri
     *            - this file will be streamed to print spooler.
     * @param printer
     *            - container of details of target printer
     * @param options
     *            - print options of the job
     * @param job
     *            - local record of the job, updated with the job id on the server
     * @param printServerAccount
     *            - credentials for the print server
     * @param timeout
     *            - passed on to the IPP job
     * @param receiver
     *            - receives the result codes
     * @param streamProgressCallback
     *            - progress and cancel callback, may be null
     */
    @Override
    public void submitJob(final Context context, 
                          Uri fileUri, 
                          final PrinterItem printer,
                          final PrinterOptions options, 
                          final PrintJob job, 
                          final IPrintAccount printServerAccount, 
                          final long timeout,
                          final ResultReceiver receiver,
                          StreamProgressCallback streamProgressCallback) {
        // Read again on every call, so a proxy enabled or disabled since the last call applies to
        // this submission.
        proxyAddress = proxyManager.getEnabledProxyAddress(context);
        // Declared outside the try so the finally block can close whichever stream was actually
        // opened, including on the early returns below.
        InputStream fileInputStream = null;
        try
        {
            IPrintLogger.debug(LOG_TAG, "Opening input stream");
           
        
            try
            {
                // The ContentResolver is tried first so content URIs work; a FileNotFoundException
                // falls through to opening the URI's path as a plain file.
                fileInputStream = getStream(context, fileUri);
                IPrintLogger.debug(LOG_TAG, "Input stream opened");

                // A cancel request seen at this point returns without sending any result code; the
                // finally block still closes the stream.
                if((streamProgressCallback != null) && (streamProgressCallback.shouldCancel()))
                {
                    return;
                }
            } catch (FileNotFoundException fne)
            {
                IPrintLogger.warn(LOG_TAG, 
                                  "submitJob - file not found exception. " +
                                  "Trying to create new fileinputstream from fileUri");
                try
                {
                    fileInputStream = new FileInputStream(fileUri.getPath());
                }catch (FileNotFoundException fnf)
                {
                    IPrintLogger.debug(LOG_TAG, "submitJob - Print file not found");
                    //Notify the activity that file was not found
                    Bundle data = new Bundle();
                    // Both ways of opening the file failed; the result code is sent with an empty
                    // bundle and no exception attached.
                    receiver.send(Constants.PRINT_FAILED_FILE_NOT_FOUND, data);
                    return;
                }
            }

            String ippServer = "ipp://" + printer.getIppServer() + "/" + "ipp" + "/"
            + printer.getIppPrinter();
            try
            {
                // Here the secure flag comes from the printer record.
                IPPUri ippUri = new IPPUri(ippServer,printer.IsSecure());
                

                String userName = printServerAccount.getUser();
                // The stored password is encrypted and is decrypted with the context before it is
                // handed to the IPP objects.
                String password = IPrintAccount.getDecryptedPassword(context, 
                                                printServerAccount.getPassword());
                IPPPrinter ippPrinter = new IPPPrinter(ippUri, 
                                                       printServerAccount.getUser(), 
                                                       password, 
                                                       proxyAddress);

                try
                {
                    // The printer status is fetched first so that isPrinterAcceptingJobs reflects
                    // the server's current answer. A printer that refuses jobs gets
                    // PRINTER_NOT_ACCEPTING_JOBS, and no data is streamed to it.
                    ippPrinter.GetPrinterStatus(); 
                    
                    if(ippPrinter.isPrinterAcceptingJobs())
                    {
                        IPPJob ippJob = new IPPJob(ippUri, 
                                                   userName, 
                                                   password, 
                                                   streamProgressCallback,
                                                   timeout,
                                                   proxyAddress);
        
                        // The return value is the job id assigned by the server; a value of -1 or
                        // less is treated below as "no id obtained".
                        int serverJobId = ippJob.submitJob(fileInputStream, options.getFileName(), 
                                                       options.getMimeType(), options.getCopies(), 
                                                       options.isDuplex(), options.getOrientation(), 
                                                       options.getStartPage(), options.getEndPage(), 
                                                       options.getPageSize(), options.isColor());
        
                        // Only a job already saved locally (id above 0) is touched. With a server
                        // id, the record is updated so later status rounds can query the server by
                        // that id; without one, the local record is deleted. A successful
                        // submission sends no result code to the receiver.
                        if (job != null && job.getId() > 0)
                        {
                            if (serverJobId > -1)
                            {
                                job.setJobIdInServer(serverJobId);
                                DatabaseHelper.insertOrUpdatePrintJobItem(context, job);
                            } else
                            {
                                DatabaseHelper.removePrintJobItem(context, job);
                            }
                        }
                    } 
                    else
                    {
                        //Notify the activity that printer is not accepting jobs
                        Bundle data = new Bundle();
                        receiver.send(Constants.PRINTER_NOT_ACCEPTING_JOBS, data);
                        
                    }
                } catch (SocketTimeoutException ste)
                {
                        // The three specific IOException subclasses must be caught before the
                        // general IOException below, or Java rejects them as unreachable. Each
                        // maps to its own result code and carries the exception in the bundle.
                        IPrintLogger.error(LOG_TAG, "submitJob failed SocketTimeout exception", ste);
                        Bundle data = new Bundle();
                        data.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, ste);
                        receiver.send(Constants.SERVER_NOT_REACHABLE_ERROR, data);
                        
                } catch (SSLHandshakeException e)
                {
                        IPrintLogger.error(LOG_TAG, "ippSubmitJob failed SSLHandshake exception", e);
                        Bundle data = new Bundle();
                        data.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, e);
                        receiver.send(Constants.SSL_CERT_ACCEPT_ERROR, data);
                    
                } catch (UnknownHostException e)
                {
                        IPrintLogger.error(LOG_TAG, "ippSubmitJob failed UnknownHost exception", e);
                        Bundle data = new Bundle();
                        data.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, e);
                        receiver.send(Constants.UNKNOWN_HOST_ERROR, data);
                }catch(IOException ioe)
                {
                        IPrintLogger.error(LOG_TAG, "submitJob failed IOexception", ioe);
                        Bundle data = new Bundle();
                        // Other I/O failures are reported as unknown errors, and unlike the cases
                        // above no exception is attached.
                        receiver.send(Constants.PRINT_FAILED_UNKNOWN_ERROR, data);
                }

            } catch (IPPException ie)
            {
                
                IPrintLogger.error(LOG_TAG, "submitJob caught IPPException with errorCode = " +
                                   ie.getErrorCode(), ie);
                Bundle data = new Bundle();
                data.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, ie);
                // IPPException can come from building the URI, the status query or the submission.
                // Unauthorized user and invalid credentials get their own result codes; any other
                // error code becomes PRINT_FAILED_UNKNOWN_ERROR, always with the exception
                // attached.
                switch(ie.getErrorCode())
                {
                    case IPPError.IPP_ERR_CLIENT_UNAUTHORIZED:
                        receiver.send(Constants.PRINT_FAILED_UNAUTHORIZED_USER, 
                                      data);
                        break;
                    
                    case IPPError.IPP_ERR_CLIENT_INVALID_CREDENTIALS:
                        receiver.send(Constants.LOGIN_FAILURE_ERROR, 
                                      data);
                        
                        break;
                    
                    default:
                        receiver.send(Constants.PRINT_FAILED_UNKNOWN_ERROR, data);
                }
                
            }catch(Exception e)
            {
                // Any other exception raised inside this block, runtime failures included, is
                // still reported to the receiver as an unknown error.
                IPrintLogger.error(LOG_TAG, "submitJob caught generic exception", e);
                Bundle data = new Bundle();
                data.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, e);
                receiver.send(Constants.PRINT_FAILED_UNKNOWN_ERROR, 
                              data);
            }
        }
        finally
        {
            // Runs on every exit path, early returns included, so the stream opened above is
            // always closed once.
            if(fileInputStream != null)
            {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    IPrintLogger.error(LOG_TAG, "submitJob: failed to close the fileInputStream ", e);
                }
            }
        }
    }
    
    @Override
    public void ippCancelJob(final Context context, 
                             IPrintAccount printServerAccount,
                             ResultReceiver receiver,
                             int jobId)
    {
        IPrintLogger.debug(LOG_TAG, "Calling ippCanceljob");
        // jobId is the local database id; the id known to the print server is read from the stored
        // job.
        PrintJob job = PrintJob.getPrintJobById(context, jobId);
        Bundle data = new Bundle();
        // A missing job, or one whose state is ordered above PROCESSING_STOPPED, is treated as
        // already finished. In that case, as in the local-only branch at the end, the receiver
        // gets no result code.
        if((job == null )||(job.getJobState() > IPPJobState.PROCESSING_STOPPED))
        {
            // nothing left to cancel
        }
        else if(job.getJobIdInServer() > 0)
        {
            int printerId = job.getPrinterId();
            PrinterItem printer = PrinterItem.getPrinterItemById(context, printerId); 
            if(printer == null)
            {
                // The job's printer record is gone, so no server is known to cancel it on.
                receiver.send(IPrintService.STATUS_ERROR, new Bundle());
                return;
            }
            IPrintAccount printerAccount;
            // An account passed in by the caller takes precedence; otherwise the stored
            // credentials for the printer's server are used.
            if(printServerAccount != null)
            {
                printerAccount = printServerAccount;
            }
            else
            {
                printerAccount = Utils.getCredentials(context, printer.getServerId());
            }
            
            String uri = Utils.generateIPPURI(printer.getIppServer(), printer.getIppPrinter());
            
            try 
            {
                proxyAddress = proxyManager.getEnabledProxyAddress(context);
                // The job is placed in the bundle before any send, so both the AUTH_REQUIRED and
                // the FINISHED results carry it.
                data.putParcelable(BUNDLE_KEY_PRINTJOB, job);
                // A missing account or an empty stored password counts as "no credentials": the
                // caller is asked to authenticate, and no cancel request is sent to the server.
                if((printerAccount == null)||(TextUtils.isEmpty(printerAccount.getPassword())))
                {
                    //no credentials
                    receiver.send(IPrintService.STATUS_AUTH_REQUIRED, data);
                    return;
                }
                
                // The secure flag is fixed to true here, whereas submitJob and the status rounds
                // take it from the printer record.
                IPPUri ippUri = new IPPUri(uri, true);
                // No progress callback is passed because cancelling streams no file.
                IPPJob ippJob = new IPPJob(ippUri, 
                                           printerAccount.getUser(), 
                                           IPrintAccount.getDecryptedPassword(context, 
                                            printerAccount.getPassword()),
                                           null,
                                           0,
                                           proxyAddress);
                ippJob.cancelJob(job.getJobIdInServer());
                receiver.send(IPrintService.STATUS_FINISHED, data);
            } catch (IPPException ie)
            {
                
                IPrintLogger.error(LOG_TAG, "ippCancelJob caught IPPException with errorCode = " +
                        ie.getErrorCode(), ie);
                // Invalid credentials are answered with AUTH_REQUIRED and the bundle holding the
                // job. Any other IPP error sends STATUS_ERROR with a new bundle that holds only
                // the exception.
                if(ie.getErrorCode() == IPPError.IPP_ERR_CLIENT_INVALID_CREDENTIALS)
                {
                    receiver.send(IPrintService.STATUS_AUTH_REQUIRED, data);
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, ie);
                    receiver.send(IPrintService.STATUS_ERROR, bundle);
                }
            }catch (IOException ioe)
            {
                IPrintLogger.error(LOG_TAG, "ippCancelJob caught IOException", ioe);
                Bundle bundle = new Bundle();
                bundle.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, ioe);
                receiver.send(IPrintService.STATUS_ERROR, bundle);
            }
        }
        else
        {
            // A job with a server id of 0 or below only exists locally, so marking its record
            // canceled is all that is needed.
            job.setJobState(IPPJobState.CANCELED);
            // job has no id on the print server yet, so only the local record is updated.
            DatabaseHelper.insertOrUpdatePrintJobItem(context, job);
        }
    }
    

    /**
     * An inner, non-static class, so its rounds read and write the outer proxyAddress and use the
     * outer proxyManager.
     */
    private class JobStatusThreadPoolExecutor extends ThreadPoolExecutor {

        /**
         * Delay in milliseconds between the end of one round and the start of the next.
         */
        private static final int TIMEINTERVAL = 15000;
        private final String LOG_TAG = JobStatusThreadPoolExecutor.class.getName();
        /**
         * Set by the outer syncJobStatus before a round is queued; each round uses whatever
         * context was set last.
         */
        private Context context = null;

        JobStatusThreadPoolExecutor() {
            // Core and maximum pool size are both 1 and the queue is unbounded, so rounds run one
            // at a time in the order they were queued.
            super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable throwable) {

            // Runs on the worker thread after each round. If the round found any active jobs, one
            // more round is scheduled after TIMEINTERVAL, so polling continues on its own. If it
            // found none, the in-progress flag is cleared and the next outer syncJobStatus call
            // starts a new loop. For example, a round that sees 2 active jobs schedules another
            // about 15 s later, and a round that sees none ends polling.
            IPrintLogger.debug(LOG_TAG, "JobTheadPoolExecutor after Execute called");
            if ((inMemoryPrintJobs != null) && (!inMemoryPrintJobs.isEmpty())) {
                IPrintLogger.debug(LOG_TAG, "Scheduling task to run after 15 seconds");
                // A daemon timer, so a pending round does not keep the process alive. It runs one
                // task, then its thread ends.
                final Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        // Calls the inner syncJobStatus, which sets the flag again and queues the
                        // next round on the executor.
                        syncJobStatus();
                    }

                }, TIMEINTERVAL); // runs once after 15 seconds.
            } else {
                IPrintService.setJobSyncInProgress(false);
                IPrintLogger.debug(LOG_TAG, "JobThreadPoolExecutor after Execute completed. Exiting");
            }

            super.afterExecute(runnable, throwable);
        }

        /**
         * Active jobs read by the most recent round; afterExecute decides from this list whether
         * to poll again. It is null until the first round has run.
         */
        private ArrayList<PrintJob> inMemoryPrintJobs = null;

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        private void syncJobStatus() {
            // The flag is set before the round is queued, so an outer syncJobStatus call made
            // while this round waits or runs does not start a second loop.
            IPrintService.setJobSyncInProgress(true);
            execute(new Runnable() {

                @Override
                public void run() {
                    getActiveJobsStatus();
                }
            });
        }

        private void getActiveJobsStatus() {

            // For each job: a negative server id removes the local record; otherwise the server is
            // asked for the job's state. Unchanged states are skipped, finished states trigger
            // notifications, and changed rows are gathered into one batch that is applied at the
            // end.
            inMemoryPrintJobs = PrintJob.getActiveJobsInPrintServer(context);
            if (inMemoryPrintJobs != null) {
                IPrintLogger.debug(LOG_TAG, "Got active Print jobs");
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                proxyAddress = proxyManager.getEnabledProxyAddress(context);
                for (final PrintJob job : inMemoryPrintJobs) {
                    int ippJobStatus = -1;
                    String jobStatusMessage = null;

                    // A negative server id means the job never received an id on the server, so
                    // there is nothing to query and the record is dropped right away rather than
                    // through the batch.
                    if (job.getJobIdInServer() < 0) {

                        DatabaseHelper.removePrintJobItem(context, job);
                    } else {
                        PrinterItem printer = PrinterItem.getPrinterItemById(context, job.getPrinterId());
                        String uri;

                        try {
                            if (printer != null) {
                                IPrintAccount printServerAccount = IPrintAccount.getCredentials(context,
                                        printer.getServerId());
                                uri = Utils.generateIPPURI(printer.getIppServer(), printer.getIppPrinter());
                                // The user name and password below are null when the printer's
                                // server has no stored account.
                                IPPUri ippUri = new IPPUri(uri, printer.IsSecure());
                                // A server with no stored account is asked without credentials.
                                String userName = (printServerAccount != null) ? printServerAccount.getUser() : null;
                                String password = (printServerAccount != null) ? IPrintAccount.getDecryptedPassword(getContext(),
                                        printServerAccount.getPassword()) : null;
                                IPPJob ippJob = new IPPJob(ippUri, 
                                                           userName,
                                                           password, 
                                                           null,
                                                           0,
                                                           proxyAddress);

                                IPrintLogger.debug(LOG_TAG, "Current Job state  = " + job.getJobState());
                                // The server is queried by the job's server id, not by its local
                                // id.
                                IPPJobAttributes ippJobAttributes = ippJob.getJobStatus(job.getJobIdInServer());
                                ippJobStatus = ippJobAttributes.getIppJobState();
                                // An unchanged state causes no notification and no database write
                                // for this job.
                                if (job.getJobState() == ippJobStatus) {

                                    continue;
                                }
                                jobStatusMessage = ippJobAttributes.getIppJobStateMessage();
                                IPrintLogger.debug(LOG_TAG, "Job state after contacting server = " + ippJobStatus);
                                // job has finished or its state is unknown
                                if ((ippJobStatus == IPPJobState.COMPLETED)
                                        || (ippJobStatus == IPPJobState.CANCELED)
                                        || (ippJobStatus == IPPJobState.ABORTED)
                                        || (ippJobStatus == IPPJobState.UNKNOWN)) {
                                    // Operator messages override the reported state. A message
                                    // equal to JOB_CANCELLED_BY_OPERATOR, ignoring case, becomes
                                    // ABORTED with a localized message. A message containing
                                    // SILENT_CANCELLED_BY_OPERATOR (a case-sensitive check)
                                    // becomes COMPLETED, so the job is reported as printed.
                                    if (!TextUtils.isEmpty(jobStatusMessage)) {
                                        if (jobStatusMessage.equalsIgnoreCase(Constants.JOB_CANCELLED_BY_OPERATOR)) {

                                            jobStatusMessage = getContext().getResources().getString(
                                                    R.string.job_cancel_by_operator);
                                            ippJobStatus = IPPJobState.ABORTED;
                                        } else if (jobStatusMessage.contains(Constants.SILENT_CANCELLED_BY_OPERATOR)) {
                                            IPrintLogger.debug(LOG_TAG, "Walkup job printed - " + job.getJobName());
                                            ippJobStatus = IPPJobState.COMPLETED;
                                        }
                                    }
                                    // Jobs from the native print framework report every finished
                                    // or unknown state to IPrintNativePrintService. Other jobs
                                    // only get a user notification, and only when the state is
                                    // COMPLETED.
                                    if (job.isAndroidNativePrintJob()) {
                                        IPrintNativePrintService.notifyJobStatus(getContext(), job, ippJobStatus,
                                                jobStatusMessage);
                                    } else {
                                        if (ippJobStatus == IPPJobState.COMPLETED) {
                                            String jobName = job.getJobName();
                                            String infoText = getContext().getString(R.string.print_success_message);
                                            String printSuccessTickerMsg = getContext().getString(
                                                    R.string.print_success_ticker, jobName);
                                            Utils.sendInfoNotification(getContext().getApplicationContext(), jobName,
                                                    infoText, printSuccessTickerMsg);
                                        }

                                    }
                                }
                                // update db
                                job.setJobState(ippJobStatus);
                                job.setJobStateMessage(jobStatusMessage);

                                // The possibly overridden state and message are stored for any
                                // changed state, finished or not. They are built as an operation
                                // rather than written at once, so all of a round's changes go
                                // through one applyBatch call; a null operation is skipped.
                                ContentProviderOperation operation = DatabaseHelper
                                        .buildInsertOrUpdatePrintJobInfoOperation(context, job);
                                if (operation != null) {
                                    operations.add(operation);
                                }

                            } else {
                                // printer of the job is not known
                                if (job.isAndroidNativePrintJob()) {
                                    // With no printer record the job cannot be queried. A native
                                    // job is reported as UNKNOWN, and the record is removed at
                                    // once so the job drops out of later rounds.
                                    IPrintNativePrintService.notifyJobStatus(getContext(), job, IPPJobState.UNKNOWN, "Printer not available");
                                }
                                DatabaseHelper.removePrintJobItem(getContext(), job);

                            }
                        } catch (IPPException ippe) {
                            IPrintLogger.error(LOG_TAG, "getActiveJobsStatus - Got IPPException", ippe);
                            ippe.printStackTrace();
                            // Only a not-found error removes the job. Other IPP errors and I/O
                            // errors leave it in place, so the next round asks the server again.
                            if (ippe.getErrorCode() == IPPError.IPP_ERR_CLIENT_NOT_FOUND) {
                                if (job.isAndroidNativePrintJob()) {
                                    IPrintNativePrintService.notifyJobStatus(getContext(), job, IPPJobState.UNKNOWN, getContext()
                                            .getResources().getString(R.string.job_status_unknown));
                                }
                                DatabaseHelper.removePrintJobItem(getContext(), job);

                            }
                        } catch (IOException ioe) {
                            IPrintLogger.error(LOG_TAG, "getActiveJobsStatus - Got IOException", ioe);
                            ioe.printStackTrace();
                            // ignore continue to get next job status
                        }
                    }
                }
                if (!operations.isEmpty()) {
                    try {
                        // Batch failures are only logged. The stored states then stay as they
                        // were, so the next round sees the same change again and rebuilds these
                        // operations.
                        context.getContentResolver().applyBatch(PrintJobProvider.AUTHORITY, operations);

                    } catch (RemoteException e) {
                        IPrintLogger.error(LOG_TAG, "getActiveJobsStatus - Got remoteexception", e);
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        IPrintLogger.error(LOG_TAG, "getActiveJobsStatus - Got OperationApplicationException", e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    @Override
    public void syncJobStatus(final Context context)
    {
        // Once the executor has been shut down or has terminated it cannot accept tasks, so
        // nothing is started.
        if(jobThreadExcutorService.isShutdown() || jobThreadExcutorService.isTerminated())
        {
            return;
        }
        // The context is stored even while a sync is running, so the next round of the running
        // loop uses this newer context.
        jobThreadExcutorService.setContext(context);
        // The flag is read through a static IPrintService method rather than a field of this
        // object. While it is set, the running loop is left to schedule its own rounds.
        if (IPrintService.isJobSyncInProgress()) {
            // a sync is already running
        } 
        else
        {
            jobThreadExcutorService.syncJobStatus();
        }
    }

    /**
     * ContentResolver.openInputStream handles content, android.resource and file URIs. A
     * FileNotFoundException is thrown to the caller, which then tries the URI's path as a plain
     * file.
     */
    private InputStream getStream(Context context, Uri uri) throws FileNotFoundException
    {
        return context.getContentResolver().openInputStream(uri);
    }


}
