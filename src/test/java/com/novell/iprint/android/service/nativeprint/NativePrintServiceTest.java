package com.novell.iprint.android.service.nativeprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;
import android.widget.EditText;
import android.widget.TextView;

import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.ui.page.nativeprint.IPrintNativePrintCredentialDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import printserver.PrintServerStandIn;

/**
 * Job 15: the system print dialog drives the print service through its binder, as the print spooler
 * does; {@link Spooler} stands for the spooler's side (printers found, job states, the document).
 */
@RunWith(RobolectricTestRunner.class)
public class NativePrintServiceTest {

    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Spooler per test instance, so printer and job records never carry over between tests.
     */
    private final Spooler spooler = new Spooler();
    private PrintServerStandIn server;
    private PrintServer printServer;
    private IPrintNativePrintService service;
    /**
     * The binder stub returned by the service's onBind, used for every spooler-to-service call.
     */
    private android.printservice.IPrintService binder;

    /** The print spooler's end of the binder: records printers and job states, hands over the PDF. */
    static final class Spooler extends IPrintServiceClient.Stub {
        /**
         * Printers are keyed by their display name, which has the form "Name (server)" built by
         * name().
         */
        final Map<String, PrinterInfo> printers = new HashMap<>();
        /**
         * Jobs are the same PrintJobInfo objects the test holds, so state and tag changes made
         * through the binder are visible to waitUntil conditions.
         */
        final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();

