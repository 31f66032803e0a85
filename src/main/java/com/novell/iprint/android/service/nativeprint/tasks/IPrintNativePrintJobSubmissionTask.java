/*
 * Submits one Android print-service job to an IPP printer as a PDF and records the outcome.
 * AsyncTask runs onPreExecute on the main thread, which starts the job and copies the page range,
 * copies, color, duplex, media and data stream into fields. doInBackground then loads stored
 * credentials, asks the printer for its status and, if it accepts jobs, sends the document.
 * onPostExecute turns the result into a stored job entry, a credential prompt or a failed job.
 * doInBackground depends on the fields onPreExecute fills.
 */
package com.novell.iprint.android.service.nativeprint.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.IPPError;
import com.novell.iprint.android.ipp.IPPJob;
import com.novell.iprint.android.ipp.IPPPrinter;
import com.novell.iprint.android.ipp.IPPUri;
import com.novell.iprint.android.ipp.enums.IPPJobState;
import com.novell.iprint.android.ipp.exception.IPPException;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.nativeprint.enums.IPrintNativeJobSubmissionResultCode;
import com.novell.iprint.android.service.nativeprint.enums.IPrintNativePrintCredRequiredActionFlag;
import com.novell.iprint.android.service.nativeprint.utils.NativePrintUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class IPrintNativePrintJobSubmissionTask extends
		AsyncTask<PrinterItem, Void, Integer> {

	private static final String LOG_TAG = IPrintNativePrintJobSubmissionTask.class
			.getName();

	private final Context context;
	private final PrintJob job;
	private final PrinterItem printerItem;
	/**
	 * Shared with the caller; after a successful submission it maps the database row id of the
	 * stored job to the Android print job id.
	 */
	private final LongSparseArray<PrintJobId> printJobMap;
	private String printerURI;
	private PrintDocumentInfo docInfo;
	private FileInputStream inStream;
	private final String mimeType = "application/pdf";
	/**
	 * Both stay 0 when the job has no page ranges, and endPage also becomes 0 when onPreExecute
	 * replaces an Integer.MAX_VALUE end.
	 */
	private int startPage = 0;
	private int endPage = 0;
	private String media = null;

	private boolean color = false;
	private int copies = 0;
	/**
	 * 1 matches PrintAttributes.DUPLEX_MODE_NONE; onPreExecute overwrites it with the job's duplex
	 * mode.
	 */
	private int duplex = 1;

	/**
	 * Server-side id returned by submitJob; it stays -1 when nothing was sent, and onPostExecute
	 * then fails the job even on a success code.
	 */
	private int jobId = -1;
	/**
	 * Starts as the document's reported data size and is replaced by the bytes actually
	 * transferred once the job is sent.
	 */
	private long jobSize = -1;
	private String jobLabel = null;

	/**
	 * True after an invalid-credentials result; it is passed to the credential prompt and cleared
	 * again by a successful submission.
	 */
	private boolean prevCredFailed = false;

    private String proxyAddress = null;

    ProxyManager proxyManager = new ProxyManager();

	public IPrintNativePrintJobSubmissionTask(Context context, PrintJob job,
			LongSparseArray<PrintJobId> printJobMap, PrinterItem printerItem) {
		this.context = context;
		this.job = job;
		this.printerItem = printerItem;
		this.printJobMap = printJobMap;
	}

	public PrintJob getJob() {
		return job;
	}

	public boolean isPrevCredFailed() {
		return prevCredFailed;
	}

	public void setPrevCredFailed(boolean prevCredFailed) {
		this.prevCredFailed = prevCredFailed;
	}

	@Override
	protected void onPreExecute() {

		PrintDocument doc = job.getDocument();
		PrintJobInfo jobInfo = job.getInfo();
		docInfo = doc.getInfo();

		IPrintLogger.debug(
				LOG_TAG,
				"New job received: " + job.getId() + ", label: "
						+ job.getInfo().getLabel() + " size: "
						+ docInfo.getDataSize());

		printerURI = Utils.generateIPPURI(printerItem.getIppServer(),
				printerItem.getIppPrinter());

		IPrintLogger.debug(LOG_TAG, "printerURI: " + printerURI);

		// Marks the Android job as started before its settings are read and the work is handed to
		// the background thread.
		job.start();
		PageRange pageRanges[] = jobInfo.getPages();
		if (pageRanges != null) {
			// Only the first range is read; PageRange.ALL_PAGES (0 to Integer.MAX_VALUE) ends up
			// as start 0, end 0.
			startPage = pageRanges[0].getStart();
			endPage = pageRanges[0].getEnd();
			if (endPage == Integer.MAX_VALUE) {
				IPrintLogger
						.debug(LOG_TAG,
								"End page is max integer, resetting to zero.");
				endPage = 0;
			}
		}
		IPrintLogger.debug(LOG_TAG, "Start page: " + startPage
				+ ", End Page: " + endPage);

		IPrintLogger.debug(LOG_TAG, "Copies: " + jobInfo.getCopies());

		PrintAttributes printAttr = jobInfo.getAttributes();
		// Any mode other than COLOR_MODE_COLOR, such as monochrome, leaves color false.
		if (printAttr.getColorMode() == PrintAttributes.COLOR_MODE_COLOR) {
			color = true;
		}

		duplex = jobInfo.getAttributes().getDuplexMode();
		// The lookup uses the portrait form, so landscape Letter finds the same key as portrait
		// Letter; a size with no entry falls back to the ISO_A4 value.
		media = NativePrintUtils.getMediaSizeMap()
				.get(jobInfo.getAttributes().getMediaSize().asPortrait());

		if (media ==null)
			media=NativePrintUtils.getMediaSizeMap().get(PrintAttributes.MediaSize.ISO_A4);

		copies = jobInfo.getCopies();
		// Closing this stream also closes the document's file descriptor.
		inStream = new ParcelFileDescriptor.AutoCloseInputStream(doc.getData());
		jobLabel = jobInfo.getLabel();
		jobSize = docInfo.getDataSize();
	}

	@Override
	protected void onPostExecute(@IPrintNativeJobSubmissionResultCode Integer result) {
		// result unboxes for the comparison; a success code with jobId still -1 means the printer
		// was not accepting jobs and drops to the final failure branch.
		if (result == IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_SUCCESS && jobId != -1) {

			com.novell.iprint.android.model.job.PrintJob iPrintJob = new com.novell.iprint.android.model.job.PrintJob();
			iPrintJob.setJobIdInServer(jobId);
			iPrintJob.setPrinterId(printerItem.getPrinterId());
			iPrintJob.setAndroidNativePrintJob(true);
			iPrintJob.setJobMimeType(mimeType);
			long currentTime = new Date().getTime();
			iPrintJob.setJobSubmittedTime(currentTime);
			iPrintJob.setPrintFileSize(jobSize);
			iPrintJob.setJobName(jobLabel);

			// IPP job state "processing"
			iPrintJob.setJobState(IPPJobState.PROCESSING);

			// The returned row id becomes the job's tag and the key in printJobMap, linking the
			// stored entry to the Android job.
			long printJobDbId = DatabaseHelper.insertOrUpdatePrintJobItem(context,
					iPrintJob);
			job.setTag(Long.toString(printJobDbId));
			printJobMap.put(printJobDbId, job.getId());

			// Starts status syncing so the new PROCESSING entry gets updated from the server.
			IPrintService.syncJobStatus(context);

			prevCredFailed = false;
		} else if (result == IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_INVALID_CREDENTIALS) {
			// The prompt receives the flag from before this attempt; setting it afterwards lets a
			// second invalid-credentials result be shown as a repeated failure.
			NativePrintUtils.promptCredentialDialog(context, job,
					IPrintNativePrintCredRequiredActionFlag.FLAG_CRED_FOR_PRINTING, prevCredFailed);
			prevCredFailed = true;
		} else if (result == IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_UNAUTHORIZED) {
			job.fail(context.getResources().getString(
					R.string.unauthorized_user));
		} else {
			job.fail(context.getResources().getString(
					R.string.job_submission_failed));
		}
	}

	@Override
	protected @IPrintNativeJobSubmissionResultCode Integer doInBackground(PrinterItem... params) {

		// Stays SUCCESS when the printer is not accepting jobs, since only the catch blocks change
		// it.
		@IPrintNativeJobSubmissionResultCode int submissionResult = IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_SUCCESS;

		try {
			// retrieve stored credentials
			IPrintAccount account = IPrintAccount.getCredentials(context,
					printerItem.getServerId());

			IPPUri printerStateUri = new IPPUri(printerURI,
					printerItem.IsSecure());

            proxyAddress = proxyManager.getEnabledProxyAddress(context);

			// This throws the same code the catch maps to INVALID_CREDENTIALS, so no stored account,
			// or an empty stored password for a secure printer, leads to the credential prompt
			// without any network call.
			if (account == null || (printerItem.IsSecure() && TextUtils.isEmpty(account.getPassword()))) {
				throw new IPPException("IPP empty credentials", IPPError.IPP_ERR_CLIENT_INVALID_CREDENTIALS);
			}

			// The stored password is decrypted here and again for the job; a non-secure printer
			// can be reached with an empty stored password.
			IPPPrinter printer = new IPPPrinter(printerStateUri, account.getUser(), IPrintAccount.getDecryptedPassword(context, account.getPassword()), proxyAddress);

			// The status request must come first, since isPrinterAcceptingJobs reads what it
			// fetched.
			printer.GetPrinterStatus();

            if (printer.isPrinterAcceptingJobs()) {

                IPPJob ippJob = new IPPJob(printerStateUri, account.getUser(), IPrintAccount.getDecryptedPassword(context, account.getPassword()),
                        null, docInfo.getDataSize(), proxyAddress);

                IPrintLogger.debug(LOG_TAG,
                        "Available bytes: " + inStream.available());
                // The stream is sent from its current position; copies, duplex, pages, media and
                // color all come from onPreExecute.
                jobId = ippJob.submitJob(inStream, jobLabel, mimeType, copies,
                        duplex, null, startPage, endPage, media, color);
                jobSize = ippJob.getJobBytesTransferred();
                IPrintLogger.debug(LOG_TAG, "Job submitted, jobid: " + jobId);
            } else {
                IPrintLogger.debug(LOG_TAG, "Printer not accepting jobs");
            }
        } catch (IPPException e) {
			e.printStackTrace();
			// Only the invalid-credentials and unauthorized codes get their own results, each
			// driving a different branch in onPostExecute; every other IPP error becomes the
			// generic error.
			if (e.getErrorCode() == IPPError.IPP_ERR_CLIENT_INVALID_CREDENTIALS)
				submissionResult = IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_INVALID_CREDENTIALS;
			else if (e.getErrorCode() == IPPError.IPP_ERR_CLIENT_UNAUTHORIZED)
				submissionResult = IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_UNAUTHORIZED;
			else
				submissionResult = IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_ERROR;
		}catch (IOException e) {
			IPrintLogger.error(LOG_TAG, "Got IOException ", e);
			submissionResult = IPrintNativeJobSubmissionResultCode.IPP_JOB_SUBMISSION_ERROR;
		} finally {
			// Sending the job closes the stream; an attempt that never sent it closes it here.
			try {
				inStream.close();
			} catch (IOException e) {
				IPrintLogger.error(LOG_TAG, "Failed to close the document stream", e);
			}
		}
		return submissionResult;
	}
}
