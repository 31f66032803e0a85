/*
 * Filters managed-config intents for the MobileIron integration. An intent is processed only when
 * the "com.mobileiron.wrapped" system property is true, or when this package defines the
 * MobileIron config permission itself. After the shared handling, local photo access is switched
 * off in the resulting policy.
 */
package com.novell.iprint.android.mdm.service.mobileiron;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.mdm.service.MDMConfigService;

public class MobileIronConfigService extends MDMConfigService {
    private static final String LOG_TAG = MobileIronConfigService.class.getName();
	
	public MobileIronConfigService() {
        super("MobileIronConfigService");
    }

	 public MobileIronConfigService(String name) {
	        super(name);
	    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String name = "com.mobileiron.wrapped";
            PackageManager pm = getPackageManager();
            // Accept the config only if the app is wrapped or owns the MobileIron config permission
            if (!Boolean.parseBoolean(System.getProperty(name, "false")) && (pm == null
                    || !getPackageName().equals(pm.getPermissionInfo("com.mobileiron.CONFIG_PERMISSION", 0).packageName))) {
                Log.e(LOG_TAG, "Unknown app attempting to send config info. Ignoring the intent.");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Unknown app attempting to send config info. Ignoring the intent.", e);
            return;
        }
        super.onHandleIntent(intent);
        // Photo access is switched off after every accepted intent, whether the config was newly
        // applied or left as before. When the config was cleared, there is no policy to change.
        MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();
        if (mdmConfig != null && mdmConfig.getSecurityPolicy() != null) {
            mdmConfig.getSecurityPolicy().setLocalPhotoAccessAllowed(false);
        }
    }
}