        @Override public List<PrintJobInfo> getPrintJobInfos() { return new ArrayList<>(jobs.values()); }
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return jobs.get(id); }
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            jobs.get(id).setState(state);
            return true;
        }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) {
            jobs.get(id).setTag(tag);
            return true;
        }
        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            // AutoCloseOutputStream closes the descriptor after writing, so the service reading
            // the other end sees end of file after the PDF.
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                out.write(PDF);
            } catch (IOException e) {
                // A failed write becomes an AssertionError so the test fails instead of the
                // service reading a short document.
                throw new AssertionError(e);
            }
        }
        /**
         * Progress and status messages are accepted and ignored; no test checks them.
         */
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
        @Override public void onPrintersAdded(ParceledListSlice list) {
            for (Object p : list.getList()) {
                // A printer added again under the same name replaces the earlier record, which is
                // how state tracking's new status reaches the map.
                printers.put(((PrinterInfo) p).getName(), (PrinterInfo) p);
            }
        }
        @Override public void onPrintersRemoved(ParceledListSlice list) {
            for (Object id : list.getList()) {
                // Removal looks entries up by PrinterId.getLocalId, so it drops only printers
                // whose local id equals the name they were added under.
                printers.remove(((PrinterId) id).getLocalId());
            }
        }
        @Override public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon) { }
    }

    private void connect(String... settings) throws Exception {
        AppTestSupport.pastFirstRun();
        IPrintAccount.resetInMemoryCredentials();
        IPrintService.setJobSyncInProgress(false);
        server = AppTestSupport.startServer(settings);
        printServer = AppTestSupport.addServer(server);
        service = Robolectric.buildService(IPrintNativePrintService.class).create().get();
        // onBind with the SERVICE_INTERFACE intent returns the print service's binder; asInterface
        // on a binder in the same process gives back the stub object itself, so calls run
        // directly.
        binder = android.printservice.IPrintService.Stub.asInterface(
                service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        // The client must be set before discovery starts so the printers found are reported to
        // Spooler.
        binder.setClient(spooler);
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(new ArrayList<>());
        waitUntil(() -> spooler.printers.size() == 4);
    }

    @After
    public void tearDown() {
        // server stays null if connect failed before starting it.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the main looper and the services the app started (its own print service included, which
     * AppTestSupport.runStartedServices would drop) until the condition holds (10 s at most).
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Intent intent;
            // Drains every service started since the last round: IPrintService runs synchronously
            // as an intent service, and anything else is handed to the native print service's
            // onStartCommand.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (IPrintService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildIntentService(IPrintService.class, intent).create().handleIntent();
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // Results posted to the main looper by the services run here, before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The assertion fails the test once 10 s have passed; the 20 ms sleep gives background
            // threads time between rounds.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String name(String printer) {
        return printer + " (" + server.server() + ")";
    }

    private PrintJobInfo queue(String printer) throws Exception {
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setLabel("report.pdf");
        // The printer id must come from the spooler's record, so the printer has to have been
        // discovered under that display name.
        job.setPrinterId(spooler.printers.get(name(printer)).getId());
        job.setState(PrintJobInfo.STATE_QUEUED);
        job.setCopies(2);
        job.setPages(new PageRange[] {PageRange.ALL_PAGES});
        // landscape chosen in the dialog: the spooler sends the landscape form of the paper size
        job.setAttributes(new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER.asLandscape())
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE).build());
        PrintDocumentInfo doc = new PrintDocumentInfo.Builder("report.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
        // The data size matches the PDF Spooler writes for the job.
        doc.setDataSize(PDF.length);
        job.setDocumentInfo(doc);
        // The job is put in Spooler's map before it is queued, so the service's state and tag
        // calls find it.
        spooler.jobs.put(job.getId(), job);
        binder.onPrintJobQueued(job);
        return job;
    }

    @Test
    public void discoveryListsPrintersOfEnabledServersOnly() throws Exception {
        connect();
        assertTrue(spooler.printers.containsKey(name("Finance")));
        List<PrinterId> known = new ArrayList<>();
        spooler.printers.values().forEach(p -> known.add(p.getId()));

        // the user switches the server off in Settings, then opens the print dialog again
        printServer.setServerEnabled(false);
        // Storing the server as disabled is what the next discovery round must take into account.
        DatabaseHelper.insertOrUpdateIPrintServers(app, printServer);
        binder.stopPrinterDiscovery();
        // Discovery restarts with the printers the spooler already knows, as when the print dialog
        // is reopened.
        binder.startPrinterDiscovery(known);
        // A condition that is always true runs exactly one round of services and the main looper.
        waitUntil(() -> true);
        // All four printers of the disabled server were removed, leaving none.
        assertEquals(0, spooler.printers.size());
    }

    @Test
    public void stateTrackingReportsPrinterState() throws Exception {
        connect();
        server.setPrinterState("Lobby", PrintServerStandIn.BUSY);
        binder.startPrinterStateTracking(spooler.printers.get(name("Lobby")).getId());
        waitUntil(() -> spooler.printers.get(name("Lobby")).getStatus() == PrinterInfo.STATUS_BUSY);

        // a stopped printer still accepts jobs but prints none
        server.setPrinterState("Office", PrintServerStandIn.STOPPED);
        binder.startPrinterStateTracking(spooler.printers.get(name("Office")).getId());
        // A STOPPED printer is reported as STATUS_UNAVAILABLE.
        waitUntil(() -> spooler.printers.get(name("Office")).getStatus() == PrinterInfo.STATUS_UNAVAILABLE);
    }

    @Test
    public void queuedJobIsPrintedAndCompleted() throws Exception {
        // With completeAfterPolls=0 the job reaches STATE_COMPLETED within the wait, while the
        // cancel test uses 1000 to keep its job open.
        connect("completeAfterPolls=0");
        PrintJobInfo job = queue("Office");
        waitUntil(() -> job.getState() == PrintJobInfo.STATE_COMPLETED);

        PrintServerStandIn.Job sent = server.jobs().get(0);
        assertEquals("Office", sent.printer());
        // alice is the account user stored by AppTestSupport.addServer.
        assertEquals("alice", sent.user());
        assertArrayEquals(PDF, sent.document());
        Map<String, String> options = sent.attributes();
        assertEquals("application/pdf", options.get("document-format"));
        assertEquals("2", options.get("copies"));
        assertEquals("two-sided-long-edge", options.get("sides"));
        // The landscape NA_LETTER size from queue still arrives as na-letter-white, and
        // DUPLEX_MODE_LONG_EDGE as two-sided-long-edge.
        assertEquals("na-letter-white", options.get("media"));
    }

    /** A secure printer renamed with parentheses: the sign-in prompt finds its server and shows it. */
    @Test
    public void printerRenamedWithParenthesesIsPrintedTo() throws Exception {
        connect("completeAfterPolls=0", "printer.Lobby.secure=true");
        // the user gave the printer this display name on its details page
        PrinterItem lobby = PrinterItem.getPrinterItemByNameAndServer(app, "Lobby", printServer.getServerId());
        lobby.setDisplayName("Lobby (ground floor)");
        DatabaseHelper.insertOrUpdatePrinterItem(app, lobby);
        binder.stopPrinterDiscovery();
        binder.startPrinterDiscovery(new ArrayList<>());
        // After rediscovery the spooler lists Lobby under its new display name, such as "Lobby
        // (ground floor) (" followed by the server address and ")".
        waitUntil(() -> spooler.printers.containsKey(name("Lobby (ground floor)")));
        // With the saved password cleared, the secure printer's job has to prompt for sign-in.
        clearSavedPassword();

        PrintJobInfo job = queue("Lobby (ground floor)");
        ActivityController<IPrintNativePrintCredentialDialogActivity> dialog =
                Robolectric.buildActivity(IPrintNativePrintCredentialDialogActivity.class, nextPrompt()).setup();
        // The prompt shows the display name, parentheses included, for the job's printer.
        assertEquals("Lobby (ground floor)", printerShown(dialog));
        signIn(dialog.get());
        waitUntil(() -> job.getState() == PrintJobInfo.STATE_COMPLETED);
        // The job still reaches the server under the printer's server-side name Lobby.
        assertEquals("Lobby", server.jobs().get(0).printer());
    }

    @Test
    public void cancelRequestCancelsJobOnServer() throws Exception {
        connect("completeAfterPolls=1000");
        PrintJobInfo job = queue("Lobby");
        waitUntil(() -> job.getTag() != null);

        binder.requestCancelPrintJob(job);
        waitUntil(() -> job.getState() == PrintJobInfo.STATE_CANCELED);
        assertEquals(PrintServerStandIn.CANCELED, server.jobs().get(0).state());
    }

    @Test
    public void securePrinterAsksForCredentialsAndResubmits() throws Exception {
        connect("completeAfterPolls=0");
        // the saved password was cleared (Server management)
        IPrintAccount account = IPrintAccount.getAccountByServerID(app, printServer.getServerId());
        account.setPassword(null);
        DatabaseHelper.insertOrUpdateUsers(app, account);
        IPrintAccount.setCredentialsInMemory(account);

        PrintJobInfo job = queue("Finance");
        Intent[] prompt = new Intent[1];
        // The prompt is started on the application as an activity, which the test picks up here.
        waitUntil(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IPrintNativePrintCredentialDialogActivity.class.getName(), prompt[0].getComponent().getClassName());
        // Nothing is sent to the server until the credentials are given.
        assertEquals(0, server.jobs().size());

        IPrintNativePrintCredentialDialogActivity dialog =
                Robolectric.buildActivity(IPrintNativePrintCredentialDialogActivity.class, prompt[0]).setup().get();
        // The login name is filled in from the stored account, so only the password has to be
        // typed.
        assertEquals("alice", ((EditText) dialog.findViewById(R.id.loginName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.password)).setText(AppTestSupport.PASSWORD);
        // Pressing OK sends the job again with the new password.
        dialog.findViewById(R.id.okButton).performClick();

        waitUntil(() -> job.getState() == PrintJobInfo.STATE_COMPLETED);
        assertEquals("Finance", server.jobs().get(0).printer());
        assertEquals("alice", server.jobs().get(0).user());
    }

    /** The saved password was cleared (Server management), so a secure printer's job asks for it. */
    private void clearSavedPassword() {
        // Updating only the database would leave the in-memory copy, so both are updated.
        IPrintAccount account = IPrintAccount.getAccountByServerID(app, printServer.getServerId());
        account.setPassword(null);
        DatabaseHelper.insertOrUpdateUsers(app, account);
        IPrintAccount.setCredentialsInMemory(account);
    }

    /**
     * Waits for the next started activity and checks that it is the credential prompt before
     * returning its intent.
     */
    private Intent nextPrompt() throws InterruptedException {
        Intent[] prompt = new Intent[1];
        waitUntil(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IPrintNativePrintCredentialDialogActivity.class.getName(), prompt[0].getComponent().getClassName());
        return prompt[0];
    }

    /**
     * Types only the password, as the login name is already filled in from the account.
     */
    private static void signIn(IPrintNativePrintCredentialDialogActivity dialog) {
        ((EditText) dialog.findViewById(R.id.password)).setText(AppTestSupport.PASSWORD);
        dialog.findViewById(R.id.okButton).performClick();
    }

    private static String printerShown(ActivityController<IPrintNativePrintCredentialDialogActivity> dialog) {
        return ((TextView) dialog.get().findViewById(R.id.jobPrinterName)).getText().toString();
    }

    /** A second job waits behind the first; the screen turns while the second is shown. */
    @Test
    public void aTurnedPromptKeepsTheQueuedJobAndSendsEachJobOnce() throws Exception {
        // Lobby is made secure so that both queued jobs need sign-in.
        connect("completeAfterPolls=0", "printer.Lobby.secure=true");
        clearSavedPassword();
        queue("Finance");
        ActivityController<IPrintNativePrintCredentialDialogActivity> dialog =
                Robolectric.buildActivity(IPrintNativePrintCredentialDialogActivity.class, nextPrompt()).setup();
        queue("Lobby");
        // The second prompt arrives as a new intent while the first is showing; the dialog keeps
        // showing Finance, the job that came first.
        dialog.newIntent(nextPrompt());
        assertEquals("Finance", printerShown(dialog));

        signIn(dialog.get());
        // After the first sign-in one job is sent and the dialog moves on to Lobby, the queued
        // one.
        waitUntil(() -> server.jobs().size() == 1);
        assertEquals("Lobby", printerShown(dialog));
        // recreate stands for turning the screen; the queued Lobby job must still be the one
        // shown.
        dialog.recreate();
        assertEquals("Lobby", printerShown(dialog));
        signIn(dialog.get());
        waitUntil(() -> server.jobs().size() == 2);
        // The dialog finishes once both jobs are signed in, and the server holds each job once,
        // two in all.
        assertTrue(dialog.get().isFinishing());
        assertEquals("Lobby", server.jobs().get(1).printer());
    }

    /** The server is removed (Settings) before the prompt for its job shows: the job is cancelled. */
    @Test
    public void aPromptForAJobWhoseServerIsGoneCancelsItAndCloses() throws Exception {
        connect("completeAfterPolls=0");
        clearSavedPassword();
        PrintJobInfo job = queue("Finance");
        Intent prompt = nextPrompt();
        // Credentials and server are removed after the prompt intent exists but before the prompt
        // activity is created.
        IPrintAccount.removeCredentials(printServer.getServerId());
        DatabaseHelper.removeServer(app, printServer);

        IPrintNativePrintCredentialDialogActivity dialog =
                Robolectric.buildActivity(IPrintNativePrintCredentialDialogActivity.class, prompt).setup().get();
        // The prompt finds no server for its job, so it finishes at once, the job is cancelled and
        // nothing is sent.
        assertTrue(dialog.isFinishing());
        waitUntil(() -> job.getState() == PrintJobInfo.STATE_CANCELED);
        assertEquals(0, server.jobs().size());
    }
}
