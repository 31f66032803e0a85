/*
 * Static helpers for the Android print client, grouped around formatting, address checks, dialogs
 * and notifications, managed configuration and stored credentials. Credentials are read from an
 * in-memory cache first and fall back to the database, caching what the database returns; saving
 * writes the cache and then the database. Requesting managed configuration clears the
 * receive-broadcast flag on the shared IPrintContext, and sendMDMBroadcast sets it again just
 * before it announces a newly applied configuration. The help-page map is one static map, filled
 * on the first help lookup and reused by every later call. The public dialog overloads all funnel
 * into two private methods, using -1 to mean "not supplied".
 */
package com.novell.iprint.android.helpers;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.mdm.ui.MDMActivity;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;
import com.novell.iprint.android.ui.dialog.AlertDialogFragment;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

    // --- Constants ---
    private static final String LOG_TAG = Utils.class.getName();

    /**
     * Help-page lookup table. Its keys are either a lowercase two-letter language or the full
     * string of one of four Chinese locales. getHelpUrl fills it on first use and nothing ever
     * removes entries.
     */
    private static final Map<String, String> urlMap = new HashMap<>();

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private Utils() {
    }

    /**
     * Scales a byte count to a unit from R.array.file_size_units. The array index is one less than
     * the power of 1024, and values below 1024 are shown as a fraction of units[0]. Example: 500
     * gives log ratio 0.897, so unitIndex is 0 and 500/1024 prints "0.49 " plus units[0].
     * 5,000,000 gives 2.225, so unitIndex is 2 and 5,000,000/1024² prints "4.77 " plus units[1].
     */
    public static String getFileSizeString(Context context, long fileSize) {

        // Lookup units for pretty printing.
        String[] units = context.getResources().getStringArray(R.array.file_size_units);

        // Zero and negative sizes need their own branch. Math.log10 returns -Infinity for 0 and
        // NaN for negatives, which would give no usable index.
        if (fileSize <= 0) {
            return "0 " + units[0];
        }

        // Get the right units index.
        int unitIndex = (int) (Math.log10(fileSize) / Math.log10(1024));

        // Index 0 divides by 1024 rather than 1, so a size under 1 KiB is still shown in units[0].
        if (unitIndex == 0) {
            return new DecimalFormat("#,##0.##").format(fileSize / Math.pow(1024, unitIndex + 1)) + " " + units[unitIndex];
        }
        return new DecimalFormat("#,##0.##").format(fileSize / Math.pow(1024, unitIndex)) + " " + units[unitIndex - 1];
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters. The input bytes use the platform
     * default charset, so non-ASCII text hashes the same only where that charset encodes it the
     * same way.
     */
    public static String calculateMD5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes(Charset.defaultCharset()), 0, str.getBytes(Charset.defaultCharset()).length);
            byte[] md5sum = digest.digest();
            // Convert byte into hex value
            StringBuilder hex = new StringBuilder(md5sum.length * 2);
            for (byte b : md5sum) {
                // The high nibble comes first. For byte -93 (0xA3), the int promotion
                // sign-extends, but masking with 0xF0 and shifting gives 10, so 'a' is written.
                // The low mask gives 3, so '3' follows.
                hex.append("0123456789abcdef".charAt((b & 0xF0) >> 4));
                hex.append("0123456789abcdef".charAt(b & 0x0F));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            IPrintLogger.error(LOG_TAG, "CalculateMD5 caught exception", e);
            // A missing algorithm yields an empty string instead of an exception, so callers
            // cannot tell it apart from a real hash by type alone.
            return "";
        }
    }

    // Returns the URL that points to the help files, depending on what the
    // locale is.
    public static String getHelpUrl(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Locale.toString yields forms like "de_DE" or "zh_CN", with the variant appended after
        // another underscore when present.
        String deviceLocale = config.locale.toString();
        String pageURL = "https://docs.vendor.example/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc";

        // The Locale constructor uppercases the country, so these print as "zh_CN_#Hans" and
        // "zh_TW_#Hant". That lets them match device locale strings that carry a script tag.
        Locale zh_CN = new Locale("zh", "cn", "#Hans");
        Locale zh_TW = new Locale("zh", "tw", "#Hant");

        // The four Chinese forms keep their full string so that simplified and traditional map to
        // different pages. Every other locale is cut to its first two characters, so "pt_BR"
        // becomes "pt" and "fr_CA" becomes "fr".
        if (!(deviceLocale.equalsIgnoreCase(zh_CN.toString())
                || deviceLocale.equalsIgnoreCase(zh_TW.toString())
                || deviceLocale.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.toString())
                || deviceLocale.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.toString()))) {
            deviceLocale = deviceLocale.substring(0, 2).toLowerCase();
        }

        // The map is filled only once, on the first call. Later calls reuse the same static
        // entries.
        if (urlMap.isEmpty()) {
            urlMap.put("ca", "https://docs.vendor.example/ca-es/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("cs", "https://docs.vendor.example/cs-cz/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("de", "https://docs.vendor.example/de-de//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("es", "https://docs.vendor.example/es-es//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("fr", "https://docs.vendor.example/fr-fr//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("hu", "https://docs.vendor.example/hu-hu//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("it", "https://docs.vendor.example/it-it//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("ja", "https://docs.vendor.example/ja-jp//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("nl", "https://docs.vendor.example/nl-nl//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("pl", "https://docs.vendor.example/pl-pl//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("pt", "https://docs.vendor.example/pt-br//documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("ru", "https://docs.vendor.example/ru-ru/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put("sk", "https://docs.vendor.example/sk-sk/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put(zh_CN.toString(), "https://docs.vendor.example/zh-cn/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put(zh_TW.toString(), "https://docs.vendor.example/zh-tw/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put(Locale.SIMPLIFIED_CHINESE.toString(), "https://docs.vendor.example/zh-cn/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
            urlMap.put(Locale.TRADITIONAL_CHINESE.toString(), "https://docs.vendor.example/zh-tw/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc");
        }

        // A language with no entry, for example "zh_HK" cut to "zh", keeps the default page set
        // above.
        if (urlMap.containsKey(deviceLocale)) {
            pageURL = urlMap.get(deviceLocale);
        }
        return pageURL;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network. Otherwise the network must be both
        // available and connected.
        return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
    }

    public static void exitApp(Activity activityContext) {
        // Only the given activity is finished; other activities in the task are untouched. A null
        // activity is ignored.
        if (activityContext != null) {
            activityContext.finish();
        }
    }

    public static void launchMDMActivity(Activity activityContext) {
        // The launch is skipped for a null or finishing activity, since starting from one that is
        // going away is pointless.
        if ((activityContext == null) || (activityContext.isFinishing())) {
            return;
        }
        Intent mdmLaunchIntent = new Intent(activityContext, MDMActivity.class);
        // CLEAR_TOP means that if MDMActivity is already in the task, the activities above it are
        // cleared instead of stacking another copy on top.
        mdmLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityContext.startActivity(mdmLaunchIntent);
    }

    public static String getAddress(String serverAddress) {
        String httpsStartTag = "https://";
        if (serverAddress.startsWith(httpsStartTag)) {
            return serverAddress.substring(httpsStartTag.length());
        }
        return serverAddress.toLowerCase(Locale.getDefault());
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, String message, int positiveBtnTextResId) {
        // In these overloads, -1 marks a resource id that was not supplied. The title String stays
        // null unless the String-title overload is used.
        displayAlertDialogInternal(rootActivity, errorcode, message, -1, positiveBtnTextResId, -1, -1, -1, null);
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, String message, int positiveBtnTextResId, int titleTextResId) {
        displayAlertDialogInternal(rootActivity, errorcode, message, -1, positiveBtnTextResId, -1, -1, titleTextResId, null);
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, String message, int positiveBtnTextResId, String title) {
        displayAlertDialogInternal(rootActivity, errorcode, message, -1, positiveBtnTextResId, -1, -1, -1, title);
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, String message, int positiveBtnTextResId, int negativeBtnTextResId, int titleTextResId) {
        displayAlertDialogInternal(rootActivity, errorcode, message, -1, positiveBtnTextResId, negativeBtnTextResId, -1, titleTextResId, null);
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, int messageResId, int positiveBtnTextResId, int iconResId, int titleTextResId) {
        // The message resource is resolved to text here, so the message resource id passed on is
        // -1.
        displayAlertDialogInternal(rootActivity, errorcode, rootActivity.getString(messageResId), -1, positiveBtnTextResId, -1, iconResId, titleTextResId, null);
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, String errorMessage, int errorMessageResId, int positiveBtnTextResId, int negativeBtnTextResId, int titleTextResId) {
        displayAlertDialogInternal(rootActivity, errorcode, errorMessage, errorMessageResId, positiveBtnTextResId, negativeBtnTextResId, -1, titleTextResId, null);
    }

    public static void displayAlertDialog(IPrintBaseFragmentActivity rootActivity, int errorcode, String errorMessage, int errorMessageResId, int positiveBtnTextResId, int negativeBtnTextResId, int iconResId, int titleTextResId) {
        displayAlertDialogInternal(rootActivity, errorcode, errorMessage, errorMessageResId, positiveBtnTextResId, negativeBtnTextResId, iconResId, titleTextResId, null);
    }

    private static void displayAlertDialogInternal(IPrintBaseFragmentActivity rootActivity, int errorcode, String errorMessage, int errorMessageResId,
                                                   int positiveBtnTextResId, int negativeBtnTextResId, int iconResId, int titleTextResId, String title) {

        AlertDialogFragment aDialogFrag;
        // A null activity means no dialog is shown, and the caller gets no signal of that.
        if (rootActivity == null) {
            return;
        }

        // No icon requested
        if (iconResId < 0) {
            // newInstance receives 0 for "no icon", so any negative id, such as the -1 default, is
            // normalised here.
            iconResId = 0;
        }

        // A non-null String title takes precedence, and titleTextResId is then ignored. Only the
        // String-title overload passes a non-null title.
        if (title == null) {
            aDialogFrag = AlertDialogFragment.newInstance(titleTextResId, iconResId, errorMessageResId, errorcode, errorMessage, positiveBtnTextResId, negativeBtnTextResId, -1);
        } else {
            aDialogFrag = AlertDialogFragment.newInstance(title, iconResId, errorMessageResId, errorcode, errorMessage, positiveBtnTextResId, negativeBtnTextResId, -1);
        }

        // Every dialog from this class uses the same fragment tag, "alert_dialog".
        aDialogFrag.show(rootActivity.getSupportFragmentManager(), "alert_dialog");
    }


    public static void requestMDMConfig(Context context) {
        String appPackageName = context.getPackageName();

        // The wrapped-app system property chooses the request path. When it is true, a service is
        // started with the request action. Otherwise a broadcast is sent, limited to receivers
        // that hold the named permission, and it carries a nested intent naming the action the
        // reply is expected on.
        if (Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"))) {
            Intent intent = new Intent("com.mobileiron.REQUEST_CONFIG");
            //pass the package name for which managed configuration is needed
            intent.putExtra("packageName", appPackageName);
            context.startService(intent);
        } else {
            Intent intent = new Intent("net.notify.zenworks.REQUEST_CONFIG");
            //pass the package name for which managed configuration is needed
            intent.putExtra("packageName", appPackageName);
            intent.putExtra("configIntent", new Intent("com.novell.iprint.android.APPLY_CONFIG"));
            context.sendBroadcast(intent, "net.notify.permission.NOVELL_CONFIGURE");
        }

        IPrintContext iPrintContext = IPrintContext.getInstance();
        // The flag is cleared once the request is sent. sendMDMBroadcast sets it back to true when
        // a new configuration is announced.
        iPrintContext.setReceiveBroadcastMessage(false);
    }

    public static boolean isValidServerURL(String serverUrl) {
        if (serverUrl == null) {
            return false;
        }

        // Accepts host names and IP addresses, each with an optional ":port"
        String urlRegex = "^[a-zA-Z0-9]+[a-zA-Z0-9\\-\\.]*[a-zA-Z0-9](:[0-9]+)?$";
        Pattern p = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher m = p.matcher(serverUrl);
        return m.find();
    }

    public static void sendMDMBroadcast(Context context) {
        LocalBroadcastManager localbm = LocalBroadcastManager.getInstance(context);
        // The flag is set before sending, so receivers of the local, in-process broadcast already
        // see it as true. The message goes to both logcat and the app's own logger.
        if (localbm != null) {
            Log.d(LOG_TAG,"Sending broadcast message...");
            IPrintLogger.debug(LOG_TAG,"Sending broadcast message...");
            IPrintContext iPrintContext = IPrintContext.getInstance();
            iPrintContext.setReceiveBroadcastMessage(true);
            localbm.sendBroadcast(new Intent("com.novell.iprint.android.mdm.event.NEW_CONFIG_APPLIED"));
        }
    }

    public static String generateIPPURI(String addr, String name) {
        return "ipp://" + addr + "/ipp/" + name;
    }

    /**
     * Read from shared Preferences
     */
    public static String readSharedSetting(Context context, String lkey, String lvalue) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // lvalue is the default returned when the key is absent.
        return sharedPrefs.getString(lkey, lvalue);
    }

    /**
     * Save to shared Preferences
     */
    public static void saveSharedSetting(Context context, String lkey, String lvalue) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(lkey, lvalue);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A read right after this call therefore already sees the new value.
        editor.apply();

    }

    public static void hideKeyboard(View view) {
        // A null view is ignored. Otherwise the keyboard is hidden for the window the view is
        // attached to.
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void displaySnackBar(View view, int messageResId, int duration) {
        // The message is passed as a string resource id.
        Snackbar mysnackbar = Snackbar.make(view, messageResId, duration);
        View mysnackbarView = mysnackbar.getView();
        // The text view is looked up by id, and the null check keeps the call working if the id is
        // not found. When found, it may show up to three lines.
        TextView textView = mysnackbarView.findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setMaxLines(3);
        }
        mysnackbar.show();
    }

    public static boolean isImproperAccountInfo(IPrintAccount account) {
        // Only the password is checked. A null or empty password counts as improper even when a
        // user name is present.
        return (account == null || TextUtils.isEmpty(account.getPassword()));
    }

    public static void displayCredentialsDialog(IPrintBaseFragmentActivity rootActivity, int resIdMsg, String serverIP, IPrintAccount account) {
        displayCredentialsDialogInternal(rootActivity, resIdMsg, null, -1, serverIP, account);
    }

    public static void displayCredentialsDialog(IPrintBaseFragmentActivity rootActivity, String msgText, String serverIP, IPrintAccount account) {
        displayCredentialsDialogInternal(rootActivity, -1, msgText, -1, serverIP, account);
    }

    public static void displayCredentialsDialog(IPrintBaseFragmentActivity rootActivity, String msgText, int resIdTextColor, String serverIP, IPrintAccount account) {
        displayCredentialsDialogInternal(rootActivity, -1, msgText, resIdTextColor, serverIP, account);
    }

    /**
     * The message is chosen in this order: text with a colour when the colour id is positive, then
     * plain text, then a message resource id when positive, then a dialog with no message. The
     * fields are filled after the dialog is shown.
     */
    private static void displayCredentialsDialogInternal(IPrintBaseFragmentActivity rootActivity, int resIdMsg, String msgText, int resIdTextColor, String serverIP, IPrintAccount account) {
        // Popup dialog for the user to input user name and pwd
        if (msgText != null) {
            if (resIdTextColor > 0) {
                //Display error message as text String - with color option
                rootActivity.showCredentialsDialog(msgText, resIdTextColor, serverIP);
            } else {
                //Display error message as text String - without color option
                rootActivity.showCredentialsDialog(msgText, serverIP);
            }
        } else {
            if (resIdMsg > 0) {
                rootActivity.showCredentialsDialog(resIdMsg, serverIP);
            } else {
                rootActivity.showCredentialsDialog(serverIP);
            }
        }

        //Set the default user name and passwords
        String user = null;
        String pwd = null;

        // The caller's account supplies the starting user name. Its password is never placed in
        // the field.
        if (account != null) {
            user = account.getUser();
        }

        // Without managed configuration, the account's user name is filled in and left editable.
        MDMConfig mdmConfig = IPrintContext.getInstance().getMDMConfig();
        if (mdmConfig != null) {
            // A per-server entry wins. The default user and password are consulted only when this
            // server has no entry at all, even if the entry has an empty USER.
            MDMConfig.ServerConfigInfo serverConfigInfo = mdmConfig.getServerInfo(serverIP);

            // Under lockdown, a managed user name is shown read-only and a managed password is
            // filled in.
            boolean isLockdown = mdmConfig.getSecurityPolicy().isConfigLocked();
            boolean isMDMSet = false;

            if (serverConfigInfo != null) {
                if (!TextUtils.isEmpty(serverConfigInfo.USER)) {
                    isMDMSet = true;
                    user = serverConfigInfo.USER; //if mdm config present - overwrite the account user
                }
                if (!TextUtils.isEmpty(serverConfigInfo.PASSWORD)) {
                    pwd = serverConfigInfo.PASSWORD; //if mdm config present - use its password
                }
            } else if (mdmConfig.isDefaultUserReceivedFromMDM()) {
                isMDMSet = true;
                user = mdmConfig.getDefaultuser(); //get default username
                if (mdmConfig.isDefaultPasswordReceivedFromMDM()) {
                    pwd = mdmConfig.getDefaultpassword();  //get default password
                }
            }
            // A user name from managed configuration is editable only when the configuration is
            // not locked. One from the account is always editable. Example: a server entry with
            // empty USER keeps the account user, isMDMSet stays false, and the field is editable.
            if (!TextUtils.isEmpty(user)) {
                if (isMDMSet) {
                    rootActivity.setLoginUserNameEditTextField(user, !isLockdown);
                } else {
                    rootActivity.setLoginUserNameEditTextField(user, true);
                }
            }

            // A managed password is filled in, read-only, only under lockdown. Without lockdown
            // the password field is left untouched.
            if (!TextUtils.isEmpty(pwd) && isLockdown) {
                rootActivity.setLoginPasswordEditTextField(pwd, false);
            }
        } else {
            if (!TextUtils.isEmpty(user)) {
                //MDM configuration not present. Set user name from db
                rootActivity.setLoginUserNameEditTextField(user, true);
            }
        }

    }

    /**
     * This API will retrieve from local memory first. If it's not already in local memory will try to retrieve it from db.
     *
     * @param context        - Application context
     * @param serverId       - Server id of the account
     */
    public static IPrintAccount getCredentials(Context context, int serverId) {
        // The cache is checked first, and the database is read only on a miss.
        IPrintAccount account = IPrintAccount.getCredentialsFromMemory(serverId);
        if (account == null) {
            IPrintLogger.debug(LOG_TAG, "Not present in Local memory. Lets try from DB");
            // Whatever the database returns is put into the cache, including a null result for an
            // unknown server.
            account = IPrintAccount.getAccountByServerID(context, serverId);
            //Whatever user is fetched from db, put in hash map for future use
            IPrintAccount.setCredentialsInMemory(account);
        }
        return account;

    }

    /**
     * This API will save the user/credentials to Local memory and DB
     *
     * @param context        - Application context
     * @param account        - IPrintAccount object
     * @param isPasswordSave - Is password save requested by user
     */
    public static void saveCredentials(Context context, IPrintAccount account, boolean isPasswordSave) {
        // The account goes into the cache before its password is possibly cleared. The database
        // write comes last.
        IPrintAccount.setCredentialsInMemory(account);
        if (!isPasswordSave) {
            IPrintLogger.debug(LOG_TAG, "saveCredentials - Skipping password save for user - " + account.getUser());
            // When the user declined to save it, the password is cleared on this account object
            // before it is written to the database.
            account.setPassword(null);
        }
        IPrintLogger.debug(LOG_TAG, "saveCredentials - Adding account user - " + account.getUser() + " to DB");
        // The database write uses the account as it stands after the step above, so a declined
        // password is stored as null.
        DatabaseHelper.insertOrUpdateUsers(context, account);   //we write whatever the user given to db
    }

    public static void displayToast(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void saveCertificate(Context context, IPrintCertificateException cert, String serverAddress) {
        if (cert != null) {
            // A null exception means there is nothing to save. Otherwise the first certificate of
            // the reported chain is stored as trusted for this server address.
            X509Certificate[] certChains = cert.getCertPath();

            // Trust the first certificate of the chain for this server
            IPrintContext.getInstance().saveTrustedCertificate(context, serverAddress, certChains[0]);
        }
    }

    public static void sendInfoNotification(Context context, String title, CharSequence text, String tickerText) {
        // The channel id "info" must match the channel created further down. On Android 8 and
        // later, a notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "info").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(text);
        if (tickerText != null) {
            mBuilder.setTicker(tickerText);
        }
        mBuilder.setAutoCancel(true);
        // On Android 8 and later, sound, vibration and lights follow the channel's settings, so
        // these defaults matter only on earlier versions.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        Intent intent = new Intent();
        // Android 12 and later require PendingIntents to declare mutability. With request code 0
        // and an equal Intent, UPDATE_CURRENT reuses any existing PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pending);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later show a notification only on a channel the app created; creating it
        // again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("info",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The id is the current time in seconds. Two notifications posted in the same second share
        // an id, so the later replaces the earlier; ones from different seconds appear side by
        // side.
        mNotificationManager.notify((int) (System.currentTimeMillis() / 1000), mBuilder.build());
    }

    /**
     * generateProxyHeader builds an http proxy from the proxy url.
     *
     * @param proxyUrl proxy url
     * @return the proxy, or null if the url is empty or malformed
     */
    public static Proxy generateProxyHeader(String proxyUrl) {

        // Null, empty or whitespace-only input returns null without trying to parse.
        if ((proxyUrl == null) || (proxyUrl.trim().isEmpty())) {
            return null;
        }

        Proxy httpProxy = null;
        try {
            URL url = new URL(proxyUrl);
            // Only the host and port are used, and even an https URL becomes an HTTP-type proxy.
            // getPort() is -1 when the URL has no port, which isValidProxyURL rejects. This
            // InetSocketAddress constructor resolves the host name, so the call can block on DNS.
            httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort()));
        } catch (MalformedURLException e) {
            // The URL is logged with "Proxy URL: " as the tag, then the exception is logged under
            // the class tag. The method then returns null.
            IPrintLogger.debug("Proxy URL: ", proxyUrl);
            IPrintLogger.debug(LOG_TAG, "generate Proxy Header exception", e);
        }
        return httpProxy;
    }

    public static boolean isValidProxyURL(String proxyUrl) {

        boolean bValid = false;

        if ((proxyUrl == null) || (proxyUrl.trim().isEmpty())) {
            return bValid;
        }

        try {
            URL url = new URL(proxyUrl);

            // Throws URISyntaxException for urls that are not valid URIs
            url.toURI();

            String scheme = url.getProtocol();

            // Reusing isValidServerURL on the host also rejects single-character hosts,
            // underscores and bracketed IPv6 literals.
            if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && !(url.getHost().trim().isEmpty())
                    && (url.getPort() != -1)
                    && (isValidServerURL(url.getHost()))) {
                bValid = true;
            } else {
                bValid = false;
            }

        } catch (MalformedURLException |URISyntaxException e) {
            IPrintLogger.debug("Proxy URL: ", proxyUrl);
            IPrintLogger.debug(LOG_TAG, "is Valid ProxyURL check exception", e);
            // Parse failures are logged and simply reported as invalid.
            bValid = false;
        }

        return bValid;
    }
}
