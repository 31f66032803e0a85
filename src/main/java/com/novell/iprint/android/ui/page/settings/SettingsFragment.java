/*
 * Builds and runs a settings screen with version and license entries, an add-server button,
 * debug-log controls, one entry per configured print server and a proxy entry. onCreatePreferences
 * loads the preference tree, and onViewCreated then looks up those entries, wires their listeners
 * and fills the server and proxy categories. Results from the add-server and server-management
 * screens come back through onActivityResult, which adds, removes or refreshes server entries and
 * refreshes the proxy entry. The delete-log alert and the proxy dialog report back through the
 * listener interfaces this class implements, and the log entries follow the logging state in
 * IPrintLogger and the log file's size.
 */
package com.novell.iprint.android.ui.page.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.exception.IPrintExceptionHandler;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintFileLogUtility;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;
import com.novell.iprint.android.ui.dialog.ProxyDialogFragment;
import com.novell.iprint.android.ui.page.license.LicensePageActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;

/**
 * The fragment is itself the change listener for the debug toggle, the click listener for the two
 * log entries, and the callback target for the alert and proxy dialogs, which are opened with
 * R.id.settingsFragment as their id.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, AlertDialogFragment.AlertDialogListener, DialogPreference.TargetFragment, ProxyDialogFragment.OnProxyDialogListener {

    private static final String LOG_TAG = SettingsFragment.class.getName();
    private PreferenceCategory serverPreferenceCategory;
    /**
     * Static, so every instance of this fragment shares it; it is overwritten each time the proxy
     * entry is built and each time an activity result arrives.
     */
    private static String proxyAddress;
    ProxyPreference proxyPreference;
    private PreferenceCategory proxyPreferenceCategory;
    ProxyManager proxyManager;


    /**
     * These stay null until onViewCreated looks them up; disableAndClearDebugPreference checks
     * them for null before use.
     */
    Preference debugToggler = null;
    Preference emailLog = null;
    Preference deleteLog = null;
    SharedPreferences sharedPreferences;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_settings);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Version detail
        final Preference version = findPreference("version");
        // Puts the installed package's version name into the summary of the version entry.
        setupAboutPrefs(getActivity(), version);

        // App Licence
        final Preference appLicense = findPreference(getString(R.string.app_license_preference_key));
        Intent intentLicense = new Intent(getContext(), LicensePageActivity.class);
        // Both license entries open the same activity; only this intent type differs between them.
        intentLicense.setType("licensePage");
        appLicense.setIntent(intentLicense);

        // Third party licence
        final Preference thirdPartyLicense = findPreference(getString(R.string.third_party_license_preference_key));
        Intent intentThirdPartyLicense = new Intent(getContext(), LicensePageActivity.class);
        intentThirdPartyLicense.setType("thirdPartyLicensePage");
        thirdPartyLicense.setIntent(intentThirdPartyLicense);

        final Preference serverConfigButton = findPreference(getString(R.string.add_server_button_preference_key));
        // The button stays visible unless the server came from MDM and its security policy locks
        // configuration, for example an MDM-supplied server with a locked config hides it.
        boolean isConfigurable = true;
        MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();
        if (mdmConfig != null && mdmConfig.isServerReceivedFromMDM())
            isConfigurable = !mdmConfig.getSecurityPolicy().isConfigLocked();

        serverConfigButton.setVisible(isConfigurable);
        serverConfigButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AddServerActivity.class);
                // The result comes back to onActivityResult under CONFIGURE_SERVER_REQUEST_CODE,
                // where a new server entry is appended.
                startActivityForResult(intent, Constants.CONFIGURE_SERVER_REQUEST_CODE);
                return true;
            }
        });

        debugToggler = findPreference(getString(R.string.debug_toggler_preference_key));
        emailLog = findPreference(getString(R.string.send_email_log_file_preference_key));
        deleteLog = findPreference(getString(R.string.delete_debug_log_preference_key));
        debugToggler.setOnPreferenceChangeListener(this);
        emailLog.setOnPreferenceClickListener(this);
        deleteLog.setOnPreferenceClickListener(this);

        //get log file size
        long filsize = IPrintFileLogUtility.getInstance().getLogSize(getActivity());
        // The email and delete entries are enabled only when the log file has a non-zero size; for
        // a size of 0 both are disabled, and the summary shows the formatted size either way.
        if(filsize != 0){
            deleteLog.setEnabled(true);
            emailLog.setEnabled(true);
        }
        else {
            emailLog.setEnabled(false);
            deleteLog.setEnabled(false);
        }
        deleteLog.setSummary(Utils.getFileSizeString(getActivity(), filsize));

        serverPreferenceCategory = findPreference(getString(R.string.server_category_preference_key));
        // Keeps server entries in insertion order, so the stored servers come first and servers
        // added later are appended at the end.
        serverPreferenceCategory.setOrderingAsAdded(true);
        PrintServer[] iprintServers = PrintServer.getAllServers(getActivity());
        // A null array means there are no stored servers, so no server entries are added.
        if (iprintServers != null) {
            for (PrintServer iprintServer : iprintServers) {
                addServerPreference(iprintServer);
            }
        }

        proxyPreference();

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the entry's key; any key other than the two log entries returns false, so
        // the click is not reported as handled.
        if(preference.getKey().equals(getString(R.string.send_email_log_file_preference_key))){
            IPrintLogger.showEmailDialog(getActivity());
            return true;
        }
        else if(preference.getKey().equals(getString(R.string.delete_debug_log_preference_key))){
            // Opens a confirmation alert; the user's choice comes back through onPositiveClick or
            // onNegativeClick, and the delete is recognised there by this title id.
            Utils.displayAlertDialog((IPrintBaseFragmentActivity) getActivity(), R.string.remove_debug_files_title, getString(R.string.remove_debug_files_description), R.string.clear, R.string.cancel, R.id.settingsFragment);
            return true;
        }

        return false;

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // A new value that is not a Boolean is treated as unchecked, so it turns logging off.
        boolean checked = false;

        if (newValue instanceof Boolean) {
            checked = (Boolean) newValue;
        }

        if (checked) {
            // The guard keeps a second enable from installing another exception handler on top of
            // the first one.
            if (!IPrintLogger.isLoggingEnabled()) {
                IPrintLogger.enableLogging(getActivity());
                IPrintExceptionHandler exceptionhandler = new IPrintExceptionHandler(getActivity().getApplicationContext());
                Thread.setDefaultUncaughtExceptionHandler(exceptionhandler);
            }
        } else {
            IPrintLogger.disableLogging();
            // Turning logging off also removes the default uncaught-exception handler set when it
            // was enabled, and puts back the handler it replaced, such as the platform's.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // If a different handler has been installed since ours, it is left in place.
            if (handler instanceof IPrintExceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(((IPrintExceptionHandler) handler).getPreviousHandler());
            }
        }
        //Get file size
        long fileSize = IPrintFileLogUtility.getInstance().getLogSize();
        if (fileSize != 0) {
            emailLog.setEnabled(true);
            deleteLog.setEnabled(true);
            deleteLog.setSummary(Utils.getFileSizeString(getActivity(), fileSize));
        }  else {
            emailLog.setEnabled(false);
            deleteLog.setEnabled(false);
        }
        // Returning true accepts the change, so the toggle keeps its new value.
        return true;

    }

    /**
     * Static, so it works with any Context; if the package is not found, the error is logged and
     * the summary is left unchanged.
     */
    public static void setupAboutPrefs(Context context, Preference version) {
        try {
            version.setSummary(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            IPrintLogger.error(LOG_TAG, "Failed to get application version details", e);
        }
    }



    /**
     * Called after the log file is removed; it disables both log entries and shows a size of zero
     * in the delete summary.
     */
    private void disableAndClearDebugPreference() {
        if (deleteLog != null) {
            deleteLog.setEnabled(false);
            deleteLog.setSummary(Utils.getFileSizeString(getActivity(), 0L));
        }
        if (emailLog != null) {
            emailLog.setEnabled(false);
        }
    }

    private void addServerPreference(final PrintServer printServer) {
        ServerPreference serverPreference = new ServerPreference(getContext());
        serverPreference.setTitle(printServer.getServer());
        // The key is the server address, which lets onActivityResult find this entry with
        // findPreference(serverAddress).
        serverPreference.setKey(printServer.getServer());
        serverPreference.updateServerStatus(printServer.isServerEnabled());
        serverPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent manageServer = new Intent(getActivity(), ServerManagementActivity.class);
                // This extra name is the one onActivityResult reads back to find which server
                // entry to update or remove.
                manageServer.putExtra("iprintserveraddress_", printServer.getServer());
                startActivityForResult(manageServer, Constants.SERVER_MANAGEMENT_REQUEST_CODE);
                return true;
            }
        });

        serverPreferenceCategory.addPreference(serverPreference);

    }

    private void proxyPreference() {
        proxyPreferenceCategory = findPreference(getString(R.string.proxy_category_preference_key));
        proxyPreference = new ProxyPreference(getContext(), getFragmentManager());
        proxyPreference.setKey(getString(R.string.proxy_preference_key));
        proxyManager = new ProxyManager();
        proxyAddress = proxyManager.getEnabledProxyAddress(getContext());
        // A null address from ProxyManager is shown as an empty title.
        proxyPreference.setTitle(proxyAddress == null ? "" : proxyAddress);
        proxyPreference.updateProxyStatus(proxyManager.isProxyEnabled(getContext()));
        proxyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // check if proxy enable set
                if (proxyManager.isProxyEnabled(getContext())) {
                    // show proxy dialog
                    ProxyDialogFragment.newInstance(R.id.settingsFragment).show(getFragmentManager(), "proxy_dialog");
                }
                return true; // To override the default preference
            }
        });
        proxyPreferenceCategory.addPreference(proxyPreference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The proxy state is read before the switch so that both server branches can refresh the
        // proxy entry from the same values.
        proxyAddress = proxyManager.getEnabledProxyAddress(getContext());
        boolean enabled = proxyManager.isProxyEnabled(getContext());
        switch (requestCode) {
            // server management screen
            case Constants.SERVER_MANAGEMENT_REQUEST_CODE:
                if (data != null && data.hasExtra("iprintserveraddress_")) {
                    String serverAddress = data.getStringExtra("iprintserveraddress_");
                    // If no entry has this key, findPreference returns null and the result is
                    // ignored.
                    Preference preference = this.findPreference(serverAddress);
                    if (preference != null) {
                        // server removed
                        if (resultCode == Constants.SERVER_MGMT_RESULT_DELETED) {
                            serverPreferenceCategory.removePreference(preference);
                            // proxy needs to be updated when server removed
                            proxyPreference.setTitle(proxyAddress);
                            proxyPreference.updateProxyStatus(enabled);
                        } else {
                            PrintServer info = PrintServer.getServerInfo(getContext(), serverAddress);
                            ServerPreference serverPreference = (ServerPreference) preference;
                            serverPreference.updateServerStatus(info.isServerEnabled());
                        }
                    }
                }
                break;
            // add server screen
            case Constants.CONFIGURE_SERVER_REQUEST_CODE:
                // Only a successful configuration adds an entry; any other result code from the
                // add-server screen is ignored.
                if (resultCode == Constants.CONFIGURE_SUCCEEDED) {
                    String serversAdded = data.getStringExtra("iprintserveraddress_");
                    addServerPreference(PrintServer.getServerInfo(getContext(), serversAdded));
                    // proxy needs to be updated when server added
                    proxyPreference.setTitle(proxyAddress);
                    proxyPreference.updateProxyStatus(enabled);
                }
                break;
            default:
                // Request codes this fragment did not start are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPositiveClick(AlertDialogFragment alertDialogFragment, int dialogId) {
        alertDialogFragment.dismiss();

        int titleId = alertDialogFragment.getTitleId();
        // Only the delete-log alert is acted on, and it is recognised by its title resource id.
        if (titleId == R.string.remove_debug_files_title) {
            IPrintFileLogUtility.getInstance().removeLogFile();
            disableAndClearDebugPreference();
           // If logging is still enabled, the log file is opened again so that later log output
           // has a file to go to.
           if(IPrintLogger.isLoggingEnabled()) {
               IPrintFileLogUtility.getInstance().open(getContext());
           }
        }

    }

    @Override
    public void onNegativeClick(AlertDialogFragment alertDialogFragment, int dialogId) {
        alertDialogFragment.dismiss();
    }

    @Override
    public void onProxyEntered(String proxy, Context context) {
        // The proxy string entered in the dialog becomes the entry's title, and its enabled status
        // is re-read through the context the dialog passes in.
        proxyPreference.setTitle(proxy);
        proxyPreference.updateProxyStatus(proxyManager.isProxyEnabled(context));
    }
}
