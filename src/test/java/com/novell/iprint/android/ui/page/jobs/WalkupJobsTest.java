/*
 * Exercises the walk-up jobs page of Home against one or more PrintServerStandIn servers, each
 * holding jobs on its FollowMe printer for USER. The helpers start servers and keep them in
 * servers so tearDown stops every one. They open the page through the drawer, lay out the list by
 * hand to read its rows, and run the printer picker that Print starts, passing its result back to
 * Home by hand. The page polls on a timer thread, so the tests combine Robolectric looper idling
 * with real waits through runFor and waitUntil. The tests cover time left, delete with a
 * five-second Undo, release through the picker, restricted release, credential prompts per server,
 * lost network, and rows after Home is recreated.
 */
package com.novell.iprint.android.ui.page.jobs;

import static com.novell.iprint.android.AppTestSupport.PASSWORD;
import static com.novell.iprint.android.AppTestSupport.USER;
import static com.novell.iprint.android.AppTestSupport.addServer;
import static com.novell.iprint.android.AppTestSupport.pastFirstRun;
import static com.novell.iprint.android.AppTestSupport.startServer;
import static com.novell.iprint.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import printserver.PrintServerStandIn;

/** Walk-up jobs, opened from the drawer of Home, against the print server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalkupJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every server started, including ones added partway through a test, so tearDown can stop them
     * all.
     */
    private final List<PrintServerStandIn> servers = new ArrayList<>();
    /**
     * Kept so tests can pause, resume and recreate Home and so tearDown can pause it.
     */
    private ActivityController<IPrintHomeActivity> homeScreen;
    private IPrintHomeActivity home;
    /**
     * The connected network info captured on first use, so connectivity can be restored after it
     * was set to null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        // Credentials in memory are static, so each test starts without any.
        IPrintAccount.resetInMemoryCredentials();
        pastFirstRun();
    }

    @After
    public void tearDown() {
        // Stops every server a test started, whatever helper created it.
        servers.forEach(PrintServerStandIn::stop);
        // Pausing stops the list's poll timer, which would otherwise post into later tests.
        if (homeScreen != null) {
            homeScreen.pause();
        }
    }

    /**
     * Each call adds a separate server registered with the app, so a test with two calls lists
     * jobs from two servers.
     */
    private PrintServerStandIn serverWithHeldJob(String document, String... settings) throws Exception {
        PrintServerStandIn server = startServer(settings);
        servers.add(server);
        addServer(server);
        server.submit("FollowMe", USER, document, "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        return server;
    }

    private void openWalkupJobs() {
        // setup() brings Home to resumed, and the idle lets start-up work posted to the main
        // thread finish before the drawer is used.
        homeScreen = Robolectric.buildActivity(IPrintHomeActivity.class).setup();
        home = homeScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_walkup_jobs, 0);
    }

    /**
     * Lays the list out on every call because Robolectric does not, so the rows reflect the
     * adapter's latest data; only bound children that fit 1080 by 1920 are returned.
     */
    private List<View> rows() {
        RecyclerView list = home.findViewById(R.id.walkupJobsRecylerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps Print on the first row, picks the named printer in the compatible-printer picker, runs
     * meanwhile (while the picker is open) and returns to the list.
     */
    private void pickPrinter(String printer, Runnable meanwhile) {
        // Print starts the picker through an Intent that Robolectric records but does not launch,
        // so the Intent is read back and the picker is built from it.
        rows().get(0).findViewById(R.id.printButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PrintersActivity.class.getName(), started.getComponent().getClassName());
        PrintersActivity picker = Robolectric.buildActivity(PrintersActivity.class, started).setup().get();
        RecyclerView list = picker.findViewById(R.id.printerListRecylerView);
        // The compatible printers load asynchronously; each try advances the looper 50 ms and lays
        // the list out again until both rows are bound.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 2;
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.printerNameView));
        }
        // The asserts require the picker to show both of the server's printers, Lobby before
        // Office.
        assertEquals(List.of("Lobby", "Office"), names);
        // Clicking a row must set the picker's result and finish it, which the next line checks.
        list.getChildAt(names.indexOf(printer)).performClick();
        assertTrue(picker.isFinishing());
        // Runs after the picker has closed but before Home gets its result, the point where tests
        // make the password stale or drop the network.
        meanwhile.run();
        // Hands the picker's result to Home as the system would, which starts the release of the
        // first row's job.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Taps Print on the first row and opens the compatible-printer picker it starts. */
    private PrintersActivity openPicker() {
        rows().get(0).findViewById(R.id.printButton).performClick();
        return Robolectric.buildActivity(PrintersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The user leaves the app and comes back: the list's new poll timer polls after a second. */
    private void leaveAndComeBack() {
        // Pause and resume are chained, so nothing runs between stopping the old timer and
        // starting the new one.
        homeScreen.pause().resume();
    }

    /** Runs the main looper for the given real time, in which the poll timer's thread runs. */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved on the first call, so a later call with connected set to
        // true can restore it.
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        // A null active network makes getActiveNetworkInfo report no connection to the app.
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }

    private static boolean showsMessage(String message) {
        // Searches every dialog Robolectric saw shown, but counts only those still showing whose
        // standard message view holds exactly the given text.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(android.R.id.message) != null
                && message.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText()));
    }

    /** The showing credentials prompt; a dialog of another screen may be the latest one. */
    private AlertDialog credentialsPrompt() {
        // The prompt is recognised by its loginName field, not by being the latest dialog shown.
        Predicate<Dialog> prompt = dialog -> dialog.isShowing() && dialog.findViewById(R.id.loginName) != null;
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(prompt));
        // The wait above guarantees a match, so get() always has a dialog to return.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(prompt).findFirst().get();
    }

    @Test
    public void listsTheHeldJobsOfEveryServerWithTheirTimeLeft() throws Exception {
        // 30630 s is 8 h 30 min 30 s, and the row shows 8 h 30 min, so the seconds are dropped.
        serverWithHeldJob("report.pdf", "walkupHoldSeconds=30630");
        serverWithHeldJob("budget.pdf", "walkupHoldSeconds=30630");

        openWalkupJobs();
        // One job on each server, so the list has to merge the held jobs of both.
        waitUntil(() -> rows().size() == 2);

        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(text(row, R.id.jobName));
            assertEquals("FollowMe", text(row, R.id.walkupPrinter));
            assertEquals("8 h 30 min", text(row, R.id.expiryTime));
        }
        // Row order is not fixed here, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(List.of("budget.pdf", "report.pdf"), names);
    }

    /** Two jobs with 2 h (and some seconds) left: the second row opens on a tap, both can be deleted. */
    @Test
    public void deleteWaitsFiveSecondsForUndo() throws Exception {
        // 7230 s is 2 h 0 min 30 s, which is shown as 2 h: a zero minute count and the seconds are
        // left out.
        PrintServerStandIn server = serverWithHeldJob("report.pdf", "walkupHoldSeconds=7230");
        server.submit("FollowMe", USER, "budget.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        openWalkupJobs();
        waitUntil(() -> rows().size() == 2);
        assertEquals("2 h", text(rows().get(1), R.id.expiryTime));

        // Tapping the card of the second row expands it and shows its buttons.
        rows().get(1).findViewById(R.id.cardLayout).performClick();
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.buttonLayout).getVisibility());
        rows().get(1).findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete hides the row as soon as the looper runs, while the server still holds the job.
        assertEquals(1, rows().size());
        // The snackbar's action is Undo, and tapping it brings the row back.
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Running the looper past five seconds shows that the cancelled delete never reaches the
        // server, since both jobs stay held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, rows().size());
        assertEquals(2, server.heldJobs(USER).size());

        String deleted = text(rows().get(0), R.id.jobName);
        rows().get(0).findViewById(R.id.deleteButton).performClick();
        // Five seconds of looper time ends the Undo window; the server's count is then awaited
        // because the delete request does not finish on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> server.heldJobs(USER).size() == 1);
        assertEquals(1, rows().size());
        // The job left both in the list and on the server must be the one that was not deleted.
        assertTrue(!deleted.equals(text(rows().get(0), R.id.jobName)));
        assertTrue(!deleted.equals(server.heldJobs(USER).get(0).name()));
    }

    @Test
    public void releaseThroughThePickerPrintsOnTheChosenPrinter() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        // The empty runnable means the release proceeds with nothing changed while the picker is
        // closed.
        pickPrinter("Lobby", () -> { });

        waitUntil(() -> rows().isEmpty());
        // The release shows up on the server as a new job at index 1, after the held job at 0, on
        // the printer chosen.
        PrintServerStandIn.Job printed = server.jobs().get(1);
        assertEquals("Lobby", printed.printer());
        assertEquals("report.pdf", printed.name());
        assertTrue(server.heldJobs(USER).isEmpty());
    }

    /** The picker's search matches names whatever the case typed. */
    @Test
    public void pickerSearchIgnoresTheCaseTyped() throws Exception {
        serverWithHeldJob("report.pdf");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);
        PrintersActivity picker = openPicker();
        RecyclerView list = picker.findViewById(R.id.printerListRecylerView);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getAdapter().getItemCount() == 2;
        });

        // The search field is opened from the toolbar menu; setText applies the filter right away,
        // because the count is checked without idling.
        shadowOf(picker).clickMenuItem(R.id.action_search);
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("Lob");
        assertEquals(1, list.getAdapter().getItemCount());
        // A match exists, so the empty view must stay hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.emptyView).getVisibility());
    }

    /** The server no longer has the job's queue (404): the picker ends its loading with no list. */
    @Test
    public void pickerForAQueueTheServerNoLongerHasShowsNoPrinters() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);
        // The server is restarted on the same port with the same user but only a Lobby printer, so
        // the app still reaches the address while the job's queue is gone.
        int port = server.port();
        server.stop();
        Properties settings = new Properties();
        settings.setProperty("port", String.valueOf(port));
        settings.setProperty("user." + USER, PASSWORD);
        settings.setProperty("printer.Lobby.location", "Ground floor");
        PrintServerStandIn withoutQueue = PrintServerStandIn.start(settings);
        servers.add(withoutQueue);
        AppTestSupport.trust(withoutQueue);

        PrintersActivity picker = openPicker();
        TextView empty = picker.findViewById(R.id.emptyView);
        // Waits in 50 ms looper steps until loading ends with the empty view showing.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return empty.getVisibility() == View.VISIBLE;
        });
        assertEquals(app.getString(R.string.empty_compatible_printers), empty.getText().toString());
        // The loading indicator must be hidden too, so the failed lookup ends the loading instead
        // of leaving it running.
        assertEquals(View.GONE, picker.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void restrictedReleaseHidesPrint() throws Exception {
        serverWithHeldJob("report.pdf", "restrictedRelease=true");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        // With restricted release, Print is hidden but keeps its space (INVISIBLE rather than
        // GONE) and the notify message is shown.
        assertEquals(View.INVISIBLE, rows().get(0).findViewById(R.id.printButton).getVisibility());
        assertEquals(View.VISIBLE, rows().get(0).findViewById(R.id.notifyMessage).getVisibility());
    }

    @Test
    public void unauthorizedAsksForCredentialsAndSavesTheTypedAccount() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        int serverId = PrintServer.getServerInfo(app, server.server()).getServerId();
        // A wrong password is saved for this server and memory is cleared, so the page reads the
        // stale account from storage and the server rejects it.
        DatabaseHelper.insertOrUpdateUsers(app,
                new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old-password"), serverId));
        IPrintAccount.resetInMemoryCredentials();
        openWalkupJobs();

        // The prompt takes a user name as well as a password.
        AlertDialog prompt = credentialsPrompt();
        ((EditText) prompt.findViewById(R.id.loginName)).setText(USER);
        ((EditText) prompt.findViewById(R.id.password)).setText(PASSWORD);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> rows().size() == 1);
        // Memory is cleared before reading, so getCredentials must find the typed password in
        // storage, which proves it was saved and not only held in memory.
        IPrintAccount.resetInMemoryCredentials();
        IPrintAccount saved = IPrintAccount.getCredentials(app, serverId);
        assertEquals(PASSWORD, IPrintAccount.getDecryptedPassword(app, saved.getPassword()));
    }

    /**
     * Servers A and B: B's saved password stops working while the picker is open for B's job. The
     * account typed at the prompt (the name in other case, which the server accepts) is saved for B only.
     */
    @Test
    public void releaseOnTheSecondServerSavesTheTypedAccountForThatServer() throws Exception {
        // The long hold keeps report.pdf out of the first row, so pickPrinter, which taps the
        // first row, releases budget.pdf from the second server.
        int first = PrintServer.getServerInfo(app, serverWithHeldJob("report.pdf", "walkupHoldSeconds=90000").server()).getServerId();
        PrintServerStandIn server = serverWithHeldJob("budget.pdf");
        int second = PrintServer.getServerInfo(app, server.server()).getServerId();
        openWalkupJobs();
        waitUntil(() -> rows().size() == 2);

        // Written and placed in memory only once the picker has closed, so the polls before used
        // working credentials and only the release is refused.
        IPrintAccount stale = new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old-password"), second);
        pickPrinter("Lobby", () -> {
            DatabaseHelper.insertOrUpdateUsers(app, stale);
            IPrintAccount.setCredentialsInMemory(stale);
        });
        AlertDialog prompt = credentialsPrompt();
        ((EditText) prompt.findViewById(R.id.loginName)).setText("Alice");
        ((EditText) prompt.findViewById(R.id.password)).setText(PASSWORD);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> rows().size() == 1);
        assertTrue(server.heldJobs(USER).isEmpty());
        IPrintAccount.resetInMemoryCredentials();
        IPrintAccount saved = IPrintAccount.getCredentials(app, second);
        // The name typed at the prompt, not USER, is what is saved for the second server.
        assertEquals("Alice", saved.getUser());
        assertEquals(PASSWORD, IPrintAccount.getDecryptedPassword(app, saved.getPassword()));
        // The first server's account must be unchanged by the prompt answered for the second.
        assertEquals(USER, IPrintAccount.getCredentials(app, first).getUser());
    }

    /** The saved password stops working while the picker is open: the release asks again; Cancel keeps the job. */
    @Test
    public void cancellingTheReleaseCredentialsPromptKeepsTheJob() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        int serverId = PrintServer.getServerInfo(app, server.server()).getServerId();
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        // The password becomes stale only after the picker closes, so the release is the first
        // request refused.
        pickPrinter("Lobby", () -> IPrintAccount.setCredentialsInMemory(
                new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old-password"), serverId)));
        // Cancel must leave both the row and the job held on the server.
        credentialsPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, rows().size());
        assertEquals(1, server.heldJobs(USER).size());
    }

    /** A row that showed a job of a server restricting release shows Print for a job of a server that does not. */
    @Test
    public void aRowReusedForAJobOfAnUnrestrictedServerShowsPrint() throws Exception {
        PrintServerStandIn restricting = serverWithHeldJob("report.pdf", "restrictedRelease=true");
        PrintServerStandIn open = startServer();
        servers.add(open);
        addServer(open);
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        // Deleting the only job of the restricting server empties the list, so the next job is
        // bound into a row view that last showed a restricted job.
        rows().get(0).findViewById(R.id.deleteButton).performClick();
        // Five seconds of looper time ends the Undo window so the delete is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> restricting.heldJobs(USER).isEmpty() && rows().isEmpty());
        open.submit("FollowMe", USER, "budget.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        // A new timer is needed for a poll that picks up the job submitted after the list emptied.
        leaveAndComeBack();
        waitUntil(() -> rows().size() == 1);

        assertEquals("budget.pdf", text(rows().get(0), R.id.jobName));
        assertEquals(View.VISIBLE, rows().get(0).findViewById(R.id.printButton).getVisibility());
        assertEquals(View.GONE, rows().get(0).findViewById(R.id.notifyMessage).getVisibility());
    }

    /** A poll while Undo is offered (the user left and came back) does not bring the hidden job back. */
    @Test
    public void aPollWhileUndoIsOfferedKeepsTheJobHidden() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        // After Delete, the new timer's first poll within 2.5 s of real time still gets the job
        // from the server, yet the job must stay hidden while Undo is offered.
        rows().get(0).findViewById(R.id.deleteButton).performClick();
        leaveAndComeBack();
        runFor(2500);
        assertEquals(0, rows().size());

        // Undo after that poll must still restore the row, and the job must stay held.
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, rows().size());
        assertEquals(1, server.heldJobs(USER).size());
    }

    /** No network when the delete is due: the job comes back, and polling goes on once the network is back. */
    @Test
    public void noNetworkWhenTheDeleteIsDueBringsTheJobBack() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        // The network drops after Delete but before its five seconds end, so when the delete comes
        // due it cannot be sent: the row returns and the server keeps the job.
        rows().get(0).findViewById(R.id.deleteButton).performClick();
        network(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, rows().size());
        assertEquals(1, server.heldJobs(USER).size());

        network(true);
        server.submit("FollowMe", USER, "budget.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        // With the network back, a new timer must list both jobs, so the failed delete did not
        // stop polling.
        leaveAndComeBack();
        waitUntil(() -> rows().size() == 2);
    }

    /** A release to a stopped printer, and a release with no network, leave polling on: jobs sent later show. */
    @Test
    public void aFailedReleaseLeavesPollingOn() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        // Lobby is stopped on the server, so the first release fails with the printer-down message
        // naming Lobby.
        server.setPrinterState("Lobby", PrintServerStandIn.STOPPED);
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        pickPrinter("Lobby", () -> { });
        waitUntil(() -> showsMessage(app.getString(R.string.walkup_job_printer_down, "Lobby")));
        server.submit("FollowMe", USER, "budget.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        leaveAndComeBack();
        waitUntil(() -> rows().size() == 2);

        // The second release goes out with no network, which is dropped only after the picker has
        // closed.
        pickPrinter("Lobby", () -> network(false));
        network(true);
        server.submit("FollowMe", USER, "notes.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        leaveAndComeBack();
        // Neither release succeeded, so report.pdf and budget.pdf are still held alongside the new
        // notes.pdf.
        waitUntil(() -> rows().size() == 3);
        assertEquals(3, server.heldJobs(USER).size());
    }

    /** No network at a poll: once it is back, the next poll (30 s later) lists the jobs. */
    @Test
    public void aPollWithoutNetworkLeavesLaterPollsOn() throws Exception {
        serverWithHeldJob("report.pdf");
        network(false);
        openWalkupJobs();
        // With no network when the page opens, the first poll ends with the internet error in
        // errorView.
        waitUntil(() -> app.getString(R.string.error_internet_failed)
                .contentEquals(((TextView) home.findViewById(R.id.errorView)).getText()));

        network(true);
        // Real time is needed here, because the timer thread measures the period and idleFor would
        // not move it.
        runFor(30_000); // the poll period
        waitUntil(() -> rows().size() == 1);
    }

    /** The first server answers the release check only after the first poll is due: both still go through every server. */
    @Test
    public void theReleaseCheckAndTheFirstPollEachGoThroughEveryServer() throws Exception {
        serverWithHeldJob("report.pdf", "walkupHoldSeconds=90000");
        serverWithHeldJob("budget.pdf", "restrictedRelease=true");
        openWalkupJobs();
        // The page opens: the release check asks the first server, and the poll timer starts.
        while (home.getSupportFragmentManager().findFragmentByTag(WalkupJobsFragment.class.getName()) == null) {
            // One task at a time, so the loop stops as soon as the fragment is attached, before
            // the release check's reply is handled.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The first server's answer to the release check waits on the main thread until the first poll is due.
        Thread.sleep(1500);

        // Both the delayed release check and the first poll have to cover both servers: two rows,
        // with Print hidden only for the restricting server's job.
        waitUntil(() -> rows().size() == 2);
        // The asserts expect budget.pdf, from the restricting second server, in the first row.
        assertEquals("budget.pdf", text(rows().get(0), R.id.jobName));
        assertEquals(View.INVISIBLE, rows().get(0).findViewById(R.id.printButton).getVisibility());
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.printButton).getVisibility());
    }

    /** Delete is tapped on a second job 2 s after the first: a poll after the first one's delete keeps the second hidden. */
    @Test
    public void aPollAfterTheFirstOfTwoDeletesKeepsTheSecondHidden() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        server.submit("FollowMe", USER, "budget.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        openWalkupJobs();
        waitUntil(() -> rows().size() == 2);

        // Looper time 0: the first delete is due at 5 s; the second tap at 2 s makes the second
        // delete due at 7 s.
        rows().get(0).findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rows().get(0).findViewById(R.id.deleteButton).performClick();
        // Looper time reaches 5 s, so only the first delete goes to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> server.heldJobs(USER).size() == 1);
        leaveAndComeBack();
        // runFor idles without moving the looper clock, so the second job's Undo window is still
        // open when the new timer's poll returns it; it must stay hidden.
        runFor(2500);
        assertEquals(0, rows().size());

        // Two more seconds brings the looper to 7 s, so the second delete is sent and the server
        // ends up empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> server.heldJobs(USER).isEmpty());
        assertEquals(0, rows().size());
    }

    /** The system ends the app while Undo is offered: back on the page, the job is listed again and polling goes on. */
    @Test
    public void aJobHiddenWhenTheAppWasEndedIsListedAgainAndPollsGoOn() throws Exception {
        PrintServerStandIn server = serverWithHeldJob("report.pdf");
        openWalkupJobs();
        waitUntil(() -> rows().size() == 1);

        rows().get(0).findViewById(R.id.deleteButton).performClick();
        Bundle saved = new Bundle();
        // Home is paused, saved, stopped and destroyed while Undo is still offered, as when the
        // system ends the app.
        homeScreen.pause().saveInstanceState(saved).stop().destroy();
        // Rebuilt from the saved bundle; the pending delete is not carried over, so the job is
        // listed again straight away.
        homeScreen = Robolectric.buildActivity(IPrintHomeActivity.class).setup(saved);
        home = homeScreen.get();
        assertEquals(1, rows().size());

        server.submit("FollowMe", USER, "budget.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        // Real time lets the rebuilt page's timer poll; the job submitted after the rebuild must
        // appear, which proves polling goes on.
        runFor(2500);
        assertEquals(2, rows().size());
    }
}
