/*
 * Turns a managed-configuration Bundle delivered in an Intent into an MDMConfig holding a
 * SecurityPolicy and up to nine server entries, and installs it as the app-wide config in
 * IPrintContext. onHandleIntent reads the "config" Bundle and the follow-up intents, calls
 * applyConfig, then starts the "configAppliedIntent" service. applyConfig first asks
 * checkForValidAppConfigUUID whether the push differs from the config already held, by comparing
 * the intent's "uuid" extra with the stored app UUID. Subclasses run their own checks before
 * delegating here.
 */
package com.novell.iprint.android.mdm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.mdm.MDMConfig.ServerConfigInfo;
import com.novell.iprint.android.mdm.SecurityPolicy;

import java.util.ArrayList;

public abstract class MDMConfigService extends IntentService {
    public static final String CONFIG_USER_KEY = "user";
    public static final String CONFIG_SERVER_KEY = "server";
    public static final String CONFIG_PASSWORD_KEY = "password";
    public static final String CONFIG_USERNAME_KEY = "username";
    public static final String CONFIG_LOCKED_KEY = "configLocked";
    public static final  String POLICY_ALLOW_SCREEN_CAPTURE = "allowScreenCapture";

	private static final String SETTING_FALSE = "0";
    private static final String LOG_TAG = MDMConfigService.class.getName();
    /**
     * Highest server index read, so only "server1" through "server9" can become entries.
     */
    private static final int MAX_SERVER_CONFIG_LIMIT = 9;
	
