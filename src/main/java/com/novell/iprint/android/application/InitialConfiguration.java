package com.novell.iprint.android.application;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;

/**
 * Called from Application.onCreate before the MDM request and before credentials are loaded.
 */
class InitialConfiguration {

    private final static String LOG_TAG = InitialConfiguration.class.getName();

    /*
    Method to verify users app runs for the first time post app upgrade.
    */
    static void Verify(Context aContext){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(aContext);
        //Verify users app runs for the 1st time
        boolean isFirstRun = sharedPref.getBoolean("prefs_initial_run_config_v110", true);
        boolean hasConfiguredAppOnInitialLaunch = sharedPref.getBoolean("initial_launch_configure", false);

        IPrintLogger.debug(LOG_TAG, "Is app running for first time - " + isFirstRun);

        if(isFirstRun){
            //copy data from preferences
            runConfig_v1_1_0(aContext);
        }

        //Verify users app configuration on initial launch
        if(!hasConfiguredAppOnInitialLaunch){
            //Get server counts from DB
            long serverCount = PrintServer.getServerCount(aContext);
            // Set only once at least one server exists. Until then the check repeats on every
            // launch.
            if(serverCount > 0){
                //Set the config on initial launch to true
                sharedPref.edit().putBoolean("initial_launch_configure",true).apply();
            }
        }
    }

    /*
    Method which copies the existing preference info to iPrintDB of server, account and printer info.
    This is done to keep users configuration intact, post app version upgrade.
     */
    private static void runConfig_v1_1_0(Context aContext){
        IPrintLogger.debug(LOG_TAG, "Running initial config");

        //Move the preferences
        SharedPreferences serverPreferences = aContext.getSharedPreferences("server_prefs", Context.MODE_PRIVATE);
        // Old layout: the server address is in "server_prefs", while the user name and password
        // are in the default preferences.
        String storedServerName = serverPreferences.getString("server_dns_ip", null);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(aContext);
        String storedUserName = sharedPref.getString("username", null);
        // A missing password is migrated as an empty string.
        String storedPwd = sharedPref.getString("password", "");
        // Both a server and a user are required; otherwise nothing is moved.
        if(storedServerName != null && storedUserName != null) {
            IPrintLogger.debug(LOG_TAG,"Moving previous app settingServer - "+storedServerName+",userName - "+storedUserName+"to Database");
            //Get server IP and add it to database
            PrintServer printServer = new PrintServer();
            printServer.setServer(storedServerName);
            printServer.setServerEnabled(true);
            int serverId = DatabaseHelper.insertOrUpdateIPrintServers(aContext, printServer);
            IPrintLogger.debug(LOG_TAG, "Inserting server info to db. Resultcode = " + serverId);

            // A server id of 0 leaves the launch flag unset. The account is still inserted with
            // that id.
            if(serverId != 0){
                //set the config on initial launch to true
                sharedPref.edit().putBoolean("initial_launch_configure",true).apply();
            }

            IPrintAccount account = new IPrintAccount();
            account.setUser(storedUserName);
            account.setPassword(storedPwd);
            account.setServerid(serverId);

            long insertResult = DatabaseHelper.insertOrUpdateUsers(aContext, account);
            IPrintLogger.debug(LOG_TAG, "Inserting account info to db. Resultcode = " + insertResult);

            //Update printers in iPrintDB with the old server id
            IPrintLogger.debug(LOG_TAG , "Updating printers with server ID, displayname and accountID");
            ContentValues printerValues = new ContentValues();
            // With no selection every printer row is assigned to the migrated server, and its
            // display name and account id are blanked.
            printerValues.put("printserver", serverId);
            printerValues.put("displayname", "");
            printerValues.put("account_id", "");

            aContext.getContentResolver().update(PrinterItemProvider.PRINTERS_URI, printerValues, null, null);

            //Remove existing settings
            IPrintLogger.debug(LOG_TAG, "Removing existing app (v1.0) preference values");
            // Old keys are removed after copying, so they are never migrated twice.
            serverPreferences.edit().remove("server_dns_ip").apply();
            sharedPref.edit().remove("username").remove("password").
                    remove("passPersisted").remove("signed_out").apply();
        }

        //Set the first run flag to false
        sharedPref.edit().putBoolean("prefs_initial_run_config_v110", false).apply();
    }
}
