/*
 * Preference screen for one print server, named by the address in the host activity's intent.
 * onViewCreated loads the server and its saved account and applies MDMConfig lock rules to decide
 * whether "remove server" and "clear password" are enabled. It mirrors the server's enabled flag
 * in a switch. Clicks go through confirmation dialogs, and onPositiveClick tells them apart by
 * title resource. The fields set in onViewCreated (printServer, account and the preferences) are
 * used by every handler, so the handlers depend on it having run first.
 */
package com.novell.iprint.android.ui.page.settings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class ServerManagementFragment extends PreferenceFragmentCompat
        implements AlertDialogFragment.AlertDialogListener, Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String LOG_TAG = ServerManagementFragment.class.getName();
    IPrintAccount account = null;
    PrintServer printServer = null;
    Preference clearPassword = null;
    Preference serverStatus = null;
    Preference removeServer = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_server_management);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = getActivity().getIntent();
        String server = intent.getStringExtra("iprintserveraddress_");

        if (TextUtils.isEmpty(server)) {
            getActivity().finish();
        }

        // The server is looked up by address, but the account is keyed by the server's id.
        printServer = PrintServer.getServerInfo(getContext(), server);
        this.account = IPrintAccount.getCredentials(getActivity(), printServer.getServerId());

        Preference user = null;
        // Both flags start true, so without an MDM configuration both actions stay enabled,
        // subject to the saved-password check below.
        boolean isRemoveServerClickableFlag = true;
        boolean isClearPasswordClickableFlag = true;

        MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();
        if (mdmConfig != null) {
            ArrayList<MDMConfig.ServerConfigInfo> serverConfigInfoArrayList =
                    mdmConfig.getMultipleServers();
            MDMConfig.ServerConfigInfo serverConfigInfo;
            // Without a per-server list, the MDM defaults apply. Clear password is locked only
            // when both the default user and the default password came from MDM and the
            // configuration is locked. Remove server stays enabled.
            if ((serverConfigInfoArrayList == null) || (serverConfigInfoArrayList.isEmpty())) {
                if (mdmConfig.isDefaultUserReceivedFromMDM() &&
                        mdmConfig.isDefaultPasswordReceivedFromMDM()) {
                    isClearPasswordClickableFlag = !mdmConfig.getSecurityPolicy().isConfigLocked();
                }
            } else {
                // Each entry whose URL exactly equals the address decides the flags. Remove is
                // locked whenever the configuration is locked. Clear password is locked only if
                // that entry also carries both a user and a password; an entry with a user but an
                // empty password leaves it enabled.
                for (Iterator<MDMConfig.ServerConfigInfo> iterator = serverConfigInfoArrayList.iterator(); iterator.hasNext(); ) {
                    serverConfigInfo = iterator.next();
                    if (serverConfigInfo.URL.equals(server)) {
                        isRemoveServerClickableFlag =
                                !mdmConfig.getSecurityPolicy().isConfigLocked();
                        if (!TextUtils.isEmpty(serverConfigInfo.USER) &&
                                !TextUtils.isEmpty(serverConfigInfo.PASSWORD)) {

                            isClearPasswordClickableFlag =
                                    !mdmConfig.getSecurityPolicy().isConfigLocked();
                        }
                    }

                }
            }
        }

        user = findPreference(getString(R.string.user_preference_key));
        clearPassword = findPreference(getString(R.string.clear_password_preference_key));
        removeServer = findPreference(getString(R.string.remove_server_preference_key));


        if (account != null) {
            user.setSummary(this.account.getUser());
        }

        serverStatus = findPreference(getString(R.string.server_status_preference_key));
        if (this.account != null) {
            // With no saved password there is nothing to clear, so the MDM flag is ignored and the
            // item is disabled.
            if (TextUtils.isEmpty(this.account.getPassword())) {
                clearPassword.setEnabled(false);
            } else {
                clearPassword.setEnabled(isClearPasswordClickableFlag);
            }
        } else {
            clearPassword.setEnabled(isClearPasswordClickableFlag);
        }

        ((SwitchPreferenceCompat) serverStatus).setChecked(printServer.isServerEnabled());

        removeServer.setEnabled(isRemoveServerClickableFlag);

        clearPassword.setOnPreferenceClickListener(this);
        removeServer.setOnPreferenceClickListener(this);

        serverStatus.setOnPreferenceChangeListener(this);
    }

    @Override
    public void setDivider(Drawable divider) {
        super.setDivider(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A newValue that is not a Boolean is treated as switching the server off.
        boolean isChecked = newValue instanceof Boolean && (boolean) newValue;
        if (isChecked) {
            printServer.setServerEnabled(true);
        } else {
            // Turning the server off also disables clear password when the account has no saved
            // password.
            if (this.account != null) {
                if (TextUtils.isEmpty(this.account.getPassword())) {
                    clearPassword.setEnabled(false);
                }
            }

            printServer.setServerEnabled(false);
        }

        // Every change is saved, and returning true lets the switch keep the new value.
        DatabaseHelper.insertOrUpdateIPrintServers(getActivity(), printServer);
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the two known keys show a dialog and return true; any other preference returns
        // false.
        boolean isprefClicked = false;
        String msgStr;
        String msg;

        if (preference.getKey().equals(getString(R.string.clear_password_preference_key))) {
            msgStr = getString(R.string.clear_saved_password_description);
            // Both dialogs are shown with the R.id.serverFragment code; the answer comes back to
            // onPositiveClick or onNegativeClick.
            Utils.displayAlertDialog((IPrintBaseFragmentActivity) getActivity(), R.string.clear_saved_password, msgStr,
                    R.drawable.ic_action_warning, R.string.yes, R.string.no, R.id.serverFragment);

            isprefClicked = true;

        } else if (preference.getKey().equals(getString(R.string.remove_server_preference_key))) {
            // The removal message is formatted with the server address.
            msg = String.format(getResources().getString(R.string.removeserver_description), this.printServer.getServer());

            Utils.displayAlertDialog((IPrintBaseFragmentActivity) getActivity(), R.string.remove_server, msg,
                    R.drawable.ic_action_warning, R.string.remove, R.string.cancel, R.id.serverFragment);

            isprefClicked = true;
        }

        return isprefClicked;
    }

    @Override
    public void onPositiveClick(AlertDialogFragment dialog, int code) {
        dialog.dismiss();
        int theTitle = dialog.getTitleId();
        // The dialogs are told apart by title resource, so each dialog here needs its own title
        // id.
        switch (theTitle) {

        case R.string.clear_saved_password:
            // With no account there is nothing to clear, and the item stays as it is.
            if (this.account != null) {
                // The null password is written to the database and to the in-memory credentials,
                // so later lookups from either source see it as cleared.
                this.account.setPassword(null);
                DatabaseHelper.insertOrUpdateUsers(getActivity(), this.account);
                IPrintAccount.setCredentialsInMemory(this.account);

                clearPassword.setEnabled(false);
            }
            break;
        case R.string.remove_server:
            // Removal drops the trusted certificate by address, the credentials by server id, and
            // then the server record.
            IPrintContext.getInstance().removeTrustedCertificate(getActivity(), printServer.getServer());
            IPrintAccount.removeCredentials(this.printServer.getServerId());
            DatabaseHelper.removeServer(getActivity(), this.printServer);

            IPrintLogger.debug(LOG_TAG, "Finishing activity after deleting server");

            Intent intentObj = new Intent();
            intentObj.putExtra("iprintserveraddress_", this.printServer.getServer());
            // This custom result code, carrying the address, replaces the RESULT_OK that Up or
            // Back would send, so the caller can drop the server.
            getActivity().setResult(Constants.SERVER_MGMT_RESULT_DELETED, intentObj);
            getActivity().finish();
        }
    }

    @Override
    public void onNegativeClick(AlertDialogFragment dialog, int code) {
        dialog.dismiss();
    }
}
