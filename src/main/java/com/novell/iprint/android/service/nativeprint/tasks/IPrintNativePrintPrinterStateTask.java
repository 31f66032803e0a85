/*
 * Fetches one printer's IPP status in the background and reports it to a printer discovery
 * session. doInBackground builds a printer URI from the printer item, adds stored credentials for
 * secure printers when a password exists, and requests the status. onPostExecute turns the outcome
 * into a PrinterInfo and adds it to the session: the fetched state when a printer object remains,
 * otherwise STOPPED and not accepting jobs.
 */
package com.novell.iprint.android.service.nativeprint.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;

import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.IPPPrinter;
import com.novell.iprint.android.ipp.IPPError;
import com.novell.iprint.android.ipp.IPPUri;
import com.novell.iprint.android.ipp.enums.IPPPrinterState;
import com.novell.iprint.android.ipp.exception.IPPException;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.service.nativeprint.utils.NativePrintUtils;

import java.io.IOException;
import java.util.ArrayList;

public class IPrintNativePrintPrinterStateTask extends
		AsyncTask<PrinterItem, Void, Void> {
	private static final String LOG_TAG = IPrintNativePrintPrinterStateTask.class
			.getName();
	private final Context context;
	private final PrinterDiscoverySession session;
	private IPPPrinter printer;
	private final PrintService printService;
	private PrinterItem printerItem;
    /**
     * Read once in the constructor, on the thread that creates the task, and reused for each
     * connection.
     */
    String proxyAddress = null;

    ProxyManager proxyManager = new ProxyManager();

	public IPrintNativePrintPrinterStateTask(Context context,
			PrintService printService, PrinterDiscoverySession session) {
		this.context = context;
		this.session = session;
		this.printService = printService;
        proxyAddress = proxyManager.getEnabledProxyAddress(context);
    }

	@Override
	protected Void doInBackground(PrinterItem... params) {
		/*
		 * This setup to check if printer is available or not
		 */
		this.printerItem = params[0];
		IPPUri printerStateUri;

		try {
			IPrintLogger.debug(
					LOG_TAG,
					"URI: "
							+ Utils.generateIPPURI(printerItem.getIppServer(),
									printerItem.getIppPrinter()));

			printerStateUri = new IPPUri(Utils.generateIPPURI(
					printerItem.getIppServer(), printerItem.getIppPrinter()),
					printerItem.IsSecure());

			if (printerItem.IsSecure()) {
				// retrieve stored credentials
				IPrintAccount account = IPrintAccount.getCredentials(context,
						printerItem.getServerId());
				// A secure printer with no stored account or password is still queried without
				// credentials rather than skipped.
				if (account == null || TextUtils.isEmpty(account.getPassword())) {
					this.printer = new IPPPrinter(printerStateUri, proxyAddress);
				} else {
					this.printer = new IPPPrinter(printerStateUri,
							account.getUser(), IPrintAccount.getDecryptedPassword(context, account.getPassword()), proxyAddress);
				}
				// Clears the password held on the loaded account object once the printer has been
				// built from it.
				if (account != null) {
					account.setPassword(null);
				}
			} else {
				this.printer = new IPPPrinter(printerStateUri, proxyAddress);
			}
			// Sets the printer state and accepting flag that onPostExecute reads, unless it
			// throws.
			this.printer.GetPrinterStatus();
		} catch (IPPException e) {
			IPrintLogger.debug(LOG_TAG,
					"Failed to get printer status: " + e.getMessage());

			// A credential rejection still shows the printer was reached, so it is reported as
			// idle and accepting jobs; the submission task then prompts for credentials when a job
			// is sent.
			if (e.getErrorCode() == IPPError.IPP_ERR_CLIENT_INVALID_CREDENTIALS) {
				this.printer.setPrinterState(IPPPrinterState.IDLE);
				this.printer.setPrinterAcceptingJobs(true);
			} else {
				// Any other IPP failure clears the printer so onPostExecute reports it as stopped.
				this.printer = null;
			}

		} catch (IOException e) {
			IPrintLogger.debug(LOG_TAG,
					"Failed to get printer status: " + e.getMessage());

			this.printer = null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		PrinterInfo printerInfo;
		// A non-null printer means either a fetched status or the idle, accepting state set for a
		// credential rejection.
		if (this.printer != null) {
			printerInfo = NativePrintUtils.createPrinterInfo(context,
					this.printService, this.printerItem,
					this.printer.getPrinterState(),
					this.printer.isPrinterAcceptingJobs());
		} else {
			printerInfo = NativePrintUtils.createPrinterInfo(context,
					this.printService, this.printerItem,
					IPPPrinterState.STOPPED, false);
		}

		// add discovered printer info to session
		ArrayList<PrinterInfo> printerInfoList = new ArrayList<PrinterInfo>();
		printerInfoList.add(printerInfo);
		// The session receives a one-element list for this printer on each run of the task.
		session.addPrinters(printerInfoList);
	}
}
