/*
 * Holds one managed configuration: the server list, a default user, a default password kept only
 * in encrypted form, a security policy and an app UUID, plus flags recording which parts arrived
 * from MDM. setDefaultuser and setDefaultpassword raise their own received flags, so callers that
 * only set values still mark them as received. The password is encrypted with a key generated on
 * the first set and kept in this instance, and getDefaultpassword decrypts it with that same key
 * on each read. ServerConfigInfo entries are plain mutable records that other code updates in
 * place after lookup.
 */
package com.novell.iprint.android.mdm;

import com.novell.iprint.android.helpers.SimpleCrypto;
import com.novell.iprint.android.log.IPrintLogger;

import java.util.ArrayList;

public class MDMConfig {
    private static final String LOG_TAG = MDMConfig.class.getName();
    /**
     * Stays null until a server is added or a list is assigned; the getters treat null and empty
     * alike, returning null, 0 or false.
     */
    private ArrayList<ServerConfigInfo> servers = null;
    /**
     * Generated by the first setDefaultpassword and reused by every later encrypt and decrypt in
     * this instance.
     */
    private String key = null;
    private String defaultuser = null;
    private String defaultpassword = null;
    private SecurityPolicy securityPolicy;
    private String appUUID;
    private boolean serverReceivedFromMDM = false;
    private boolean defaultUserReceivedFromMDM = false;
    private boolean defaultPasswordReceivedFromMDM = false;

    /**
     * Returns null rather than throwing for a null or empty list or for any index outside
     * 0..size-1, including negatives; for example index 2 on a two-entry list yields null.
     */
    public ServerConfigInfo getMultipleServers(int index) {
        if (servers != null &&
                servers.size() > 0) {
            try {
                return servers.get(index);
            } catch (IndexOutOfBoundsException e) {
                // index out of range, fall through to null
            }
        }
        return null;
    }

    public int getMultipleServersCount() {
        return servers != null ? servers.size() : 0;
    }

    /**
     * Appends one entry and creates the list on first use, so repeated calls build the list in
     * call order.
     */
    public void setMultipleServers(ServerConfigInfo multipleServer) {
        if (servers == null)
            servers = new ArrayList<>();
        servers.add(multipleServer);
    }

    public ArrayList<ServerConfigInfo> getMultipleServers() {
        return servers;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * through the getters.
     */
    public void setMultipleServers(ArrayList<ServerConfigInfo> servers) {
        this.servers = servers;
    }

    public boolean isServerReceivedFromMDM() {
        return serverReceivedFromMDM;
    }

    public void setServerReceivedFromMDM(boolean isServerReceivedFromMDM) {
        this.serverReceivedFromMDM = isServerReceivedFromMDM;
    }

    public boolean isDefaultUserReceivedFromMDM() {
        return defaultUserReceivedFromMDM;
    }

    public void setDefaultUserReceivedFromMDM(boolean defaultUserReceivedFromMDM) {
        this.defaultUserReceivedFromMDM = defaultUserReceivedFromMDM;
    }

    public boolean isDefaultPasswordReceivedFromMDM() {
        return defaultPasswordReceivedFromMDM;
    }

    public void setDefaultPasswordReceivedFromMDM(boolean defaultPasswordReceivedFromMDM) {
        this.defaultPasswordReceivedFromMDM = defaultPasswordReceivedFromMDM;
    }

    public boolean hasMultipleServers() {
        return servers != null && !servers.isEmpty();
    }

    public String getDefaultuser() {
        return defaultuser;
    }

    /**
     * Also marks the default user as received, even when the value is null or empty.
     */
    public void setDefaultuser(String defaultuser) {
        this.defaultuser = defaultuser;
        setDefaultUserReceivedFromMDM(true);
    }

    /**
     * Returns the plain password by decrypting with the instance key; if decryption throws, the
     * failure is logged and the stored encrypted text is returned instead.
     */
    public String getDefaultpassword() {
        if (key != null && defaultpassword != null) {
            try {
                return SimpleCrypto.decrypt(key, defaultpassword);
            } catch (Exception e) {
                IPrintLogger.error(LOG_TAG, "Failed to decrypt password.", e);
            }
        }
        return defaultpassword;
    }

    public void setDefaultpassword(String defaultpassword) {
        // Cleared first so that a failed key generation or encryption leaves no password and the
        // received flag unset, instead of keeping an older value.
        this.defaultpassword = null;
        try {
            if (key == null) {
                key = SimpleCrypto.generateKey();
            }
            this.defaultpassword = SimpleCrypto.encrypt(key, defaultpassword);
            setDefaultPasswordReceivedFromMDM(true);

        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "Failed to encrypt password.", e);
        }
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    /**
     * Finds the first entry whose URL equals serverUrl ignoring case; returns null when none
     * matches or the list is null or empty.
     */
    public ServerConfigInfo getServerInfo(String serverUrl) {
        if (servers != null &&
                servers.size() > 0) {
            try {
                for (ServerConfigInfo serverInfo : servers) {
                    if (serverInfo.URL.equalsIgnoreCase(serverUrl)) {
                        return serverInfo;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // ignored, treated as not found
            }
        }
        return null;
    }

    public String getAppUUID() {
        return appUUID;
    }

    public void setAppUUID(String appUUID) {
        this.appUUID = appUUID;
    }

    public static class ServerConfigInfo {
        public String URL;
        public String USER;
        public String PASSWORD;

        /**
         * -1 means no stored server has been matched; MDMEventBroadcastReceiver replaces it with
         * the matched server's id.
         */
        public int serverId = -1;
        /**
         * Stays true until a host lookup finds an existing stored server for this URL.
         */
        public boolean isNewServer = true;

        /**
         * Set by ManagedConfigurationHandler when the entry carried its own user or password; the
         * user flag decides whether stored credentials are compared later.
         */
        public boolean isUserConfiguredViaMDM = false;
        public boolean isPasswordConfiguredViaMDM = false;
    }

}
