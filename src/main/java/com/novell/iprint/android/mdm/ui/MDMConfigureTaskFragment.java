package com.novell.iprint.android.mdm.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.callback.AsyncCallback;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.db.UsersProvider;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.callback.handler.CallbackHandlerFragment;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.CredentialDialogFragment;

import java.util.ArrayList;

/**
 * Headless task fragment that applies the MDM-pushed servers and credentials to the local DB, then
 * refreshes printers one server at a time and finishes the activity when done.
 */
public class MDMConfigureTaskFragment extends CallbackHandlerFragment implements AlertDialogFragment.AlertDialogListener,
		CredentialDialogFragment.CredentialDialogListener {

	private static final String LOG_TAG = MDMConfigureTaskFragment.class.getName();
	private static final String FRAGMENT_TAG_MDM_CONFIGURE = "fragment.tag.mdmconfigure";
	private static final String KEY_CERTIFICATE_EXCEPTION = "cert_exception";
	private static final int CERTIFICATE_ACCEPTANCE_REQ_CODE = 1000;
	private static final int AUTHENTICATION_REQ_CODE = 2000;
	private static final int HTTP_UNAUTHORIZED = 401;
	private static final int HTTP_INTERNAL_SERVER_ERROR = 500;
	private int currentServerIndex = 0;
	private int totalServersCount;
	private MDMConfig mdmConfig;
	private boolean savePassword = true;
	private IPrintAccount iPrintAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// With no MDM config nothing is applied and the activity is not finished here.
		mdmConfig = IPrintContext.getInstance().getMDMConfig();

		if (mdmConfig != null) {

			// Runs first so new servers get their local DB ids before syncPrinters looks up
			// credentials by id.
			triggerMDMConfiguration();

			totalServersCount = mdmConfig.getMultipleServersCount();

			if (mdmConfig.isServerReceivedFromMDM()) {

				// Update the printers on all the servers in MDM
				syncPrinters();
			}
			else {
				// Nothing to sync: the default account is applied, so this is done
				getActivity().finish();
			}
		}
	}

	private void triggerMDMConfiguration() {

		Context context = getActivity();

		if (context == null) {
			return;
		}

		// Update the server and user info into DB.
		ArrayList<MDMConfig.ServerConfigInfo> multipleServerList = mdmConfig.getMultipleServers();

		// Remove the MDM pushed servers from local DB which are not part of this list.
		DatabaseHelper.removeMDMServersIfNotInList(context, multipleServerList);

		// The MDM-server cleanup above runs even when no server list was pushed.
		if (mdmConfig.isServerReceivedFromMDM()) {

			// Server configuration received.

			if (multipleServerList != null && !multipleServerList.isEmpty()) {

				if (mdmConfig.getSecurityPolicy().isConfigLocked()) {

					// If config is locked, remove the servers from local DB which are not in this MDM
					// pushed list.
					DatabaseHelper.removeServersIfNotInList(context, multipleServerList);
				}

				int index = 0;
				for (MDMConfig.ServerConfigInfo serverConfigInfo : multipleServerList) {

					if (serverConfigInfo.isNewServer) {

						// Got a new server via MDM

						PrintServer printServer = new PrintServer();
						printServer.setServer(serverConfigInfo.URL);

						// Set that the server was pushed via MDM
						printServer.setMdmConfiguredServer(true);

						// A result of -1 leaves serverInfo.serverId unchanged, so the printer sync
						// for this entry finds no in-memory credentials by id.
						long id = DatabaseHelper.insertOrUpdateIPrintServers(context, printServer);

						if (serverConfigInfo.isUserConfiguredViaMDM) {

							// Add the user and password info
							IPrintAccount iPrintAccount = new IPrintAccount();
							iPrintAccount.setServerid((int) id);
							iPrintAccount.setUser(serverConfigInfo.USER);

							if (serverConfigInfo.isPasswordConfiguredViaMDM) {

								// Encrypt and store the password in cache and DB
								String password = IPrintAccount.encryptPassword(context, serverConfigInfo.PASSWORD);
								iPrintAccount.setPassword(password);
							}

							// Store in memory
							IPrintAccount.setCredentialsInMemory(iPrintAccount);

							// persist in db
							DatabaseHelper.insertOrUpdateUsers(context, iPrintAccount);
						}

						if (id > -1) {
							// Update the ID with local DB ID
							serverConfigInfo.serverId = (int) id;
							multipleServerList.set(index, serverConfigInfo);
						}
					}
					else if (serverConfigInfo.serverId > -1) {

						// Existing local DB server; may have got user and/or password info via MDM.

						IPrintAccount iPrintAccount = IPrintAccount.getCredentialsFromMemory(serverConfigInfo.serverId);

						// Keeps any password already cached when MDM pushes only a user name.
						if (iPrintAccount == null) {

							// Insert the new user into in-memory
							iPrintAccount = new IPrintAccount();
							iPrintAccount.setServerid(serverConfigInfo.serverId);
						}

						if (serverConfigInfo.isUserConfiguredViaMDM) {

							iPrintAccount.setUser(serverConfigInfo.USER);

							if (serverConfigInfo.isPasswordConfiguredViaMDM) {

								// Encrypt and store the password in cache and DB
								String password = IPrintAccount.encryptPassword(context, serverConfigInfo.PASSWORD);
								iPrintAccount.setPassword(password);
							}

							// Store in memory
							IPrintAccount.setCredentialsInMemory(iPrintAccount);

							// persist in db
							DatabaseHelper.insertOrUpdateUsers(context, iPrintAccount);
						}
					}

					++index;
				}
			}

		}
		else if (mdmConfig.isDefaultUserReceivedFromMDM() && !TextUtils.isEmpty(mdmConfig.getDefaultuser())) {

			// Applies one default user to every stored account, not per server.
			String userName = mdmConfig.getDefaultuser();
			String password = null;

			if (mdmConfig.isDefaultPasswordReceivedFromMDM() && !TextUtils.isEmpty(mdmConfig.getDefaultpassword())) {

				// Encrypt the password
				password = IPrintAccount.encryptPassword(context, mdmConfig.getDefaultpassword());
			}

			try {

				ContentValues values = new ContentValues();
				values.put("user", userName);
				// Stays null when no default password was pushed, so stored passwords are cleared.
				values.put("password", password);

				// A null selection updates every row of the users table.
				int updatedRows = context.getContentResolver().update(UsersProvider.USERS_URI, values, null, null);

				IPrintLogger.debug(LOG_TAG, "Updated " + updatedRows + " rows for all the USERS");

				// update all the in-memory Credentials with new user info.
				IPrintAccount.resetInMemoryCredentials();
				// Reload so the in-memory cache matches the rewritten DB rows.
				IPrintAccount.loadAllCredentialsInMemory(context);
			}
			catch (Exception e) {
				IPrintLogger.error(LOG_TAG, "triggerMDMConfiguration - Caught Exception ", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Servers are processed sequentially: each completion path advances currentServerIndex and
	 * calls back here, so only one request is in flight. With a count of zero the activity
	 * finishes immediately.
	 */
	private void syncPrinters() {

		if (currentServerIndex < totalServersCount) {

			String server = null;
			// Stays 0 when there is no MDM config, so the credential lookup below uses id 0.
			int serverId = 0;

			if (mdmConfig != null) {

				server = mdmConfig.getMultipleServers(currentServerIndex).URL;
				serverId = mdmConfig.getMultipleServers(currentServerIndex).serverId;
			}

			getPrintersFromServer(server, IPrintAccount.getCredentialsFromMemory(serverId));
		}
		else {

			// Done with all servers. End this fragment
			IPrintLogger.debug(LOG_TAG, "Done with MDM configuration.Closing fragment");
			getActivity().finish();
		}
	}

	/**
	 * Uses the given credentials, otherwise those saved for this server's DB entry; if neither
	 * exists, the field keeps its earlier value (for a retry of the same server).
	 */
	private void getPrintersFromServer(String server, IPrintAccount iPrintAccount) {

		IPrintLogger.debug(LOG_TAG, "Updating printers from server " + server);

		if (iPrintAccount != null) {
			this.iPrintAccount = iPrintAccount;
		}
		else {
			PrintServer serverInfo = PrintServer.getServerInfo(getContext(), server);

			if (serverInfo != null) {
				this.iPrintAccount = Utils.getCredentials(getContext(), serverInfo.getServerId());
			}
		}

		IPrintService.updatePrinterItemsCache(getContext(), server, this.iPrintAccount,
			new ConfigureFinishedCallback(this, server));
	}

	private void onConfigureSucceeded(String server) {

		IPrintLogger.debug(LOG_TAG, "onConfiguredSucceeded - Configured the server successfully");

		// A server id of -1 marks credentials that are not yet tied to a DB server, such as those
		// typed into the dialog; they are bound to the server's id only after a successful sync.
		if (iPrintAccount != null && iPrintAccount.getServerid() == -1) {

			PrintServer serverInfo = PrintServer.getServerInfo(getContext(), server);

			if (serverInfo != null && serverInfo.getServerId() > -1) {

				iPrintAccount.setServerid(Long.valueOf(serverInfo.getServerId()).intValue());

				// set in Memory
				IPrintAccount.setCredentialsInMemory(iPrintAccount);

				// Unless the config is locked, a "don't save" choice clears the password before
				// the DB write, so neither the cache nor the DB row keeps it.
				if (!savePassword) {

					IPrintLogger.debug(LOG_TAG,
						"onConfiguredSucceeded - Skipping password save for user - " + iPrintAccount.getUser());

					if (mdmConfig != null) {

						// check for config locked
						if (!mdmConfig.getSecurityPolicy().isConfigLocked()) {

							// reset the password in memory
							iPrintAccount.setPassword(null);
						}
					}
					else {

						// reset the password in memory
						iPrintAccount.setPassword(null);
					}
				}

				IPrintLogger.debug(LOG_TAG, "onConfiguredSucceeded - Adding account user - " + iPrintAccount.getUser()
					+ " to DB");

				// add to db
				DatabaseHelper.insertOrUpdateUsers(getContext(), iPrintAccount);
			}

			getBaseFragmentActivity().resetCredentialDialogFragment();
		}

		// The next server looks up its own account
		iPrintAccount = null;

		// now, move onto next server
		++currentServerIndex;
		syncPrinters();
	}

	private IPrintBaseFragmentActivity getBaseFragmentActivity() {

		return (IPrintBaseFragmentActivity) getActivity();
	}

	public void onConfigureFailed(int statusCode, Throwable error, String server) {

		// The index is not advanced on certificate or auth prompts; the dialog callbacks either
		// retry the same server or skip it.
		if (error != null && error.getCause() != null && error.getCause() instanceof IPrintCertificateException) {
			getBaseFragmentActivity().showInvalidCertDialog(FRAGMENT_TAG_MDM_CONFIGURE,
				(IPrintCertificateException) error.getCause(), server);
		}
		else if (statusCode == HTTP_UNAUTHORIZED
			|| (iPrintAccount == null && statusCode == HTTP_INTERNAL_SERVER_ERROR)) {

			IPrintLogger.debug(LOG_TAG, "showConfigureError - Unauthorized");

			// Unauthorized - we may have to prompt the user for a password
			Utils.displayCredentialsDialog(getBaseFragmentActivity(), FRAGMENT_TAG_MDM_CONFIGURE, server,
				iPrintAccount);
		}
		else {
			// Any other failure skips this server.
			iPrintAccount = null;

			// now, move onto next server
			++currentServerIndex;
			syncPrinters();
		}

	}

	@Override
	public void onPositiveClick(AlertDialogFragment dialog, int requestCode) {

		if (requestCode == CERTIFICATE_ACCEPTANCE_REQ_CODE) {

			// Get the server url from the current index of the MDM config
			String server = mdmConfig.getMultipleServers(currentServerIndex).URL;
			IPrintCertificateException iPrintCertificateException = (IPrintCertificateException) dialog.getArguments()
				.getSerializable(KEY_CERTIFICATE_EXCEPTION);

			IPrintLogger.debug(LOG_TAG, "onPositiveClick - Certificate accepted for server " + server);

			// Store the certificate in DB
			Utils.saveCertificate(getActivity(), iPrintCertificateException, server);

			// retry the current server after accepting the certificate
			syncPrinters();
		}
	}

	@Override
	public void onNegativeClick(AlertDialogFragment dialog, int requestCode) {

		IPrintLogger.debug(LOG_TAG, "onNegativeClick called");

		if (requestCode == CERTIFICATE_ACCEPTANCE_REQ_CODE) {

			if (mdmConfig != null) {

				// Certificate not accepted. Disable the server.
				DatabaseHelper.disableServer(getContext(), mdmConfig.getMultipleServers(currentServerIndex).serverId);
			}

			++currentServerIndex;

			IPrintLogger.debug(LOG_TAG, "onNegativeClick - Canceled the certificate acceptance");

			syncPrinters();
		}
	}

	@Override
	public void onPositiveClickListener(CredentialDialogFragment dialog, int requestCode) {

		if (dialog != null) {

			IPrintLogger.debug(LOG_TAG, "onPositiveClickListener called");

			if (requestCode == AUTHENTICATION_REQ_CODE) {

				// Fresh account with no server id; onConfigureSucceeded binds it to the server
				// after a successful retry.
				iPrintAccount = new IPrintAccount();
				iPrintAccount.setUser(dialog.getUserName());

				String password = IPrintAccount.encryptPassword(getContext(), dialog.getPassword());

				iPrintAccount.setPassword(password);

				this.savePassword = dialog.isSavePassword();

				dialog.dismiss();

				// Retries the current server with the entered credentials.
				getPrintersFromServer(mdmConfig.getMultipleServers(currentServerIndex).URL, iPrintAccount);
			}
		}
	}

	@Override
	public void onNegativeClickListener(CredentialDialogFragment dialog, int requestCode) {

		dialog.dismiss();

		IPrintLogger.debug(LOG_TAG, "onNegativeClickListener called");
		if (requestCode == AUTHENTICATION_REQ_CODE) {

			getBaseFragmentActivity().resetCredentialDialogFragment();

			iPrintAccount = null;
			++currentServerIndex;

			syncPrinters();
		}
	}

	/**
	 * Static and keyed by server URL; it finds the fragment by tag at delivery time instead of
	 * holding a reference, so results reach the current instance and are dropped once the activity
	 * is gone or finishing.
	 */
	private static class ConfigureFinishedCallback extends AsyncCallback<Integer> {

		private String server;

		ConfigureFinishedCallback(CallbackHandlerFragment callbackHandlerFragment, String server) {
			super(callbackHandlerFragment);
			this.server = server;
		}

		@Override
		public void onSuccess(Integer statusCode) {

			MDMActivity mdmActivity = (MDMActivity) getCallbackHandlerFragment().getActivity();

			if (mdmActivity != null && !mdmActivity.isFinishing()) {
				MDMConfigureTaskFragment mdmConfigureTaskFragment = (MDMConfigureTaskFragment) mdmActivity
					.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MDM_CONFIGURE);

				if (mdmConfigureTaskFragment != null) {

					mdmConfigureTaskFragment.onConfigureSucceeded(server);
				}
			}
		}

		@Override
		public void onProgress(Long value) {
			// No progress to update
		}

		@Override
		public void onError(int statusCode, Throwable error) {

			MDMActivity mdmActivity = (MDMActivity) getCallbackHandlerFragment().getActivity();

			if (mdmActivity != null && !mdmActivity.isFinishing()) {
				MDMConfigureTaskFragment mdmConfigureTaskFragment = (MDMConfigureTaskFragment) mdmActivity
					.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MDM_CONFIGURE);

				if (mdmConfigureTaskFragment != null) {

					mdmConfigureTaskFragment.onConfigureFailed(statusCode, error, server);
				}
			}
		}
	}
}
