/*
 * Holds a user's login for one print server and moves it between the Users content provider, a
 * process-wide cache keyed by server id, and Parcels. getCredentials checks the cache first and
 * falls back to getAccountByServerID, which reads the first Users row for that server.
 * loadAllCredentialsInMemory can fill the cache from every Users row up front. Cache entries keep
 * only the name and password, so accounts rebuilt from the cache carry account_id -1.
 * encryptPassword and getDecryptedPassword share a key kept in default SharedPreferences, and
 * encryptPassword creates that key on first use.
 */
package com.novell.iprint.android.model.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.novell.iprint.android.db.PrintServersProvider;
import com.novell.iprint.android.db.UsersProvider;
import com.novell.iprint.android.helpers.SimpleCrypto;
import com.novell.iprint.android.log.IPrintLogger;

public class IPrintAccount implements Parcelable {

    private static final String LOG_TAG = "IPrintAccount";

    /**
     * Starts as an empty string, but the setters and constructors accept null.
     */
    private String user = "";

    /**
     * Print server row id this account belongs to; -1 means no server. It is also the key used in
     * the in-memory cache.
     */
    private int serverid = -1;

    private String password = "";

    /**
     * Row _id from the Users table; stays -1 unless getAccountByServerID fills it, since the
     * Cursor constructor never reads it.
     */
    private int account_id = -1;

    /**
     * Cache entry with just the name and password, so neither server id nor account_id is kept per
     * entry.
     */
    private static class InMemoryCredentials {
        public String Username;
        public String Password;
    }

    /**
     * Preferences key under which the encryption key string is saved.
     */
    private static final String PREFS_KEY_KEY = "token";
    /**
     * Preferences key for a seed value that encryptPassword converts into a key once and then
     * deletes.
     */
    private static final String PREFS_KEY_SEED = "seed";

    /**
     * Static, so it is shared by every caller for the life of the process and holds at most one
     * entry per server id.
     */
    private static final SparseArray<InMemoryCredentials> inMemoryAccount = new SparseArray<>();

    public IPrintAccount() {
        user = "";
        serverid = -1;
        password = "";
        account_id = -1;
    }

