package com.novell.iprint.android.mdm;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;

import java.util.ArrayList;

/**
 * All interaction with the managed configuration will be implemented in the
 * class. This includes doing the callback hooks for receiving the managed
 * configuration as well as processing the configurations.
 */
public class ManagedConfigurationHandler {

    private static final String LOG_TAG = ManagedConfigurationHandler.class.getName();

    private Context context;

    public ManagedConfigurationHandler(Context context) {
        this.context = context;
    }

    /**
     * Process the users configuration received from MDM
     *
     * @param appConfig user configuration received from MDM
     */
    public void managedConfigurationChanged(final Bundle appConfig) {

        MDMConfig mdmConfig = new MDMConfig();
        // A default policy is always attached, even when the bundle has no "config-locked" key.
        SecurityPolicy securityPolicy = new SecurityPolicy();
        ArrayList<MDMConfig.ServerConfigInfo> multipleServerConfigInfo = new ArrayList<>();

        if (appConfig.containsKey("config-locked")) {
            IPrintLogger.debug(LOG_TAG, "Received config-locked in Managed Configuration...");
            final boolean isConfigLocked = appConfig.getBoolean("config-locked");
            securityPolicy = new SecurityPolicy();
            securityPolicy.setConfigLocked(isConfigLocked);
        }
        mdmConfig.setSecurityPolicy(securityPolicy);

        // Each array element is cast to Bundle, so any element of another type throws
        // ClassCastException.
        Parcelable[] data = appConfig.getParcelableArray("mdm_configuration_list");
        if (data != null && data.length > 0) {
            IPrintLogger.debug(LOG_TAG, "Received bundle array in Managed Configuration...");

            for (int i = 0; i < data.length; i++) {
                final Bundle bundle = (Bundle) data[i];

                // Only an entry with a URL is added to the list, and it sets the received flag. An
                // entry without one still gives the default user and password.
                final MDMConfig.ServerConfigInfo serverConfigInfo = new MDMConfig.ServerConfigInfo();

                serverConfigInfo.URL = bundle.getString("mdm_server");

                if (!TextUtils.isEmpty(serverConfigInfo.URL)) {
                    IPrintLogger.debug(LOG_TAG, "Received server  in Managed Configuration :" + serverConfigInfo.URL);
                    mdmConfig.setServerReceivedFromMDM(true);
                }

                // we need to always relay the default user and password for all servers
                String defUser = bundle.getString("mdm_username");
                if (!TextUtils.isEmpty(defUser)) {
                    IPrintLogger.debug(LOG_TAG, "Received Default user in Managed Configuration...");
                    // The single default user is overwritten by each entry, so the last non-empty
                    // username wins. The same applies to the password below.
                    mdmConfig.setDefaultuser(defUser);
                    mdmConfig.setDefaultUserReceivedFromMDM(true);
                    serverConfigInfo.USER = defUser;
                    serverConfigInfo.isUserConfiguredViaMDM = true;
                }

                String defPassword = bundle.getString("mdm_password");
                if (!TextUtils.isEmpty(defPassword)) {
                    IPrintLogger.debug(LOG_TAG, "Received Default password in Managed Configuration...");
                    // Stored encrypted in MDMConfig, but the per-server copy keeps the plain value
                    // for comparison in the receiver.
                    mdmConfig.setDefaultpassword(defPassword);
                    serverConfigInfo.PASSWORD = defPassword;
                    serverConfigInfo.isPasswordConfiguredViaMDM = true;
                }
                if (!TextUtils.isEmpty(serverConfigInfo.URL)) {
                    multipleServerConfigInfo.add(serverConfigInfo);
                }

            }
        } else {
            mdmConfig.setServerReceivedFromMDM(false);
            Log.d(LOG_TAG, "applyConfig - configuration empty/invalid ");
            IPrintLogger.debug(LOG_TAG,
                    "applyConfig - configuration empty for server URL");
        }
        // Put server specific information into configuration
        if (!multipleServerConfigInfo.isEmpty()) {
            mdmConfig.setMultipleServers(multipleServerConfigInfo);
        }
        IPrintContext.getInstance().setMdmConfig(mdmConfig);
        Utils.sendMDMBroadcast(context);
    }

}
