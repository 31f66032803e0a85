/*
 * Decides whether a host string names a print server already stored on the device, and remembers
 * which one matched. checkHost first compares the string with each stored server name, ignoring
 * case. Only if none matches does it resolve the host and each stored server to IP addresses,
 * using splitPortFromHost and getAllIPAddressesFromHost, and look for a shared address with the
 * same port. A match is kept in matchedServer and matchedServerId, which the getters read
 * afterwards and clear resets.
 */
package com.novell.iprint.android.helpers;

import android.content.Context;

import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.server.PrintServer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolverUtility {
    private static final String LOG_TAG = "HostResolverUtility";
    /**
     * Name and id of the server the last successful checkHost matched; null and -1 mean no match.
     */
    private String matchedServer = null;
    private int matchedServerId = -1;
    /**
     * Source-only annotation used as an int typedef for checkHost's result; the constants are
     * plain ints, and the annotation is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HostResolverStatusEnum {

        int HOST_RESOLVED= 100;

        int HOST_FOUND = 101;

        int HOST_NOT_FOUND = 102;

        int HOST_RESOLVE_FAILED = 103;

    }
    /**
     * Host and port as text after splitPortFromHost. The port stays a string, so comparisons are
     * textual: 0631 does not equal 631.
     */
    private class ServerInfo {
        public final String Host;
        public final String Port;

        public ServerInfo(String Host, String Port) {
            this.Host = Host;
            this.Port = Port;
        }
    }

    /**
     * Returns HOST_FOUND, HOST_NOT_FOUND or HOST_RESOLVE_FAILED. Address lookups may block on DNS,
     * so they run only after the plain name match fails.
     */
    public @HostResolverStatusEnum int checkHost(Context context, String host) {
        int hostResolverStatus = HostResolverStatusEnum.HOST_NOT_FOUND;
        PrintServer[] allServers = PrintServer.getAllServers(context);
        if (allServers != null && allServers.length > 0) {
            for (PrintServer server : allServers) {
                // The name pass compares whole server strings, port included, so PRINTSRV:631
                // matches a stored printsrv:631 with no network lookup.
                if (server.getServer().equalsIgnoreCase(host)) {
                    IPrintLogger.debug(LOG_TAG, "checkHost - Host " + host + " found in Server database");
                    hostResolverStatus = HostResolverStatusEnum.HOST_FOUND;
                    matchedServer = server.getServer();
                    matchedServerId = server.getServerId();
                    return hostResolverStatus;
                }
            }
            try {
                String[] serverAddressToCheckArray = null;
                String[] serverDBAddressArray = null;
                ServerInfo serverDBInfo ;
                ServerInfo hostInfo = splitPortFromHost(host);

                // If the user's host cannot be resolved, getAllByName throws, the outer catch
                // takes it, and the result is HOST_RESOLVE_FAILED.
                serverAddressToCheckArray = getAllIPAddressesFromHost(hostInfo.Host);
                if (serverAddressToCheckArray == null) {
                    IPrintLogger.debug(LOG_TAG, "checkHost - serverAddressToCheckArray Hostname failed to retrieve IPAddresses");
                    hostResolverStatus = HostResolverStatusEnum.HOST_RESOLVE_FAILED;
                    return hostResolverStatus;
                }

                for (PrintServer server : allServers) {
                    serverDBInfo = splitPortFromHost(server.getServer());
                    try {
                        serverDBAddressArray = getAllIPAddressesFromHost(serverDBInfo.Host);
                    } catch (UnknownHostException e) {
                        IPrintLogger.debug(LOG_TAG, "checkHost - Hostname " + serverDBInfo.Host + " from DB failed to resolve");
                        continue;
                    }

                    if (serverDBAddressArray == null) {
                        IPrintLogger.debug(LOG_TAG, "checkHost - Hostname failed to retrieve IPAddresses");
                        hostResolverStatus = HostResolverStatusEnum.HOST_RESOLVE_FAILED;
                        return hostResolverStatus;
                    }

                    for (String serverDBAddressItem : serverDBAddressArray) {
                        for (String serverAddressToCheckItem : serverAddressToCheckArray) {
                            if (serverDBAddressItem.equalsIgnoreCase(serverAddressToCheckItem)) {
                                if (serverDBInfo.Port.equals(hostInfo.Port)) {
                                    IPrintLogger.debug(LOG_TAG, "checkHost(Host Format) - server found");
                                    hostResolverStatus = HostResolverStatusEnum.HOST_FOUND;
                                    matchedServer = server.getServer();
                                    matchedServerId = server.getServerId();
                                    return hostResolverStatus;
                                }
                            }
                        }
                    }
                }
                hostResolverStatus = HostResolverStatusEnum.HOST_NOT_FOUND;
            } catch (UnknownHostException e) {
                IPrintLogger.debug(LOG_TAG, "checkHost - Hostname failed to resolve");
                hostResolverStatus = HostResolverStatusEnum.HOST_RESOLVE_FAILED;
            }
        }
        else{
            IPrintLogger.debug(LOG_TAG, "checkHost - Hostname not found. No servers available locally on device");
            // The match fields are reset here so the getters do not report a match from an earlier
            // call.
            matchedServer = null;
            matchedServerId = -1;
            hostResolverStatus = HostResolverStatusEnum.HOST_NOT_FOUND;
        }
        return hostResolverStatus;
    }


    private String[] getAllIPAddressesFromHost(String host) throws UnknownHostException {
        String[] addressArray = null;
        InetAddress[] inetAddressArray = InetAddress.getAllByName(host);

        if (inetAddressArray != null && inetAddressArray.length > 0) {
            addressArray = new String[inetAddressArray.length];
            for (int i = 0; i < inetAddressArray.length; i++) {
                addressArray[i] = inetAddressArray[i].getHostAddress();
            }
        }
        return addressArray;
    }

    /**
     * Splits on the colon only when exactly two parts result: host:631 gives (host, 631). A bare
     * name, or an IPv6 literal with several colons, keeps the whole string as the host with port
     * 443.
     */
    private ServerInfo splitPortFromHost(String host) {
        String[] hostAndPort = host.split (":");
        if (hostAndPort.length == 2)
        {
            return new ServerInfo(hostAndPort[0], hostAndPort[1]);
        }
        return new ServerInfo(host, "443");
    }

    public String getMatchedServer() {
        return matchedServer;
    }

    public int getMatchedServerId() {
        return matchedServerId;
    }

    public void clear() {
        this.matchedServer = null;
        this.matchedServerId = -1;
    }
}