    /**
     * Copies only the serverid, user and password columns the cursor actually has; missing columns
     * keep their defaults. The cursor must already be positioned on a row.
     */
    public IPrintAccount(Cursor cursor) {
        if (cursor != null) {
            int index = cursor.getColumnIndex("serverid");
            if (index != -1) {
                this.setServerid(cursor.getInt(index));
            }

            index = cursor.getColumnIndex("user");
            if (index != -1) {
                this.setUser(cursor.getString(index));
            }

            index = cursor.getColumnIndex("password");
            if (index != -1) {
                this.setPassword(cursor.getString(index));
            }
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other scrambles the fields.
     */
    private IPrintAccount(Parcel in) {
        user = in.readString();
        serverid = in.readInt();
        password = in.readString();
        account_id = in.readInt();
    }

    public IPrintAccount(String p_user, String p_password, int p_serverid) {
        account_id = -1;
        user = p_user;
        password = p_password;
        serverid = p_serverid;
    }

    /**
     * Leaves serverid at -1, so caching this account stores it under key -1.
     */
    public IPrintAccount(String user, String password) {
        account_id = -1;
        serverid = -1;
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    /**
     * Stores the name and password under the account's server id, replacing any earlier entry for
     * that id. A null account is only logged.
     */
    public static void setCredentialsInMemory(IPrintAccount account) {

        if ((inMemoryAccount == null) || (account == null)) {
            IPrintLogger.debug(LOG_TAG, "Null inMemoryAccount or account");
            return;
        }

        InMemoryCredentials credentials = new InMemoryCredentials();
        credentials.Username = account.getUser();
        credentials.Password = account.getPassword();

        inMemoryAccount.put(account.getServerid(), credentials);
    }

    /**
     * Builds a new IPrintAccount on each hit, so callers can change it without touching the cache;
     * account_id in the result is -1.
     */
    public static IPrintAccount getCredentialsFromMemory(int serverId) {

        if (inMemoryAccount == null) {
            // Should never happen
            IPrintLogger.debug(LOG_TAG, "Null inMemoryAccount");
            return null;
        }

        // indexOfKey is negative when the id has no entry.
        if (inMemoryAccount.indexOfKey(serverId) < 0) {
            IPrintLogger.debug(LOG_TAG, "Credentials not available in inMemory for serverId = " + serverId);
            return null;
        }

        IPrintLogger.debug(LOG_TAG, "Credentials available in inMemoryCopy");
        InMemoryCredentials credentials = inMemoryAccount.get(serverId);
        if(credentials != null) {
            IPrintAccount account = new IPrintAccount();
            account.setUser(credentials.Username);
            account.setPassword(credentials.Password);
            account.setServerid(serverId);

            return account;
        }

        return null;
    }

    /**
     * An absent id is only logged, so removing the same id twice does nothing extra.
     */
    public static void removeCredentials(int serverId) {

        if (inMemoryAccount == null) {
            IPrintLogger.debug(LOG_TAG, "Null inMemoryAccount");
            return;
        }

        if (inMemoryAccount.indexOfKey(serverId) < 0) {
            IPrintLogger.debug(LOG_TAG, "Credentials not available in inMemory for serverId = " + serverId);
            return;
        }

        IPrintLogger.debug(LOG_TAG, "Credentials available in inMemoryCopy");
        inMemoryAccount.remove(serverId);
    }

    public static void resetInMemoryCredentials() {

        if (inMemoryAccount == null) {
            // Should never happen
            IPrintLogger.debug(LOG_TAG, "Null inMemoryAccount");
            return;
        }

        IPrintLogger.debug(LOG_TAG, "Clearing all local credentials");
        inMemoryAccount.clear();
    }

    /**
     * Returns the encrypted text, or null when no key can be obtained or encryption throws.
     */
    public static String encryptPassword(Context context, String clear) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String seed;
        String result = null;

        IPrintLogger.debug(LOG_TAG, "Encrypting password");

        // A saved key is reused as is; the branches below run only when none exists yet.
        String key = preferences.getString(PREFS_KEY_KEY, null);
        if(key == null) {
            seed = preferences.getString(PREFS_KEY_SEED, null);
            // When a seed exists, its derived key replaces it in preferences, so this conversion
            // happens once.
            if(seed != null) {
                try {
                    // Replace the stored seed with the key derived from it
                    key = SimpleCrypto.getKey(seed);
                    preferences.edit().remove(PREFS_KEY_SEED).putString(PREFS_KEY_KEY, key).apply();
                } catch (Exception ex) {
                    // The seed is dropped even on failure, so the next call takes the generateKey
                    // branch and saves a fresh key.
                    preferences.edit().remove(PREFS_KEY_SEED).apply();
                    IPrintLogger.error(LOG_TAG, "Encrypt password - GetKey failed", ex);
                }
            } else {
                try {
                    // First use with neither key nor seed: a new key is generated and saved for
                    // later encrypt and decrypt calls.
                    key = SimpleCrypto.generateKey();
                    preferences.edit().putString(PREFS_KEY_KEY, key).apply();
                } catch (Exception e) {
                    IPrintLogger.error(LOG_TAG, "Encrypt password - generateKey failed", e);
                }
            }
        }

        // The key can still be null here if derivation or generation failed, leaving result null.
        if(key != null) {
            try {
                result = SimpleCrypto.encrypt(key, clear);
            } catch(Exception e) {
                IPrintLogger.error(LOG_TAG, "Encrypt password - failed", e);
            }
        }

        return result;
    }

    /**
     * Only reads the stored key and never creates one. It returns null if encryptPassword has
     * never saved a key or if decrypt throws.
     */
    public static String getDecryptedPassword(Context context, String encrypted) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String result = null;

        String key = preferences.getString(PREFS_KEY_KEY, null);

        if(key != null) {
            try {
                result = SimpleCrypto.decrypt(key, encrypted);
            } catch(Exception e) {
                IPrintLogger.error(LOG_TAG, "decrypt password - failed", e);
            }
        }

        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild accounts and arrays of accounts from a Parcel.
     */
    public static final Parcelable.Creator<IPrintAccount> CREATOR = new Parcelable.Creator<IPrintAccount>() {

        @Override
        public IPrintAccount createFromParcel(Parcel in) {
            return new IPrintAccount(in);
        }

        @Override
        public IPrintAccount[] newArray(int size) {
            return new IPrintAccount[size];
        }
    };

    /**
     * Must write in the same order the private Parcel constructor reads: user, serverid, password,
     * account_id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeInt(serverid);
        dest.writeString(password);
        dest.writeInt(account_id);
    }

    /**
     * Get an Account (row from Users) for a particular Server. Returns null if none available
     *
     * @param context     Application Context
     * @param server_name The name of the server
     * @return The IPrintAccount associated with the server
     */
    public static IPrintAccount getAccountByServerName(Context context, String server_name) {

        IPrintLogger.debug(LOG_TAG, "Getting account by server name =" + server_name);

        Cursor cursor = null;

        try {

            // Looks up the print_servers row id whose server column equals the name exactly; the
            // name is passed as a bound argument.
            cursor = context.getContentResolver().query(
                    PrintServersProvider.PRINT_SERVERS_URI,
                    new String[]{"_id"},
                    "server =?",
                    new String[]{server_name},
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching server row is used.
                cursor.moveToFirst();
                // The long row id is narrowed to int to match the server id used by the Users
                // table and the cache.
                int sid = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                // sid is the id of the print_servers table entry currently fetched
                return IPrintAccount.getAccountByServerID(context, sid);
            }
        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "getAccountByServerName caught exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Get the Account (first row from Users) for a particular Server. Returns null if none available
     *
     * @param context THe application Context
     * @param sid     The server ID for which the account is needed.
     * @return The IPrintAccount for the server
     */
    public static IPrintAccount getAccountByServerID(Context context, int sid) {

        IPrintLogger.debug(LOG_TAG, "Getting account by server ID =" + sid);

        Cursor cursor = null;
        IPrintAccount account = null;

        try {

            // Selects the Users rows whose serverid column equals sid; only the first is used.
            cursor = context.getContentResolver().query(
                    UsersProvider.USERS_URI,
                    null,
                    "serverid=" + sid,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                account = new IPrintAccount();
                account.setServerid(sid);
                // getColumnIndexOrThrow throws if a column is absent, and the catch below logs it.
                account.setAccount_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                account.setUser(cursor.getString(cursor.getColumnIndexOrThrow("user")));
                String pt = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                // A null column gives a null password rather than the empty-string default.
                if (pt != null) {
                    account.setPassword(pt);
                } else {
                    account.setPassword(null);
                }
            }
        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "getAccountByServerId caught exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return account;
    }

    /**
     * Adds to the cache without clearing it first, so entries for servers that have no row are
     * kept. When several rows share a server id, the last row read wins.
     */
    public static void loadAllCredentialsInMemory(Context context) {

        if (inMemoryAccount == null) {
            // Should never happen
            return;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UsersProvider.USERS_URI,
                    null, null, null, null);
            if(cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                // Walks every row, turning each into an account through the Cursor constructor
                // before caching it.
                while(!cursor.isAfterLast()) {
                    IPrintAccount account = new IPrintAccount(cursor);
                    setCredentialsInMemory(account);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e){
            IPrintLogger.error(LOG_TAG, "Caught exception while all credentials in memory");
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Example: the first call for server 5 misses the cache, reads the first Users row with
     * serverid 5 and caches its name and password. Later calls return a copy from the cache with
     * account_id -1. If no row exists, null is returned and nothing is cached, so the next call
     * queries again.
     */
    public static IPrintAccount getCredentials(Context context, int serverId) {

        IPrintAccount account = getCredentialsFromMemory(serverId);

        if(account == null) {
            // Load the credentials from the database and cache them in memory
            account = getAccountByServerID(context, serverId);
            setCredentialsInMemory(account);
        }

        return account;
    }
}
