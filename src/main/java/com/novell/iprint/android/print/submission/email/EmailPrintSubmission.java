/*
 * Sends the print file by email to the printer's address. submit builds an ACTION_SEND_MULTIPLE
 * intent with the printer address as recipient, a subject line that encodes the chosen print
 * options, and the file as a stream attachment. It then opens a chooser with
 * startActivityForResult under Constants.PRINT_SUBMIT_REQUEST_CODE, so the outcome reaches the
 * calling Activity's result handler. The stored Context must therefore be an Activity.
 */
package com.novell.iprint.android.print.submission.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.novell.iprint.android.R;
import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.print.submission.PrintSubmission;

import java.util.ArrayList;

/**
 * This class handles the functionality related to Email based
 * printing. Trigger email print based on intent.
 */

public class EmailPrintSubmission implements PrintSubmission {

    private final PrinterItem printerObject;
    private final Context ctx;
    private final PrinterOptions printerOptions;
    private final Uri printFileUri;
    private static final String LOG_TAG = EmailPrintSubmission.class.getName();

    /**
     * @param context        Application Context
     * @param printer        The printer details
     * @param options        Print Settings for the printer
     * @param printFileUri   File details
     */
    public EmailPrintSubmission(Context context, PrinterItem printer,
                                PrinterOptions options, Uri printFileUri) {
        ctx = context;
        printerObject = printer;
        printerOptions = options;
        this.printFileUri = printFileUri;
    }

    /**
     * If user selects email print mechanism, then this method will be called.
     * Opens a chooser to send the print file by email to the printer's address.
     */
    @Override
    public void submit(AsyncCallback<Integer> callback) {
        String subject;
        IPrintLogger.debug(LOG_TAG, "Submitting job through email");
        IPrintLogger.debug(LOG_TAG, "Email Address = " + printerObject.geteMail());
        // The address is prefixed with "mailto:" so MailTo can parse it, and getTo then yields the
        // recipient part.
        MailTo mt = MailTo.parse("mailto:" + printerObject.geteMail());
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
        // one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        subject = getPrintOptions();
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Lets the chosen mail app read the file URI, which it cannot open without this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        // With a null URI, no attachment extra is added and the mail is sent without a file.
        if (null != printFileUri) {
            uriList.add(printFileUri);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }
        // A generic binary type keeps the chooser open to any app that accepts arbitrary
        // attachments. The cast below throws ClassCastException if ctx is not an Activity.
        intent.setType("application/octet-stream");
        ((Activity) ctx)
                .startActivityForResult(
                        Intent.createChooser(
                                intent,
                                ctx.getResources().getString(
                                        R.string.print_using)), Constants.PRINT_SUBMIT_REQUEST_CODE);
    }

    private String getPrintOptions() {
        // Builds the subject from the options. For example, printer Lab1, colour on, duplex off,
        // portrait, 2 copies, pages 1 to 3 and a page size that prints as A4 give " print
        // printer='Lab1' color=y duplex=n landscape=n copies=2 pages=1-3 media=A4 mailbody=n
        // #Print file ".
        String subject = " print printer='" + printerObject.getName()
                + "' color=" + (printerOptions.isColor() ? "y" : "n")
                + " duplex=" + (printerOptions.isDuplex() ? "y" : "n")
                + " landscape="
                + (printerOptions.getOrientation().equals(Constants.orientation.Landscape
                .getOrientation()) ? "y" : "n") + " copies="
                + printerOptions.getCopies() + getPageRange() + " media="
                + printerOptions.getPageSize();
        subject += " mailbody=n #Print file ";
        return subject;
    }

    private String getPageRange() {
        StringBuilder pageRange = new StringBuilder();

        // Zero means unset, so the range is written only when both ends are non-zero. For example,
        // start 0 and end 5 omit the pages field entirely.
        if (printerOptions.getStartPage() != 0
                && printerOptions.getEndPage() != 0) {
            pageRange.append(" pages=").append(printerOptions.getStartPage()).append("-").append(printerOptions.getEndPage());
        }
        return pageRange.toString();
    }
}
