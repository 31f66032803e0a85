/*
 * Shows a list row for one print server, with the server address as its title and a switch for
 * whether the server is enabled. When bound, the switch is restored from the summary text.
 * Toggling it looks the server up by its title, sets the flag, updates the summary and saves the
 * server to the database. Other code can push a new state through updateServerStatus.
 */
package com.novell.iprint.android.ui.page.settings;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.model.server.PrintServer;

public class ServerPreference extends Preference {

    private SwitchCompat serverStatusSwitchCompat;

    public ServerPreference(@NonNull Context context) {
        super(context);
        setLayoutResource(R.layout.preference_server_switch_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        serverStatusSwitchCompat = (SwitchCompat) holder.findViewById(R.id.switchWidget);
        // Detaching the listener before restoring the state keeps a rebind from writing to the
        // database.
        serverStatusSwitchCompat.setOnCheckedChangeListener(null);

        if (serverStatusSwitchCompat != null) {
            if (!TextUtils.isEmpty(getSummary())) {
                if (getSummary().equals(getContext().getString(R.string.active))) {
                    serverStatusSwitchCompat.setChecked(true);
                } else {
                    serverStatusSwitchCompat.setChecked(false);
                }
            }

            serverStatusSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The title must be exactly the stored address, because it is the lookup key
                    // for the server record.
                    String serverAddress = getTitle().toString();
                    PrintServer printServer = PrintServer.getServerInfo(getContext(), serverAddress);

                    printServer.setServerEnabled(isChecked);
                    setSummary(isChecked ? R.string.active : R.string.inactive);
                    DatabaseHelper.insertOrUpdateIPrintServers(getContext(), printServer);
                }
            });

        }

    }

    /**
     * The summary is always set, but the switch only once it is bound. Because the listener stays
     * attached, any change in checked state here is also saved to the database.
     */
    public void updateServerStatus(boolean serverStatusValue) {
        setSummary(serverStatusValue ? R.string.active : R.string.inactive);
        if (serverStatusSwitchCompat != null) {
            serverStatusSwitchCompat.setChecked(serverStatusValue);
        }
    }
}
