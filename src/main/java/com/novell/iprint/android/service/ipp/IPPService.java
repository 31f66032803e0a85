/*
 * Declares the print operations the app runs against an IPP print server: sending a file as a
 * print job, cancelling a job, and refreshing the states of jobs that are still active. The submit
 * and cancel methods return nothing and report their outcome as result codes sent to the
 * ResultReceiver they are given.
 */
package com.novell.iprint.android.service.ipp;

import android.content.Context;
import android.net.Uri;
import android.os.ResultReceiver;

import com.novell.iprint.android.callback.StreamProgressCallback;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;

public interface IPPService
{
    
    public void submitJob(Context context, 
                          Uri fileUri, 
                          PrinterItem printer, 
                          PrinterOptions options, 
                          PrintJob job,
                          IPrintAccount printServerAccount, 
                          long timeout,
                          ResultReceiver receiver,
                          StreamProgressCallback streamProgressCallback);

    public void ippCancelJob(final Context context, 
                             IPrintAccount printServerAccount,
                             ResultReceiver receiver,
                             int jobId);
    
    public void syncJobStatus(final Context context);
    
    /**
     * Key under which a PrintJob is put into the result bundle, so the receiver can tell which job
     * a result belongs to.
     */
    public static final String BUNDLE_KEY_PRINTJOB = "com.novell.iprint.android.service.ipp.BUNDLE_PRINT_JOB";
    
    public static final String ACTION_CANCEL_PRINT = "com.novell.iprint.android.broadcast.action_cancel_print";
    
}
