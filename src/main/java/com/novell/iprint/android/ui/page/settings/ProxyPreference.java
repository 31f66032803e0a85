/*
 * Shows a settings row with a switch that turns proxy use on and off and displays the proxy
 * address as its title. When the row is bound, the switch state is rebuilt from the summary text,
 * so a summary equal to the active string means checked. Toggling the switch updates the title and
 * summary and writes the new state through ProxyManager. If no address is stored when the switch
 * is turned on, a ProxyDialogFragment opens instead, and onProxyEntered later sets the title and
 * syncs the status. Other code can push a new state through updateProxyStatus.
 */
package com.novell.iprint.android.ui.page.settings;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.novell.iprint.android.R;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.ui.dialog.ProxyDialogFragment;

public class ProxyPreference extends Preference
        implements ProxyDialogFragment.OnProxyDialogListener {

    ProxyManager proxyManager = new ProxyManager();
    private SwitchCompat proxyStatusSwitchCompat;
    private FragmentManager fragmentManager;
    private Context context;

    public ProxyPreference(Context context, FragmentManager fragmentManager) {
        super(context);

        this.fragmentManager = fragmentManager;
        this.context = context;
        setLayoutResource(R.layout.preference_proxy_switch_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        proxyStatusSwitchCompat = (SwitchCompat) holder.findViewById(R.id.proxy_switchWidget);
        // The listener is detached before the state is restored from the summary, so a rebind does
        // not run the toggle handler and write to ProxyManager.
        proxyStatusSwitchCompat.setOnCheckedChangeListener(null);

        if (proxyStatusSwitchCompat != null) {
            // With an empty summary the switch keeps whatever checked state the view already had.
            if (!TextUtils.isEmpty(getSummary())) {
                if (getSummary().equals(context.getString(R.string.active))) {
                    proxyStatusSwitchCompat.setChecked(true);
                } else {
                    proxyStatusSwitchCompat.setChecked(false);
                }
            }

            proxyStatusSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String proxyUrl = proxyManager.getProxyAddress(context);

                    // Turning the switch off clears the title, and turning it on shows the stored
                    // address, which may be null.
                    setTitle(isChecked ? proxyUrl : "");
                    setSummary(isChecked ? R.string.active : R.string.inactive);

                    // The user-disabled flag is written only when an address exists and the switch
                    // goes off; the value passed is then true.
                    if ((proxyUrl != null) && (!isChecked)) {
                        proxyManager.setProxyUserDisabled(context, !isChecked);
                    }

                    // With no stored address, turning the switch on opens the entry dialog and
                    // skips setProxyEnabled, and onProxyEntered then reports the result. Every
                    // other combination writes the switch state straight to ProxyManager.
                    if (proxyUrl == null & isChecked) {
                        ProxyDialogFragment proxyDialogFragment =
                                ProxyDialogFragment.newInstance(R.id.settingsFragment);
                        proxyDialogFragment.show(fragmentManager, "proxy_dialog");
                    } else {
                        proxyManager.setProxyEnabled(context, isChecked);
                    }
                }
            });
        }
    }

    /**
     * The summary is always updated, but the switch only once it is bound. Because the toggle
     * listener stays attached, any change in checked state made here also runs the toggle handler.
     */
    public void updateProxyStatus(boolean proxyStatusValue) {

        setSummary(proxyStatusValue ? R.string.active : R.string.inactive);
        if (proxyStatusSwitchCompat != null) {
            proxyStatusSwitchCompat.setChecked(proxyStatusValue);
        }
    }

    @Override
    public void onProxyEntered(String proxyAddress, Context context) {
        // Replaces the stored context with the one from the dialog; later toggles use it for
        // ProxyManager calls.
        this.context = context;

        setTitle(proxyAddress);
        updateProxyStatus(proxyManager.isProxyEnabled(this.context));
    }
}