	public MDMConfigService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing "config" extra means the configuration was withdrawn: the else branch clears
		// the context config instead of reporting an error.
		Bundle config = intent.getBundleExtra("config");
		Intent onConfigAppliedIntent = intent.getParcelableExtra("configAppliedIntent");
		Intent configErrorIntent = intent.getParcelableExtra("configErrorIntent");
		if (config != null) {
		    // applyConfig returns true on every path, including when checkForValidAppConfigUUID
		    // rejects the push, so the applied intent is started even when nothing changed.
		    if (applyConfig(this, config, onConfigAppliedIntent)) {
		        if (onConfigAppliedIntent != null) {
		            startService(onConfigAppliedIntent);
		        }
		    }
		    else {
		    	if (configErrorIntent != null) {
			        configErrorIntent.putExtra("errorString", "Failed to apply config. Missing required parameters");
		    	startService(configErrorIntent);
		    }
	    }
		} else {
			// With the context config set to null, the next push is handled as a first-time config
			// by checkForValidAppConfigUUID and by the initial-launch flag step in applyConfig.
			IPrintContext.getInstance().setMdmConfig(null);
			if (onConfigAppliedIntent != null) {
		            startService(onConfigAppliedIntent);
		        } 
		}
	}

	/**
	 * Applies the {@link MDMConfig} generated from config.
	 * A MDM broadcast is sent after the new config is saved.
	 * @param context
	 * @param config
	 * @param onConfigAppliedIntent intent carrying the "uuid" of the pushed configuration
	 * @return always true
	 */
	public static boolean applyConfig(Context context, Bundle config, Intent onConfigAppliedIntent) {
		Log.d(LOG_TAG, "Received MDM Config...");
		IPrintLogger.debug(LOG_TAG, "Received MDM Config...");
		MDMConfig mdmConfig;
		mdmConfig = new MDMConfig();
		// A rejected push leaves the current IPrintContext config and the preferences untouched
		// and sends no broadcast.
		if(!checkForValidAppConfigUUID(config, onConfigAppliedIntent)){
			return true;
		}
		String configLocked = config.getString(CONFIG_LOCKED_KEY);
		String allowScreenCapture = config.getString(POLICY_ALLOW_SCREEN_CAPTURE);
		// The config is locked unless told otherwise. Null gives true, and so does any value other
		// than "false" in any case or "0". For example "False" or "0" unlocks, while "no" stays
		// locked.
		boolean confLocked = configLocked==null?true:(configLocked.equalsIgnoreCase("false") || configLocked.equalsIgnoreCase(SETTING_FALSE)?false:true);
		// Screen capture stays null when the key is absent, so the policy can tell an unset value
		// from a denied one. "FALSE" or "0" gives false, and any other string gives true.
		Boolean screenCaptureAllowed = allowScreenCapture==null?null:(allowScreenCapture.equalsIgnoreCase("false") || allowScreenCapture.equals(SETTING_FALSE)?false:true);
		SecurityPolicy policy = new SecurityPolicy();
        policy.setScreenCaptureAllowed(screenCaptureAllowed);
        policy.setConfigLocked(confLocked);
        ArrayList<ServerConfigInfo> servers = new ArrayList<MDMConfig.ServerConfigInfo>();
        mdmConfig.setSecurityPolicy(policy);
        // The pushed uuid is stored so that checkForValidAppConfigUUID can match the next delivery
        // against it.
        mdmConfig.setAppUUID(onConfigAppliedIntent != null ? onConfigAppliedIntent.getStringExtra("uuid") : null);
        // The default user comes from "username" first, then from "user". A default password is
        // read only when a default user was found.
        String mdmUser = config.getString(CONFIG_USERNAME_KEY);
        if (TextUtils.isEmpty(mdmUser)) {
                mdmUser = config.getString(CONFIG_USER_KEY);
        }
        if (!TextUtils.isEmpty(mdmUser)) {
			IPrintLogger.debug(LOG_TAG, "Received Default User in MDM Config...");
			mdmConfig.setDefaultuser(mdmUser);//TODO - check if user type needs to be stored
			mdmConfig.setDefaultUserReceivedFromMDM(true);
			String mdmPass = config.getString(CONFIG_PASSWORD_KEY);
			if (!TextUtils.isEmpty(mdmPass)) {
				IPrintLogger.debug(LOG_TAG, "Received Default Password in MDM Config...");
				mdmConfig.setDefaultpassword(mdmPass);
			}
		}
        // The first server may be given as "server" or "server1". Its URL must be non-empty and
        // pass Utils.isValidServerURL, otherwise no server is taken at all, including the
        // higher-numbered ones.
        ServerConfigInfo serverConfigInfo = new ServerConfigInfo();
        if (config.containsKey(CONFIG_SERVER_KEY)) {
        	serverConfigInfo.URL = config.getString(CONFIG_SERVER_KEY);
        }
        // "server1" takes precedence over "server" for the first server
        if(config.containsKey(CONFIG_SERVER_KEY + 1)){
        	serverConfigInfo.URL = config.getString(CONFIG_SERVER_KEY + 1);
        }
        if (!TextUtils.isEmpty(serverConfigInfo.URL)&&Utils.isValidServerURL(serverConfigInfo.URL)) {
            IPrintLogger.debug(LOG_TAG, "Received Server in MDM Config...");
            mdmConfig.setServerReceivedFromMDM(true);

            // For per-server credentials, "user1" wins over "username1", which wins over the
            // default user. The password falls back to the default password only once a user was
            // resolved. Both flags mean MDM supplied a non-empty value, whether given directly or
            // inherited from the defaults.
            serverConfigInfo.USER = config.getString(CONFIG_USER_KEY + 1);
            if (TextUtils.isEmpty(serverConfigInfo.USER)) {
                serverConfigInfo.USER = config.getString(CONFIG_USERNAME_KEY + 1);
                if (TextUtils.isEmpty(serverConfigInfo.USER)) {
                    // In case the above are not specified then we use the default user credentials
                    serverConfigInfo.USER = mdmConfig.getDefaultuser();
                }
            }
            if (!TextUtils.isEmpty(serverConfigInfo.USER)) {
                serverConfigInfo.isUserConfiguredViaMDM = true;
                serverConfigInfo.PASSWORD = config.getString(CONFIG_PASSWORD_KEY + 1);
                if (TextUtils.isEmpty(serverConfigInfo.PASSWORD)) {
                    // In case password is not specified then we use the default password
                    serverConfigInfo.PASSWORD = mdmConfig.getDefaultpassword();
                }
                if (!TextUtils.isEmpty(serverConfigInfo.PASSWORD)) {
                    serverConfigInfo.isPasswordConfiguredViaMDM = true;
                }
            }
            servers.add(serverConfigInfo);
        }
        else{
    		mdmConfig.setServerReceivedFromMDM(false);
        	Log.d(LOG_TAG,"applyConfig - configuration empty/invalid for server URL = "+serverConfigInfo.URL);
        	IPrintLogger.debug(LOG_TAG,"applyConfig - configuration empty for server URL");
        }

        // Servers 2 to 9 are read only after a valid first server.
        if (mdmConfig.isServerReceivedFromMDM()) {
            for (int i = 2; i <= MAX_SERVER_CONFIG_LIMIT; i++) {
            	// The scan stops at the first missing index. With server2 and server4 set but no
            	// server3, server4 is never read.
            	if(!config.containsKey(CONFIG_SERVER_KEY + i)){
    				IPrintLogger.debug(LOG_TAG,"applyConfig - Done with server config processing. Breaking ");
            		break;
            	}
            	serverConfigInfo = new ServerConfigInfo();
            	serverConfigInfo.URL = config.getString(CONFIG_SERVER_KEY + i);
            	if (!TextUtils.isEmpty(serverConfigInfo.URL)&&Utils.isValidServerURL(serverConfigInfo.URL)) {
        			IPrintLogger.debug(LOG_TAG,"applyConfig - Found config for Server"+i+" = "+serverConfigInfo.URL);
                    mdmConfig.setServerReceivedFromMDM(true);
                } else {
                	// A URL that is present but empty or invalid is skipped without ending the
                	// scan, so server3 can still follow a bad server2.
                	continue;
                }
            	serverConfigInfo.USER = config.getString(CONFIG_USER_KEY + i);
                if (TextUtils.isEmpty(serverConfigInfo.USER)) {
                        serverConfigInfo.USER = config.getString(CONFIG_USERNAME_KEY + i);
                        if (TextUtils.isEmpty(serverConfigInfo.USER)) {
                                // In case the above are not specified then we use the default user credentials
                        	serverConfigInfo.USER = mdmConfig.getDefaultuser();
                        }
                }
                if (!TextUtils.isEmpty(serverConfigInfo.USER)) {
                        serverConfigInfo.isUserConfiguredViaMDM = true;
                        serverConfigInfo.PASSWORD = config.getString(CONFIG_PASSWORD_KEY + i);
                        if (TextUtils.isEmpty(serverConfigInfo.PASSWORD)) {
                                // In case password is not specified then we use the default password
                        	serverConfigInfo.PASSWORD = mdmConfig.getDefaultpassword();
                        }
                        if (!TextUtils.isEmpty(serverConfigInfo.PASSWORD)) {
                                serverConfigInfo.isPasswordConfiguredViaMDM = true;
                        }
                }
                
                servers.add(serverConfigInfo);
			}
        }
    	// When no valid server was found, setMultipleServers is not called.
    	if(!servers.isEmpty()){
    		mdmConfig.setMultipleServers(servers);
    	}
    	
        // First MDM config with a server: mark the initial launch configuration as done
    	if(IPrintContext.getInstance().getMDMConfig() == null && mdmConfig.isServerReceivedFromMDM()){
			// This check runs before setMdmConfig below replaces the context config. It therefore
			// fires only when no earlier config was held and this one carries a valid server.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			boolean initialConfigPerformed = p.getBoolean(Constants.INITIAL_LAUNCH_CONFIGURE, false);
			if(!initialConfigPerformed){
				p.edit().putBoolean(Constants.INITIAL_LAUNCH_CONFIGURE, true).apply();
			}
		}
    	IPrintContext.getInstance().setMdmConfig(mdmConfig);
        // The broadcast goes out after the new config is installed, so receivers that read
        // IPrintContext see it.
        Utils.sendMDMBroadcast(context);
        return true;
	}

	/**
	 * With no config held, any non-empty Bundle is accepted and an empty one is ignored. With a
	 * config held, a pushed uuid equal to the stored one, ignoring case, is rejected as a repeat.
	 */
	private static boolean checkForValidAppConfigUUID(Bundle config, Intent onConfigAppliedIntent) {
		MDMConfig localMDMConfigInstance = IPrintContext.getInstance().getMDMConfig();
		if(null==localMDMConfigInstance){
			if(!config.keySet().isEmpty()){
				Log.d(LOG_TAG,"App's mdmconfig instance is null. Configuring for first time.Fresh key/value pairs available");
				return true;
			}else{
				Log.d(LOG_TAG,"App's mdmconfig instance is null. Configuring for first time.But the Bundle key/value pairs empty. Hence leave it.");
				return false;
			}
		}else{
			String localInstanceUUID = localMDMConfigInstance.getAppUUID();
			Log.d(LOG_TAG,"Instance localInstanceUUID = "+localInstanceUUID);
			String uuidFromIntent = onConfigAppliedIntent != null ? onConfigAppliedIntent.getStringExtra("uuid") : null;
			Log.d(LOG_TAG,"uuidFromIntent = "+uuidFromIntent);
			if(uuidFromIntent != null && uuidFromIntent.equalsIgnoreCase(localInstanceUUID)){
				Log.d(LOG_TAG,"Both the local and config pushed UUIDs are same, looks like received the same configuration.Skipping it");
				return false;
			}
			// Without both uuids an empty config can't be told from a restart, so it is applied.
			if(config.keySet().isEmpty() && uuidFromIntent != null && localInstanceUUID != null){
				// For an empty Bundle only the text before the first "-" is compared. With stored
				// "A-1", a push of "A-2" matches on "A", so the empty config is applied and
				// replaces the stored one with one that has no user or servers. A push of "B-2" is
				// ignored. A uuid without "-" compares as a whole.
				String[] uuidFromIntentArray = uuidFromIntent.split("-");
				String[] localInstanceUUIDArray = localInstanceUUID.split("-");
				if(uuidFromIntentArray[0].equalsIgnoreCase(localInstanceUUIDArray[0])){
					Log.d(LOG_TAG,"Configuration seems to be cleared by admin.");
					return true;
				}else{
					Log.d(LOG_TAG,"Mobile@Work issue of alternate restart of app.");
					return false;
				}
			}else{
				// Reached for any non-empty Bundle whose uuid differs from the stored one, or when
				// a uuid is missing.
				Log.d(LOG_TAG,"UUID different but has key/value pairs. Seems to be an update");
				return true;
			}
		}
	}
}
