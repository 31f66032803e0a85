/*
 * Stores a proxy URL and three boolean flags (enabled, user configured, user disabled) in a
 * private SharedPreferences file. Every setter and getter reopens the file from the given Context,
 * assigns it to the public static field, and works under the lock on the class object. Flags
 * default to false and the URL defaults to null when never written. resetProxy rebuilds the URL
 * and enabled flag from the proxy addresses of the known print servers, taking the two user flags
 * into account.
 */
package com.novell.iprint.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.novell.iprint.android.model.server.PrintServer;

/**
 * ProxyManager manages the proxy information stored in the
 * shared preference.
 */
public class ProxyManager {

    private static final String LOG_TAG = ProxyManager.class.getName();

    /**
     * Public, so other code can open the same preferences file by name.
     */
    public static final String PROXY_PREFERENCE_NAME = "proxySharedPreference";
    private static final String PROXY_URL = "proxyURL";
    private static final String PROXY_ENABLED = "proxyEnabled";
    private static final String PROXY_USER_CONFIGURED = "proxyUserConfigured";
    private static final String PROXY_USER_DISABLED = "proxyUserDisabled";
    /**
     * Reassigned on every call, so it always holds the preferences object obtained from the most
     * recent Context passed in.
     */
    public static SharedPreferences proxySharedPreference; // SharedPreference is for storing proxy info.

    /**
     * Store given proxy URl in shared preference
     *
     * @param proxyUrl
     */
    public void setProxyAddress(Context context, String proxyUrl) {
        // Every method in this class locks the class object, so reads and writes from any instance
        // are serialized.
        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = proxySharedPreference.edit();
            editor.putString(PROXY_URL, proxyUrl);
            editor.apply();
        }
    }

    /**
     * Save Proxy enabled info as true/false in shared preference.
     *
     * @param enable
     */
    public void setProxyEnabled(Context context, boolean enable) {

        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = proxySharedPreference.edit();
            editor.putBoolean(PROXY_ENABLED, enable);
            editor.apply();
        }
    }

    /**
     * Set proxy user configured as true/false in shared preference.
     *
     * @param configured
     */
    public void setProxyUserConfigured(Context context, boolean configured) {

        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = proxySharedPreference.edit();
            editor.putBoolean(PROXY_USER_CONFIGURED, configured);
            editor.apply();
        }
    }

    /**
     * Set proxy user disable as true/false in shared preference.
     *
     * @param disable
     */
    public void setProxyUserDisabled(Context context, boolean disable) {
        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = proxySharedPreference.edit();
            editor.putBoolean(PROXY_USER_DISABLED, disable);
            editor.apply();
        }
    }

    /**
     * @return proxy Address
     */
    public String getProxyAddress(Context context) {
        String proxyAddress;

        synchronized (ProxyManager.class) {

            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Returns the stored URL even when the proxy is not enabled; use
            // getEnabledProxyAddress to honour the flag.
            proxyAddress = proxySharedPreference.getString(PROXY_URL, null);
        }
        return proxyAddress;
    }

    /**
     * @return proxy Address if Enabled
     */
    public String getEnabledProxyAddress(Context context) {
        String enabledProxyAddress = null;

        synchronized (ProxyManager.class) {

            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            // isProxyEnabled takes the same class lock again, which is allowed because Java
            // monitors are reentrant. When the flag is false, null is returned even if a URL is
            // stored.
            if (isProxyEnabled(context))
                enabledProxyAddress = proxySharedPreference.getString(PROXY_URL, null);
            return enabledProxyAddress;
        }
    }

    /**
     * @return true if proxy is enabled else false
     */
    public boolean isProxyEnabled(Context context) {
        boolean proxyEnabled;

        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            // A missing key reads as false, so a fresh install reports the proxy as disabled.
            proxyEnabled = proxySharedPreference.getBoolean(
                    PROXY_ENABLED, false);
        }

        return proxyEnabled;
    }

    /**
     * @return true if proxy user is configured else false
     */
    public boolean isProxyUserConfigured(Context context) {
        boolean proxyUserConfigured;
        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            proxyUserConfigured = proxySharedPreference.getBoolean(
                    PROXY_USER_CONFIGURED, false);
        }
        return proxyUserConfigured;
    }

    /**
     * @return true if proxy user is disabled else false
     */
    public boolean isProxyUserDisabled(Context context) {
        boolean proxyUserDisabled;
        synchronized (ProxyManager.class) {
            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            proxyUserDisabled = proxySharedPreference.getBoolean(PROXY_USER_DISABLED, false);
        }
        return proxyUserDisabled;
    }

    /**
     * Reset proxy in shared preference
     */
    public void resetProxy(Context context) {

        synchronized (ProxyManager.class) {
            // The server list is read inside the lock, so the reset works from one snapshot of the
            // servers.
            PrintServer[] printServers = PrintServer.getAllServers(context);

            proxySharedPreference = context.getSharedPreferences(PROXY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = proxySharedPreference.edit();

            // Without a user-configured proxy, the URL and enabled flag are cleared first. Putting
            // a null string removes the key. With a user-configured proxy, the stored values are
            // kept unless a server supplies an address below.
            if (!isProxyUserConfigured(context)) {
                editor.putString(PROXY_URL, null);
                editor.putBoolean(PROXY_ENABLED, false);
            }

            if (printServers != null) {
                // Each server with a proxy address overwrites the URL, so the last one in the
                // array wins. For example, with servers whose proxies are p1 and then p2, p2 is
                // stored.
                for (PrintServer server : printServers) {
                    String proxyAddress = server.getProxyAddress();
                    if (proxyAddress != null) {
                        editor.putString(PROXY_URL, proxyAddress);
                        // This flag is read from the stored preferences, not from the pending
                        // edits. If the user disabled the proxy, the enabled flag is not forced
                        // on; it keeps its stored value, or stays cleared when the user had not
                        // configured a proxy.
                        if (!isProxyUserDisabled(context)) {
                            editor.putBoolean(PROXY_ENABLED, true);
                        }
                    }
                }
            }

            // All pending changes are applied in one batch; none of them are visible to the reads
            // made inside the loop above.
            editor.apply();
        }
    }

}
