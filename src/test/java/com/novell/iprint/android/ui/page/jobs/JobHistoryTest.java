/*
 * Drives the job history page, opened from Home's drawer, against one PrintServerStandIn server.
 * Jobs are submitted to the server and written to the local database the way printedJob builds
 * them, then the page's status poll and its delete button are used. setUp clears static
 * credentials and the sync flag and starts and registers a fresh server, and tearDown stops it.
 * row and status idle the main looper and lay out the RecyclerView by hand before finding a row by
 * job name. signInWhenAsked waits for the credentials dialog and answers it with the correct
 * password.
 */
package com.novell.iprint.android.ui.page.jobs;

import static com.novell.iprint.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.service.IPrintService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printserver.PrintServerStandIn;

/** Job history (job 8): the status poll and cancelling a pending job against the print server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobHistoryTest {

    /**
     * Shared by the helpers and the lambdas given to waitUntil, for database access and string
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PrintServerStandIn server;
    /**
     * Database id of the server, which printedJob uses to find its printers and which the stale
     * accounts in the tests use.
     */
    private int serverId;

    @Before
    public void setUp() throws Exception {
        // Credentials held in memory are static, so each test starts with none and sets stale ones
        // itself where it needs them.
        IPrintAccount.resetInMemoryCredentials();
        // The flag is static, so it is cleared here to keep a value left by an earlier test out of
        // this one.
        IPrintService.setJobSyncInProgress(false);
        pastFirstRun();
        // With this setting, the asserts in the first test expect the Office job to show Completed
        // after polling while the FollowMe job stays Pending.
        server = startServer("completeAfterPolls=0");
        serverId = addServer(server).getServerId();
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so every one is stopped here.
        server.stop();
    }

    @Test
    public void showsPolledStatesAndCancelsAPendingJobAfterSigningIn() throws Exception {
        // Both values are local row ids, used later to read each job's stored state back.
        int printed = printedJob("Office", "report.pdf");
        int held = printedJob("FollowMe", "notes.pdf");
        // The password was changed on the server since it was saved.
        IPrintAccount.setCredentialsInMemory(new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old"), serverId));

        // setup() takes Home through its lifecycle to resumed, and the drawer action then shows
        // the job history page inside it.
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_job_history, 0);
        // status returns null while a row is missing, and calling equals on the expected string
        // treats that as not yet matched without throwing.
        waitUntil(() -> app.getString(R.string.completed).equals(status(home, "report.pdf"))
                && app.getString(R.string.pending).equals(status(home, "notes.pdf")));
        // The poll must also write the finished state, 9, back to the local row, not just change
        // the label.
        assertEquals(9, PrintJob.getPrintJobById(app, printed).getJobState());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Only the finished job is expected to post a notification, so the count is exactly one.
        assertEquals(1, shadowOf(notifications).size());
        // Android 8 and later drop a notification whose channel the app has not created.
        Notification completed = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(completed.getChannelId());
        // Robolectric returns a channel only when the app has created it, so a null here would
        // mean the notification is posted to a missing channel.
        assertNotNull(notifications.getNotificationChannel(completed.getChannelId()));

        // The cancel for the pending job is refused because the stale password sits in memory,
        // which makes the page ask for credentials.
        row(home, "notes.pdf").findViewById(R.id.deleteButton).performClick();
        signInWhenAsked(home);
        // After signing in the cancel must still go through: the label shows Canceled, the row
        // holds state 7, and the server marks the job.
        waitUntil(() -> app.getString(R.string.canceled).equals(status(home, "notes.pdf")));
        assertEquals(7, PrintJob.getPrintJobById(app, held).getJobState());
        // server.jobs() lists jobs in submit order, so index 1 is notes.pdf, the second job
        // printedJob sent.
        assertEquals(PrintServerStandIn.CANCELED, server.jobs().get(1).state());
    }

    /** Delete is tapped on a second pending job before the first one's result comes back: each is marked cancelled. */
    @Test
    public void cancelsEachOfTwoPendingJobsDeletedOneAfterTheOther() throws Exception {
        int notes = printedJob("FollowMe", "notes.pdf");
        int memo = printedJob("FollowMe", "memo.pdf");

        // Unlike the first test, no stale account is placed in memory, so no prompt is answered
        // here.
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_job_history, 0);
        waitUntil(() -> app.getString(R.string.pending).equals(status(home, "notes.pdf"))
                && app.getString(R.string.pending).equals(status(home, "memo.pdf")));

        // Both taps happen before the looper runs, so the second delete begins while the first
        // cancel has not yet returned.
        row(home, "notes.pdf").findViewById(R.id.deleteButton).performClick();
        row(home, "memo.pdf").findViewById(R.id.deleteButton).performClick();
        waitUntil(() -> app.getString(R.string.canceled).equals(status(home, "notes.pdf"))
                && app.getString(R.string.canceled).equals(status(home, "memo.pdf")));
        // Each local row must end in state 7; one cancel result must not overwrite the other.
        assertEquals(7, PrintJob.getPrintJobById(app, notes).getJobState());
        assertEquals(7, PrintJob.getPrintJobById(app, memo).getJobState());
    }

    /** Delete is tapped on two pending jobs; the first asks for the password, the second is printed meanwhile. */
    @Test
    public void thePasswordAskedForTheFirstOfTwoDeletedJobsCancelsThatJob() throws Exception {
        int notes = printedJob("FollowMe", "notes.pdf");
        int memo = printedJob("FollowMe", "memo.pdf");
        // The password was changed on the server since it was saved.
        IPrintAccount.setCredentialsInMemory(new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old"), serverId));

        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_job_history, 0);
        waitUntil(() -> app.getString(R.string.pending).equals(status(home, "notes.pdf"))
                && app.getString(R.string.pending).equals(status(home, "memo.pdf")));

        // Fetched before the first delete, so the second tap goes to the view that showed memo
        // when notes was tapped.
        View memoRow = row(home, "memo.pdf");
        row(home, "notes.pdf").findViewById(R.id.deleteButton).performClick();
        memoRow.findViewById(R.id.deleteButton).performClick();
        // The status poll finds memo printed before its cancel goes out.
        PrintJob printedMemo = PrintJob.getPrintJobById(app, memo);
        // State 9 is the value the first test reads for a completed job; writing it straight to
        // the database leaves memo no longer pending by the time credentials are given.
        printedMemo.setJobState(9);
        DatabaseHelper.insertOrUpdatePrintJobItem(app, printedMemo);
        // One sign-in answers the prompt raised by the first delete; afterwards only notes must
        // reach 7 and be cancelled on the server.
        signInWhenAsked(home);
        waitUntil(() -> PrintJob.getPrintJobById(app, notes).getJobState() == 7);
        // Index 0 is notes.pdf, the first job submitted in this test.
        assertEquals(PrintServerStandIn.CANCELED, server.jobs().get(0).state());
    }

    /** A job as the print page leaves it: sent to the server and its row written with the server's job id. */
    private int printedJob(String printer, String name) throws Exception {
        PrintJob job = new PrintJob();
        // The printer is looked up by name within this server, so the row points at the same
        // printer the job is sent to below.
        job.setPrinterId(PrinterItem.getPrinterItemByNameAndServer(app, printer, serverId).getPrinterId());
        job.setJobName(name);
        job.setJobMimeType("application/pdf");
        job.setJobSubmittedTime(System.currentTimeMillis());
        // Matches the four bytes of the body submitted below.
        job.setPrintFileSize(4);
        // Every job here starts in state 5 before the page polls it.
        job.setJobState(5);
        // The id the server returns is stored so the page's poll and cancel can refer to this job
        // on the server.
        job.setJobIdInServer(server.submit(printer, USER, name, "application/pdf", "%PDF".getBytes()).id());
        // The row id returned here is the key that getPrintJobById takes later.
        return DatabaseHelper.insertOrUpdatePrintJobItem(app, job).intValue();
    }

    /** Types the password into the sign-in prompt once it shows, and presses OK. */
    private static void signInWhenAsked(IPrintHomeActivity home) {
        // The dialog fragment appears only after the server refuses a request, so its tag is
        // waited for before the dialog is read.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("get_credentials_dialog_tag") != null);
        AlertDialog login = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("get_credentials_dialog_tag")).getDialog();
        ((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
        // Only the password is typed; the user name field keeps what the dialog shows.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View row(IPrintHomeActivity home, String name) {
        // Runs queued main-thread work first, so adapter changes posted after a poll are applied
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.jobHistoryRecylerView);
        // Null while the job history page is not showing yet, so waitUntil can keep trying instead
        // of failing.
        if (list == null) {
            return null;
        }
        // Robolectric does no layout pass of its own, so without measure and layout the list would
        // have no children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by job name, so names must be unique within a test; contentEquals
            // compares the shown CharSequence directly.
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.jobName)).getText())) {
                return list.getChildAt(i);
            }
        }
        // Also null when no bound row has the name, as before the first poll fills the list.
        return null;
    }

    private static String status(IPrintHomeActivity home, String name) {
        View row = row(home, name);
        // Null when the row is missing, which the callers' expected.equals(...) checks treat as
        // not yet.
        return row == null ? null : ((TextView) row.findViewById(R.id.jobStatus)).getText().toString();
    }
}
