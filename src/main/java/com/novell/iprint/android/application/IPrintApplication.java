package com.novell.iprint.android.application;

import android.app.Application;
import android.util.Log;

import com.novell.iprint.android.exception.IPrintExceptionHandler;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;

/**
 * IPrintApplication is the application class for the app.
 * 
 */
public class IPrintApplication extends Application {

	/**
	 * Tag used for both the Android log and IPrintLogger.
	 */
	private static final String LOG_TAG = IPrintApplication.class.getName();

	@Override
	public void onCreate() {
		// Initialize logging library
		IPrintLogger.init(getApplicationContext());
		// Setting up uncaught exception handler if logging is enabled.
		if (IPrintLogger.isLoggingEnabled()) {
			// Installed only when logging is enabled; otherwise the platform's default handler
			// stays in place.
			Thread.setDefaultUncaughtExceptionHandler(new IPrintExceptionHandler((getApplicationContext())));
		}
		//Run initial config
	    InitialConfiguration.Verify(this);

		// Trigger MdmConfig request
		Log.d(LOG_TAG, "Sending MDM request config initially...");
		IPrintLogger.debug(LOG_TAG, "Sending MDM request config initially...");
		Utils.requestMDMConfig(getApplicationContext());

		// Instantiate IPrintContext and load any SelfSignedCertificates present in SandBox to Memory
		IPrintContext.getInstance().getStoredSelfSignedCertificatesInMemory(this);
		//Load all the accounts to memory
		IPrintAccount.loadAllCredentialsInMemory(getApplicationContext());
		// Cleared before the startup sync below, so other code can tell that printers were not yet
		// synced at launch.
		IPrintContext.getInstance().setPrintersSyncedDuringAppStart(false);

		// Runs after certificates and accounts are loaded, because each server's account is looked
		// up here.
		updatePrinters();

		super.onCreate();
	}

	//Update printers
	private void updatePrinters(){

		IPrintLogger.debug(LOG_TAG, "Updating printers initially");

		//Get all servers
		PrintServer[] printServers = PrintServer.getAllServers(getApplicationContext());
		// A null server list means there is nothing to update.
		if(printServers != null){
			//Get the accounts and update the printers using printService
			for (PrintServer server: printServers ){
				IPrintAccount account = Utils.getCredentials(getApplicationContext(), server.getServerId());
				// Servers with no account, or with account info judged improper, are skipped.
				if(account != null && !Utils.isImproperAccountInfo(account))
					IPrintService.updatePrinterItemsCache(getApplicationContext(), server.getServer() , account , null);
			}
		}
	}
}
