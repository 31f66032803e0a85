/*
 * Walks through one server's management screen, opened from that server's row in Settings. A
 * server is added together with one stored print job. The test then checks the user shown in the
 * summary, clears the saved password, disables the server and removes it, verifying each step in
 * the app's stores. Finally the removal result goes back to Settings, and the server's row must be
 * gone. It reuses SettingsTest's static helpers openSettings, fragment, row and press, so rows are
 * found and "alert_dialog" confirmations answered the same way in both tests. try-with-resources
 * closes the server even when an assertion fails.
 */
package com.novell.iprint.android.ui.page.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printserver.PrintServerStandIn;

/** Job 12: managing one server from its row in Settings. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagementTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.pastFirstRun();
        // The in-memory credentials are cleared first, so an account from an earlier test cannot
        // carry over.
        IPrintAccount.resetInMemoryCredentials();
    }

    @Test
    public void serverRowShowsTheUserClearsThePasswordSwitchesAndRemovesTheServer() throws Exception {
        try (PrintServerStandIn server = AppTestSupport.startServer()) {
            PrintServer printServer = AppTestSupport.addServer(server);
            int serverId = printServer.getServerId();
            PrintJob job = new PrintJob();
            job.setJobName("report.pdf");
            // The job hangs off the server's first stored printer, so index 0 needs at least one
            // printer. Removing the server must then delete this job too.
            job.setPrinterId(PrinterItem.getPrintersFromServerId(context, serverId)[0].getPrinterId());
            // The returned id is narrowed to int for the later lookup by id.
            int jobId = DatabaseHelper.insertOrUpdatePrintJobItem(context, job).intValue();

            SettingsActivity settings = SettingsTest.openSettings();
            SettingsFragment settingsFragment = SettingsTest.fragment(settings);
            // Settings keys each server's row by its address, so the row is found with
            // server.server().
            SettingsTest.row(settingsFragment, server.server()).performClick();
            Intent manage = shadowOf(settings).getNextStartedActivity();
            ServerManagementActivity activity =
                    Robolectric.buildActivity(ServerManagementActivity.class, manage).setup().get();
            ServerManagementFragment fragment = (ServerManagementFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.serverFragment);

            TextView user = SettingsTest.row(fragment, context.getString(R.string.user_preference_key))
                    .findViewById(android.R.id.summary);
            assertEquals(AppTestSupport.USER, user.getText().toString());

            SettingsTest.row(fragment, context.getString(R.string.clear_password_preference_key)).performClick();
            // Clearing asks for confirmation first; the positive button confirms it.
            SettingsTest.press(activity, AlertDialog.BUTTON_POSITIVE);
            assertNull(IPrintAccount.getCredentials(context, serverId).getPassword());
            // With no password left, the clear row turns disabled.
            assertFalse(SettingsTest.row(fragment, context.getString(R.string.clear_password_preference_key)).isEnabled());

            SettingsTest.row(fragment, context.getString(R.string.server_status_preference_key)).performClick();
            // The status row switches the server off on a single click, with no confirmation.
            assertFalse(PrintServer.getServerInfo(context, server.server()).isServerEnabled());

            SettingsTest.row(fragment, context.getString(R.string.remove_server_preference_key)).performClick();
            SettingsTest.press(activity, AlertDialog.BUTTON_POSITIVE);
            // Confirming the removal finishes the screen. Every store tied to the server must then
            // be empty: record, printers, job, credentials and trusted certificate.
            assertTrue(activity.isFinishing());
            assertNull(PrintServer.getServerInfo(context, server.server()));
            assertNull(PrinterItem.getPrintersFromServerId(context, serverId));
            assertNull(PrintJob.getPrintJobById(context, jobId));
            assertNull(IPrintAccount.getCredentials(context, serverId));
            assertNull(IPrintContext.getInstance().getTrustedCertificate(context, server.server()));

            // The screen's own result is handed back to Settings, which must then drop the
            // server's row but keep the add-server row.
            shadowOf(settings).receiveResult(manage, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            assertNull(settingsFragment.findPreference(server.server()));
            assertNotNull(settingsFragment.findPreference(context.getString(R.string.add_server_button_preference_key)));
        }
    }
}
