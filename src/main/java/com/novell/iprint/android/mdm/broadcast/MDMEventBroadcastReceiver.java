/*
 * Reacts to local MDM broadcasts for one activity: a new-configuration event starts a background
 * check of the current MDM configuration against stored servers and credentials, and auth,
 * certificate and wipe events open the MDM screen. The check runs in BroadcastTaskRunner's
 * doInBackground, onPostExecute receives its result on the main thread, and a positive result
 * posts message 0 to invokeConfigApplyHandler, which starts the home activity with the apply flag.
 * The activity is held weakly, so each step checks that it still exists. The check also updates
 * the server entries of the shared MDMConfig in place.
 */
package com.novell.iprint.android.mdm.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.eula.EULAManager;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.HostResolverUtility;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.mdm.event.IPrintMDMEvent;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MDMEventBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = MDMEventBroadcastReceiver.class.getName();
    /**
     * Weak so that a registered receiver does not keep a finished activity alive; get() can return
     * null at any point.
     */
    private final WeakReference<Activity> refActivity;

    /**
     * Handler to initiate any activity
     */
    private final Handler invokeConfigApplyHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 is sent only from onPostExecute, and only when a change was detected; it is
            // dropped once the activity is gone.
            if (msg.what == 0 && refActivity.get() != null) {
                Intent intent = new Intent(refActivity.get(), IPrintHomeActivity.class);
                intent.putExtra(Constants.EXTRA_APPLY_MDM_CONFIG, Boolean.TRUE);
                // While the EULA is pending, the home activity is told so through extra.EULA and
                // no flags are set, so the current stack is left as it is.
                if (!EULAManager.isEULAAccepted(refActivity.get())) {
                    intent.putExtra("extra.EULA", true);
                } else {
                    // Clear top to remove any other activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                refActivity.get().startActivityForResult(intent, Constants.ON_CONFIGURE_REQUEST_CODE);
            }
            // Returns true for every message, so no further handling follows, even for what values
            // other than 0.
            return true;
        }
    });

    public MDMEventBroadcastReceiver(Activity activity) {
        refActivity = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(LOG_TAG, "Processing MDM Configuration in event listener");
        final String action = intent.getAction();

        if (action != null) {
            switch (action) {
                case IPrintMDMEvent.NEW_CONFIG_APPLIED:
                    // The check is skipped once the activity is gone, and the receive-broadcast
                    // flag on IPrintContext is lowered only when a check was started.
                    if (refActivity.get() != null) {
                        new BroadcastTaskRunner().execute(context);
                        Log.d(LOG_TAG, "Applying MDM config...");
                        IPrintLogger.debug(LOG_TAG, "Applying MDM config...");
                        IPrintContext.getInstance().setReceiveBroadcastMessage(false);
                    }
                    break;
                case IPrintMDMEvent.AUTH_FAILED:

                    IPrintLogger.debug(LOG_TAG, "onReceive() - Authentication failed");
                    Utils.launchMDMActivity(refActivity.get());
                    break;

                case IPrintMDMEvent.CERT_EXCEPTION:
                    IPrintLogger.debug(LOG_TAG, "onReceive() - Certificate Exception(Invalid or Untrusted)");
                    // Runs only for a FragmentActivity, while the auth case above runs for any
                    // activity; instanceof is false for null, so this case and the wipe case do
                    // nothing once the activity is gone.
                    if (refActivity.get() instanceof FragmentActivity) {
                        Utils.launchMDMActivity(refActivity.get());
                    }
                    break;
                case IPrintMDMEvent.DEVICE_WIPED:
                    if (refActivity.get() instanceof FragmentActivity) {
                        Utils.launchMDMActivity(refActivity.get());
                    }
                    break;
            }
        }
    }

    private class BroadcastTaskRunner extends AsyncTask<Context, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private boolean mdmConfigChanged;

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread; the message goes through the handler instead of starting
            // the activity here, and the handler drops it if the activity has gone.
            if (mdmConfigChanged) {
                invokeConfigApplyHandler.sendEmptyMessage(0);
            }
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            mdmConfigChanged = isMDMConfigChanged(contexts[0]);
            return null;
        }

        /**
         * Returns true when the MDM configuration differs from what is stored; a null
         * configuration counts as no change. Trace: two servers, the first resolving to a stored
         * server whose user and decrypted password match, the second not resolving, give true,
         * with the first entry's isNewServer false and serverId set, and the second's isNewServer
         * true and serverId -1.
         */
        private boolean isMDMConfigChanged(Context context) {
            boolean result = false;
            MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();

            if (mdmConfig == null) {
                Log.d(LOG_TAG, "Empty config received");
            } else {

                HostResolverUtility hostResolverUtility;
                ArrayList<MDMConfig.ServerConfigInfo> mdmServers = mdmConfig.getMultipleServers();

                if (mdmConfig.isServerReceivedFromMDM()) {
                    Log.i(LOG_TAG, "Server received from MDM");

                    if (mdmServers != null && !mdmServers.isEmpty()) {
                        int index = 0;
                        // Keeps looping after a change is found, so every entry gets its URL,
                        // serverId and isNewServer updated, not only those before the first
                        // difference.
                        for (MDMConfig.ServerConfigInfo mdmServer : mdmServers) {
                            hostResolverUtility = new HostResolverUtility();
                            // 101: host already known
                            if (hostResolverUtility.checkHost(context, mdmServer.URL) == HostResolverUtility.HostResolverStatusEnum.HOST_FOUND) {
                                Log.i(LOG_TAG, "Server host found ");
                                // Replaces the MDM URL and id with the stored server's values;
                                // these edits change the objects inside the shared MDMConfig.
                                mdmServer.URL = hostResolverUtility.getMatchedServer();
                                mdmServer.serverId = hostResolverUtility.getMatchedServerId();

                                // Credentials are compared only when this entry had its own user,
                                // and a missing stored account then counts as a change. Users
                                // compare ignoring case, and passwords compare exactly against the
                                // decrypted stored password.
                                if (mdmServer.isUserConfiguredViaMDM) {
                                    IPrintAccount account = Utils.getCredentials(context, hostResolverUtility.getMatchedServerId());
                                    if (account != null) {
                                        if (mdmServer.USER != null &&
                                                !mdmServer.USER.equalsIgnoreCase(account.getUser())) {
                                            Log.i(LOG_TAG, "User differs");
                                            result = true;
                                        }
                                        if (mdmServer.isPasswordConfiguredViaMDM &&
                                                !mdmServer.PASSWORD.equals(IPrintAccount.getDecryptedPassword(context, account.getPassword()))) {
                                            Log.i(LOG_TAG, "Password differs");
                                            result = true;
                                        }
                                    } else {
                                        result = true;
                                    }
                                }
                                mdmServer.isNewServer = false;
                            } else {
                                Log.i(LOG_TAG, "New Server received from MDM");
                                mdmServer.isNewServer = true;
                                result = true;
                            }
                            // set does not change the list's structure, so it is allowed inside
                            // the for-each loop and puts the same object back at its position.
                            mdmServers.set(index, mdmServer);
                            ++index;
                        }
                    }
                } else if (mdmConfig.isDefaultUserReceivedFromMDM()) {
                    // Runs only when no server URL came from MDM: the default user, and the
                    // password if one was given, are compared with every stored print server's
                    // account, and any missing account or mismatch counts as a change.
                    Log.i(LOG_TAG, "Default user received from MDM");
                    boolean defaultPasswordConfiguredViaMDM = mdmConfig.isDefaultPasswordReceivedFromMDM();

                    PrintServer[] printServers = PrintServer.getAllServers(context);
                    if (printServers != null && printServers.length > 0) {
                        for (PrintServer printServer : printServers) {
                            IPrintAccount account = Utils.getCredentials(context, printServer.getServerId());
                            // Don't compare passwords if the default user entered from MDM does not match the existing server credentials
                            if (account == null ||
                                    !account.getUser().equalsIgnoreCase(mdmConfig.getDefaultuser()) ||
                                    (defaultPasswordConfiguredViaMDM &&
                                            !mdmConfig.getDefaultpassword().equals(IPrintAccount.getDecryptedPassword(context, account.getPassword())))) {
                                result = true;
                            }
                        }
                    }
                }

                // The two DatabaseHelper counts run only while no change has been found; the first
                // is called even when mdmServers is null, the second only for a non-empty list,
                // and a positive count from either sets the result.
                if (!result) {
                    int deletedServerCount = DatabaseHelper.getMDMServersCountIfNotInList(context, mdmServers);
                    if (deletedServerCount > 0) {
                        result = true;
                    }
                }

                if (!result && mdmServers != null && !mdmServers.isEmpty()) {
                    int removedServerCount = DatabaseHelper.getServersCountIfNotInList(context, mdmServers);
                    if (removedServerCount > 0) {
                        result = true;
                    }
                }
            }
            return result;
        }

    }
}
