/*
 * Holds everything one IPP print submission needs, fixed at construction, and hands it all to
 * IPrintService when submit is called. The service runs the job as an IntentService command and
 * reports progress, success or error back through the given callback. The object keeps no state
 * beyond its final fields, so each submit call starts another job with the same inputs.
 */
package com.novell.iprint.android.print.submission.ipp;

import android.content.Context;
import android.net.Uri;

import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.print.submission.PrintSubmission;
import com.novell.iprint.android.service.IPrintService;

public class IppPrintSubmission implements PrintSubmission {
    private final Context ctx;
    private final PrinterItem printerObject;
    private final PrinterOptions printerOptions;
    private final Uri printFileUri;
    private final IPrintAccount account;
    private final PrintJob printJob;
    private final long fileSize;


    public IppPrintSubmission(Context ctx, PrinterItem printerObject, PrinterOptions printerOptions, PrintJob printJob, Uri printFileUri, IPrintAccount account, long fileSize) {
        this.ctx = ctx;
        this.printerObject = printerObject;
        this.printerOptions = printerOptions;
        this.fileSize = fileSize;
        this.account = account;
        this.printFileUri = printFileUri;
        this.printJob = printJob;
    }

    /**
     * Submits a print job.
     *
     * @param callback Callback to track print
     */
    @Override
    public void submit(AsyncCallback<Integer> callback) {
        // The argument order differs from the constructor: the callback comes fourth and printJob
        // last, matching the static method's signature. printFileUri must not be null, because the
        // service turns it into a string.
        IPrintService.submitPrintJob(ctx, printerObject, printerOptions, printFileUri, callback, account, fileSize,printJob);
    }
}
