/*
 * Tests the Settings screen reached from Home's drawer, and the crash report that debug logging
 * turns on. Its static helpers are shared with ServerManagementTest. openSettings follows the
 * drawer item, fragment gets the preference fragment, row scrolls a preference into view and
 * returns its row view, and press answers the "alert_dialog" confirmation. Clicks are wrapped in
 * main-looper idles because list updates and dialogs are posted rather than run at once. tearDown
 * switches logging off, deletes the log file and clears the default uncaught-exception handler, so
 * the crash handler that logging installs does not reach later tests.
 */
package com.novell.iprint.android.ui.page.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintCrashReportUtil;
import com.novell.iprint.android.log.IPrintFileLogUtility;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.ui.page.license.LicensePageActivity;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

import printserver.PrintServerStandIn;

/** Job 11: Settings, opened from the drawer, and job 17, the crash report it can turn on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.pastFirstRun();
        IPrintAccount.resetInMemoryCredentials();
        AppTestSupport.clearFileProviderCache();
    }

    @After
    public void tearDown() {
        IPrintLogger.disableLogging();
        IPrintFileLogUtility.getInstance().removeLogFile();
        // The debug-log tests install a handler of their own, so clearing it returns the thread to
        // having no default handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Opens the drawer's Settings item from Home. */
    static SettingsActivity openSettings() {
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * The cast is unchecked: F is inferred from the caller's target type, so a mismatch surfaces
     * at the call site as a ClassCastException.
     */
    static <F extends PreferenceFragmentCompat> F fragment(SettingsActivity activity) {
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    /** The row the user sees for a preference, scrolled into view. */
    static View row(PreferenceFragmentCompat fragment, String key) {
        // Idling first lets pending preference changes reach the adapter before the position is
        // looked up by key.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // Scrolling and idling lays the row out. Without this, findViewHolderForAdapterPosition
        // returns null for a row off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Answers the confirmation shown by this screen; a screen of an earlier test may show a later dialog. */
    static void press(FragmentActivity screen, int button) {
        // Idling first lets the dialog fragment's commit run, so it can be found by its tag;
        // idling after lets the click's effects finish.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirmation = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        ((AlertDialog) confirmation.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheVersionOpenTheirPagesAndAddAndSwitchOffAServer() throws Exception {
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);

        // The "version" row shows the app version as its summary.
        assertEquals("1.0", ((TextView) row(fragment, "version").findViewById(android.R.id.summary)).getText());
        row(fragment, context.getString(R.string.app_license_preference_key)).performClick();
        // Each license row starts its page with a distinct intent type: "licensePage" for the
        // app's license, "thirdPartyLicensePage" for third-party licenses.
        assertEquals("licensePage", shadowOf(settings).getNextStartedActivity().getType());
        row(fragment, context.getString(R.string.third_party_license_preference_key)).performClick();
        Intent thirdParty = shadowOf(settings).getNextStartedActivity();
        assertEquals(LicensePageActivity.class.getName(), thirdParty.getComponent().getClassName());
        assertEquals("thirdPartyLicensePage", thirdParty.getType());

        row(fragment, context.getString(R.string.add_server_button_preference_key)).performClick();
        Intent add = shadowOf(settings).getNextStartedActivity();
        assertEquals(AddServerActivity.class.getName(), add.getComponent().getClassName());
        try (PrintServerStandIn server = AppTestSupport.startServer()) {
            // The server is stored as the add-server screen stores it, which returns its address.
            AppTestSupport.addServer(server);
            // This imitates the add screen's reply: result code 1 with the address under
            // "iprintserveraddress_". Settings then shows a row keyed by that address.
            shadowOf(settings).receiveResult(add, 1, new Intent().putExtra("iprintserveraddress_", server.server()));

            // The row's switch widget disables the server. With its only server disabled, the
            // printers screen shows servers_disabled_error in its empty view.
            row(fragment, server.server()).findViewById(R.id.switchWidget).performClick();
            assertFalse(PrintServer.getServerInfo(context, server.server()).isServerEnabled());
            PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class).setup().get();
            TextView empty = printers.findViewById(R.id.emptyView);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(context.getString(R.string.servers_disabled_error), empty.getText().toString());
        }
    }

    @Test
    public void proxyDialogStoresAValidAddressRefusesAnInvalidOneAndClearsOnEmpty() {
        SettingsFragment fragment = fragment(openSettings());
        String proxyKey = context.getString(R.string.proxy_preference_key);
        ProxyManager proxy = new ProxyManager();

        // Turning the switch on opens the proxy dialog. The idle lets it show, so it is the latest
        // dialog.
        row(fragment, proxyKey).findViewById(R.id.proxy_switchWidget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText address = ShadowDialog.getLatestDialog().findViewById(R.id.proxyAddress);
        address.setText("proxy.example.com");
        ShadowDialog.getLatestDialog().findViewById(R.id.proxy_ok).performClick();
        // An address without scheme and port is refused with the error on the field, and nothing
        // is stored. The same dialog stays open for the next try.
        assertEquals(context.getString(R.string.proxy_error_message), address.getError());
        assertNull(proxy.getProxyAddress(context));

        address.setText("http://proxy.example.com:3128");
        ShadowDialog.getLatestDialog().findViewById(R.id.proxy_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A full http URL with a port is stored as the enabled proxy and becomes the row's title.
        assertEquals("http://proxy.example.com:3128", proxy.getEnabledProxyAddress(context));
        View proxyRow = row(fragment, proxyKey);
        assertEquals("http://proxy.example.com:3128", ((TextView) proxyRow.findViewById(android.R.id.title)).getText());

        // Clicking the row, not the switch, reopens the dialog with the stored address in it.
        proxyRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        address = ShadowDialog.getLatestDialog().findViewById(R.id.proxyAddress);
        assertEquals("http://proxy.example.com:3128", address.getText().toString());
        address.setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.proxy_ok).performClick();
        // An empty address clears the stored proxy and also turns the proxy off.
        assertNull(proxy.getProxyAddress(context));
        assertFalse(proxy.isProxyEnabled(context));
    }

    @Test
    public void debugLogCanBeTurnedOnMailedTurnedOffAndDeleted() {
        // External storage is reported as mounted, so the log file under getExternalFilesDir can
        // be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A no-op handler stands in place of the default, so the test can check that turning
        // logging off restores this exact object.
        Thread.UncaughtExceptionHandler platform = (thread, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(platform);
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        String mailKey = context.getString(R.string.send_email_log_file_preference_key);
        String deleteKey = context.getString(R.string.delete_debug_log_preference_key);
        // The mail row stays disabled until logging has produced a log.
        assertFalse(row(fragment, mailKey).isEnabled());

        row(fragment, context.getString(R.string.debug_toggler_preference_key)).performClick();
        assertTrue(IPrintLogger.isLoggingEnabled());
        File log = new File(context.getExternalFilesDir(null), "log/iprintlogfile.txt");
        // Enabling logging writes to log/iprintlogfile.txt at once.
        assertTrue(log.length() > 0);

        row(fragment, mailKey).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The mail intent comes wrapped in a chooser. Inside it is a SEND_MULTIPLE with exactly
        // one stream attached.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        row(fragment, context.getString(R.string.debug_toggler_preference_key)).performClick();
        assertFalse(IPrintLogger.isLoggingEnabled());
        // the crash handler goes, and the handler it replaced is back
        assertSame(platform, Thread.getDefaultUncaughtExceptionHandler());
        row(fragment, deleteKey).performClick();
        // Deleting asks for confirmation. Once confirmed, the file is gone and the delete row
        // turns disabled.
        press(settings, AlertDialog.BUTTON_POSITIVE);
        assertFalse(log.exists());
        assertFalse(row(fragment, deleteKey).isEnabled());
    }

    /** Job 17: with debug logging switched on, a crash opens the crash report. */
    @Test
    public void anUncaughtExceptionOpensTheCrashReportToForceCloseOrMailTheLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsFragment fragment = fragment(openSettings());
        row(fragment, context.getString(R.string.debug_toggler_preference_key)).performClick();

        // Enabling logging installs a default uncaught-exception handler; calling it directly acts
        // as a crash. ShadowProcess records the kill instead of ending the test, and the crash
        // report is started from the application.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IPrintCrashReportUtil.class.getName(), report.getComponent().getClassName());

        IPrintCrashReportUtil closing = Robolectric.buildActivity(IPrintCrashReportUtil.class, report).setup().get();
        // On the report's dialog, the negative button force-closes: the report screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closing.isFinishing());

        // A second report screen is built from the same intent. Its positive button mails the log,
        // which must already contain the exception message, and then finishes.
        IPrintCrashReportUtil mailing = Robolectric.buildActivity(IPrintCrashReportUtil.class, report).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(mailing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        File log = new File(context.getExternalFilesDir(null), "log/iprintlogfile.txt");
        // The bytes are decoded with the platform default charset, which is enough to find the
        // ASCII "boom".
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("boom"));
        assertTrue(mailing.isFinishing());
    }
}
