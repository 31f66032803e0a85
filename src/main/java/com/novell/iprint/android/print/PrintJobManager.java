package com.novell.iprint.android.print;

import android.content.Context;
import android.net.Uri;

import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.print.submission.email.EmailPrintSubmission;
import com.novell.iprint.android.print.submission.ipp.IppPrintSubmission;

/**
 * This class is used to manage the submission of the print job to the printer
 * using the different protocol available. Currently two protocols are supported
 * : IPP and Email
 */
public class PrintJobManager {

    /**
     * These fields are only read by submit; the context-only constructor leaves the protocol null.
     */
    private long fileSize = 0; //The file size.
    private PrinterItem printerObject; // The printer
    private PrinterOptions printerOptions; // The print options selected.
    private Context ctx; // Application context
    private IPrintAccount account;
    private Constants.PrintProtocol printMech; //The print protocol used.
    private Uri printFileUri; // The print file Uri
    private PrintJob printJob;

    /**
     * With this constructor printMech stays null, so submit does nothing.
     */
    public PrintJobManager(Context context) {
        ctx = context;
    }

    public PrintJobManager(Context context, PrinterItem printer,
                           PrinterOptions options, PrintJob aPrintJob, Constants.PrintProtocol protocol, Uri fileUri, IPrintAccount iPrintAccount, long size) {
        ctx = context;
        printerObject = printer;
        printerOptions = options;
        printMech = protocol;
        fileSize = size;
        printFileUri = fileUri;
        account = iPrintAccount;
        printJob = aPrintJob;
    }

    /**
     * Method which will be called for submitting the job to the printer
     *
     * @param callback callback function.
     */
    public void submit(AsyncCallback<Integer> callback) {
        // With a null protocol, or one other than EMAIL or IPP, submit returns without calling the
        // callback.
        if (null != printMech) {
            if (printMech.equals(Constants.PrintProtocol.EMAIL)) { //Calling Email Protocol first
                new EmailPrintSubmission(ctx, printerObject, printerOptions, printFileUri).submit(callback);
            } else if (printMech.equals(Constants.PrintProtocol.IPP)) {
                // Only IPP uses the job, account and file size; the email path ignores them.
                new IppPrintSubmission(ctx, printerObject, printerOptions, printJob, printFileUri, account, fileSize).submit(callback);
            }
        }
    }

}
