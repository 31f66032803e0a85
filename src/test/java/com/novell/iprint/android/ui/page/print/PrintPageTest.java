/*
 * Drives PrintPageActivity end to end in Robolectric against a PrintServerStandIn started in
 * setUp. A document arrives from the home page's picker, the camera or a share intent, and a
 * printer is chosen through a real PrintersActivity in pickPrinter. Options are set through the
 * page's dialogs, and print() waits until the job has left the page. Assertions then read what the
 * server recorded (document bytes, IPP attributes, user, held state), the local job table and
 * last-used settings, or the page's dialogs looked up by fragment tag. Every click helper runs the
 * main looper afterwards, so posted dialogs and results exist before they are read.
 */
package com.novell.iprint.android.ui.page.print;

import static com.novell.iprint.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.persistence.LastUsedSettings;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.ui.dialog.ProgressDialogFragment;
import com.novell.iprint.android.ui.page.printers.PrintersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import printserver.PrintServerStandIn;
import printserver.PrintServerStandIn.Job;

/** Printing a file from the print page (jobs 6 and 7) against the print server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintPageTest {

    /**
     * Authority of the app's FileProvider: setUp resolves the provider by it and writeFile builds
     * content URIs with it, so it has to match the provider the manifest declares.
     */
    private static final String FILES = "com.example.android.IPrintHomeActivity";
    private final Application app = RuntimeEnvironment.getApplication();
    private PrintServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Clears credentials kept in memory, so a sign-in in one test cannot spare another test
        // its prompt.
        IPrintAccount.resetInMemoryCredentials();
        pastFirstRun();
        // Pre-grants media and camera permissions, so no permission request interrupts the picker
        // and camera flows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        clearFileProviderCache();
        // Creates the FileProvider in Robolectric from the resolved provider info, so content URIs
        // made by writeFile can be opened by the page.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider(FILES, 0));
        // Each test gets a fresh server added to the app; tearDown stops it.
        server = startServer();
        addServer(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void printsADocumentPickedFromHomeWithTheChosenOptions() throws Exception {
        byte[] pdf = "%PDF-1.4 a small test document".getBytes();
        Uri uri = writeFile("report.pdf", pdf);
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        home.findViewById(R.id.fab_menu_docs).performClick();
        IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // Returns the picked URI as the picker's result; home then starts the print page, which is
        // built from that started intent.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ActivityController<PrintPageActivity> page =
                Robolectric.buildActivity(PrintPageActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertEquals("report.pdf", text(page, R.id.jobName));
        // The size line is the size label, a space, then the formatted byte count of the document.
        assertEquals(app.getString(R.string.sizeLabel) + " " + Utils.getFileSizeString(app, pdf.length),
                text(page, R.id.jobSize));

        pickPrinter(page, "Office");
        click(page, R.id.copiesViewLayout);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(page, R.id.pageRangeViewLayout);
        // Switches to a specific range, then sets the end to 3 and the start to 2, giving the
        // "2-3" page-ranges value asserted below.
        dialog().findViewById(R.id.pageRangeSpecificLayout).performClick();
        ((NumberPicker) dialog().findViewById(R.id.pageRangeEnd)).setValue(3);
        ((NumberPicker) dialog().findViewById(R.id.pageRangeStart)).setValue(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(page, R.id.paperSizeViewLayout);
        // Position 5 of the paper size list is Letter, which must reach the server as
        // na-letter-white and be saved as the last used page size "Letter".
        dialog().getListView().performItemClick(null, 5, 5); // Letter
        click(page, R.id.orientationViewLayout);
        dialog().getListView().performItemClick(null, 1, 1); // Landscape
        // One click each: colour goes from off to on and duplex from on to off, matching the
        // expected color "true" and sides "one-sided"; the default mail subject in the camera test
        // shows color=n duplex=y.
        click(page, R.id.colorSwitch);
        click(page, R.id.duplexSwitch);
        print(page);

        // A successful direct print finishes the page at once.
        assertTrue(page.get().isFinishing());
        Job job = server.jobs().get(0);
        assertArrayEquals(pdf, job.document());
        // Checks each IPP attribute the server received, by name; orientation-requested "4" is
        // what choosing Landscape must send.
        Map.of("document-format", "application/pdf", "job-name", "report.pdf", "copies", "2", "page-ranges", "2-3",
                "media", "na-letter-white", "orientation-requested", "4", "color", "true", "sides", "one-sided")
                .forEach((name, value) -> assertEquals(name, value, job.attributes().get(name)));
        // The database starts empty in each Robolectric test, so the first stored job has id 1 and
        // must carry the id the server gave it.
        PrintJob row = PrintJob.getPrintJobById(app, 1);
        assertEquals(job.id(), row.getJobIdInServer());
        assertEquals("report.pdf", row.getJobName());
        assertEquals("Office", new LastUsedSettings().getLastUsedPrinter(app).getName());
        assertEquals("Letter", new LastUsedSettings().getLastUsedPrinterOption(app).getPageSize());
    }

    @Test
    public void walkUpNotAcceptingSecureAndUntrustedPrinters() throws Exception {
        // Four attempts in turn, each on a new page opened by a share intent with the same
        // document: a walk-up printer, a printer not accepting jobs, a secure printer with a wrong
        // in-memory password, and an untrusted certificate.
        Uri doc = writeFile("notes.pdf", "%PDF notes".getBytes());
        ActivityController<PrintPageActivity> page = share(doc);
        pickPrinter(page, "FollowMe");
        print(page);
        // A walk-up job is held on the server, and the page shows a success alert instead of
        // finishing; its OK closes the page.
        assertEquals(app.getString(R.string.walkup_job_success), message(page, "alert_dialog"));
        assertTrue(server.jobs().get(0).held());
        button(page, "alert_dialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.get().isFinishing());

        // Lobby refuses jobs, so the page shows the not-accepting alert and the server still holds
        // only the first job.
        server.setAccepting("Lobby", false);
        page = share(doc);
        // pickPrinter returns the first name in the list, and FollowMe, used last, must be at the
        // top.
        assertEquals("recently used first", "FollowMe", pickPrinter(page, "Lobby"));
        print(page);
        assertEquals(app.getString(R.string.printer_not_accepting, "Lobby"), message(page, "alert_dialog"));
        assertEquals(1, server.jobs().size());

        // The in-memory account for this server holds the wrong password "old", so printing to the
        // secure Finance printer brings up the credentials dialog, where the right password is
        // typed.
        int serverId = PrintServer.getServerInfo(app, server.server()).getServerId();
        IPrintAccount.setCredentialsInMemory(new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old"), serverId));
        page = share(doc);
        pickPrinter(page, "Finance");
        print(page);
        AlertDialog login = (AlertDialog) ((DialogFragment) page.get().getSupportFragmentManager()
                .findFragmentByTag("get_credentials_dialog_tag")).getDialog();
        ((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Signing in and sending finish off the main thread, so the test polls until the page
        // finishes.
        waitUntil(page.get()::isFinishing);
        assertEquals("Finance", server.jobs().get(1).printer());

        // Once the server's certificate is no longer trusted, the page asks through
        // cert_dialog_tag; accepting it lets the job through as the third.
        IPrintContext.getInstance().removeTrustedCertificate(app, server.server());
        page = share(doc);
        pickPrinter(page, "Finance");
        print(page);
        assertEquals(app.getString(R.string.could_not_verify_cert, server.server()), message(page, "cert_dialog_tag"));
        button(page, "cert_dialog_tag", AlertDialog.BUTTON_POSITIVE);
        waitUntil(page.get()::isFinishing);
        assertEquals(3, server.jobs().size());
    }

    @Test
    public void cancellingTheUploadSendsNoJob() throws Exception {
        // The content resolver serves a 12288-byte stream whose reads after the first block until
        // the test has pressed Cancel, so the cancel lands in the middle of the upload.
        Uri uri = Uri.parse("content://downloads/big.pdf");
        CountDownLatch reading = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[3 * 4096]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                if (pos > 0) { // the second chunk waits until the user has cancelled
                    // Signals the test on every later read; once cancelled has been counted down,
                    // await returns at once and the rest of the stream is read normally.
                    reading.countDown();
                    try {
                        cancelled.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.read(b, off, len);
            }
        });
        ActivityController<PrintPageActivity> page = share(uri);
        pickPrinter(page, "Lobby");
        // Clicks print directly instead of calling print(), which would keep polling while the
        // upload is blocked and never sees the page finish.
        page.get().findViewById(R.id.fab_print).performClick();
        // Waits until the upload has reached its second chunk, then presses the progress dialog's
        // negative button.
        waitUntil(() -> reading.getCount() == 0);
        ((ProgressDialogFragment) page.get().getSupportFragmentManager().findFragmentByTag("progress_dialog"))
                .getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so the cancel is handled before the blocked read is released.
        idle();
        cancelled.countDown();
        // The page reports the outcome in an alert; by then the server must hold no job, and
        // getActiveJobsInPrintServer must give null.
        waitUntil(() -> message(page, "alert_dialog") != null);
        assertEquals(List.of(), server.jobs());
        assertNull(PrintJob.getActiveJobsInPrintServer(app));
    }

    @Test
    public void aPhotoGoesByEmailWhenItsPrinterCannotBeReached() throws Exception {
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        // The camera button starts a capture for result; the test writes an 8x8 JPEG to the
        // EXTRA_OUTPUT URI, as the camera app would.
        home.findViewById(R.id.fab_menu_camera).performClick();
        IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        try (OutputStream photo = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        // The result carries no data, so home has to use the output URI it passed to the camera.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent printIntent = shadowOf(home).getNextStartedActivity();
        ActivityController<PrintPageActivity> page = Robolectric.buildActivity(PrintPageActivity.class, printIntent).setup();
        assertTrue(text(page, R.id.jobName).matches("my_camera_image_.*\\.jpg"));

        pickPrinter(page, "Office");
        // Stopping the server after the printer is chosen makes direct printing fail, which leads
        // to the email route.
        server.stop();
        print(page);
        assertEquals(app.getString(R.string.direct_print_failed), message(page, "alert_dialog"));
        button(page, "alert_dialog", AlertDialog.BUTTON_POSITIVE);
        // OK starts a chooser for result; its wrapped EXTRA_INTENT is the mail to the printer's
        // address, with the options in the subject and the photo URI as the only stream.
        Intent mail = shadowOf(page.get()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"office-printer@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject carries the default options for Office: colour off, duplex on, portrait, one
        // copy, A4.
        assertEquals(" print printer='Office' color=n duplex=y landscape=n copies=1 media=A4 mailbody=n #Print file ",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of(printIntent.getData()), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** The copies field is emptied on the keyboard before OK; later the screen turns with all pages chosen. */
    @Test
    public void anEmptiedCopiesFieldAndATurnedScreenKeepTheChosenOptions() throws Exception {
        ActivityController<PrintPageActivity> page = share(writeFile("notes.pdf", "%PDF notes".getBytes()));
        click(page, R.id.copiesViewLayout);
        NumberPicker copies = dialog().findViewById(R.id.numberPicker);
        EditText typed = null;
        // Finds the picker's editable text child to type into, as a keyboard user would; if none
        // is found, typed stays null and the next line fails.
        for (int i = 0; i < copies.getChildCount(); i++) {
            if (copies.getChildAt(i) instanceof EditText) {
                typed = (EditText) copies.getChildAt(i);
            }
        }
        assertTrue(typed.requestFocus());
        // Emptying the focused field leaves no number; after OK the page must show 1 copy.
        typed.setText("");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", text(page, R.id.copiesView));

        // all pages stays chosen when the screen turns while the page range dialog is open
        click(page, R.id.pageRangeViewLayout);
        // recreate() rebuilds the activity, as a screen turn would, while the page range dialog is
        // open; OK on the restored dialog must keep All.
        page.recreate();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.all), text(page, R.id.pageRangeView));
    }

    /** The screen turns in the moment the sign-in prompt comes up, before it has been drawn. */
    @Test
    public void theSignInPromptOutlivesATurnAsItComesUp() throws Exception {
        // A wrong in-memory password for the secure Finance printer's server makes the page ask
        // for credentials.
        int serverId = PrintServer.getServerInfo(app, server.server()).getServerId();
        IPrintAccount.setCredentialsInMemory(new IPrintAccount(USER, IPrintAccount.encryptPassword(app, "old"), serverId));
        ActivityController<PrintPageActivity> page = share(writeFile("notes.pdf", "%PDF notes".getBytes()));
        pickPrinter(page, "Finance");
        page.get().findViewById(R.id.fab_print).performClick();
        // Steps the main looper one task at a time until the credentials fragment has been added,
        // so recreate() runs before the dialog is drawn. It sleeps 20 ms whenever the looper is
        // idle, to let background work progress, and gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (page.get().getSupportFragmentManager().findFragmentByTag("get_credentials_dialog_tag") == null) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Calls AppTestSupport's runStartedServices on every pass, so started services can
            // move the print along.
            runStartedServices();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The credentials dialog must be restored and showing in the new activity instance.
        page.recreate();
        idle();
        AlertDialog login = (AlertDialog) ((DialogFragment) page.get().getSupportFragmentManager()
                .findFragmentByTag("get_credentials_dialog_tag")).getDialog();
        assertTrue(login.isShowing());
        ((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(page.get()::isFinishing);
        assertEquals("Finance", server.jobs().get(0).printer());
    }

    /** A printer of another server is sent with that server's saved account, not the first one's. */
    @Test
    public void aPrinterOfAnotherServerGetsThatServersAccount() throws Exception {
        // A second server with user bob and a secure printer named Vault; try-with-resources stops
        // it at the end.
        try (PrintServerStandIn other = startServer("user.bob=bob456", "printer.Vault.secure=true")) {
            addServer(other);
            int otherId = PrintServer.getServerInfo(app, other.server()).getServerId();
            // bob is saved for the second server and also made the in-memory account. Finance on
            // the first server is set as the last used printer, so the page opens on the first
            // server.
            IPrintAccount bob = new IPrintAccount("bob", IPrintAccount.encryptPassword(app, "bob456"), otherId);
            DatabaseHelper.insertOrUpdateUsers(app, bob);
            IPrintAccount.setCredentialsInMemory(bob);
            int serverId = PrintServer.getServerInfo(app, server.server()).getServerId();
            new LastUsedSettings().setPrinterAndOption(app,
                    PrinterItem.getPrinterItemByNameAndServer(app, "Finance", serverId), new PrinterOptions());

            ActivityController<PrintPageActivity> page = share(writeFile("notes.pdf", "%PDF notes".getBytes()));
            pickPrinter(page, "Vault");
            print(page);
            assertTrue(page.get().isFinishing());
            // Vault's job carries bob's name, so the page used the account of the printer's own
            // server.
            assertEquals("bob", other.jobs().get(0).user());
        }
    }

    /** The printer's server is removed (Settings in another window) while the picker is open. */
    @Test
    public void aPrinterWhoseServerWasRemovedWhileThePickerWasOpenIsShown() throws Exception {
        ActivityController<PrintPageActivity> page = share(writeFile("notes.pdf", "%PDF notes".getBytes()));
        // Deletes Finance's server and its saved credentials while the printers list is showing,
        // before the tap.
        pickPrinter(page, "Finance", () -> {
            PrintServer removed = PrintServer.getServerInfo(app, server.server());
            IPrintAccount.removeCredentials(removed.getServerId());
            DatabaseHelper.removeServer(app, removed);
        });
        // The page must still show Finance and the default All pages, even though its server is
        // gone.
        assertEquals("Finance", text(page, R.id.printerNameView));
        assertEquals(app.getString(R.string.all), text(page, R.id.pageRangeView));
    }

    /**
     * Opens the printers list as the picker, as the page does, taps the printer and returns to the
     * page. Gives the name the list showed first.
     */
    private String pickPrinter(ActivityController<PrintPageActivity> page, String name) {
        // Picks with nothing happening in between.
        return pickPrinter(page, name, () -> { });
    }

    /** As above; meanwhile runs while the list is shown, before the tap. */
    private String pickPrinter(ActivityController<PrintPageActivity> page, String name, Runnable meanwhile) {
        // Tapping the printer row starts the picker for result; the page is then paused and
        // stopped, as a covered activity would be.
        page.get().findViewById(R.id.printerNameLayout).performClick();
        IntentForResult pick = shadowOf(page.get()).getNextStartedActivityForResult();
        page.pause().stop();
        ActivityController<PrintersActivity> picker = Robolectric.buildActivity(PrintersActivity.class, pick.intent);
        // Sets PrintPageActivity as the caller, as a real start for result would.
        shadowOf(picker.get()).setCallingActivity(new ComponentName(app, PrintPageActivity.class));
        picker.setup();
        idle();
        meanwhile.run();
        RecyclerView list = picker.get().findViewById(R.id.printerListRecylerView);
        // RecyclerView creates row views only on layout, so the list is measured and laid out at
        // 1000x2000 before its rows are searched. Every row with the name is clicked; if none
        // matches, no row is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.printerNameView)).getText())) {
                row.performClick();
            }
        }
        // Hands the picker's result to the page, which is then brought back to the front.
        shadowOf(page.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        page.restart().resume();
        idle();
        // Reads the first row's name from the picker's list, which shows the order the list put
        // printers in.
        return ((TextView) list.getChildAt(0).findViewById(R.id.printerNameView)).getText().toString();
    }

    private static void print(ActivityController<PrintPageActivity> page) {
        click(page, R.id.fab_print);
        // Returns once the page finishes or IPrintService no longer reports a print in progress,
        // so pages left open by an alert can still be inspected.
        waitUntil(() -> page.get().isFinishing() || !IPrintService.isPrintInProgress());
    }

    private Uri writeFile(String name, byte[] content) throws Exception {
        // Written to the cache directory, which must be among the FileProvider's paths for
        // getUriForFile to succeed.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(app, FILES, file);
    }

    /** What another app's share sheet sends. */
    private ActivityController<PrintPageActivity> share(Uri uri) {
        // A send intent with the document as EXTRA_STREAM and a PDF type, aimed straight at the
        // print page.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("application/pdf")
                .setClass(app, PrintPageActivity.class);
        return Robolectric.buildActivity(PrintPageActivity.class, send).setup();
    }

    private static String message(ActivityController<PrintPageActivity> page, String tag) {
        DialogFragment dialog = (DialogFragment) page.get().getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment has the tag yet, so callers can poll until the dialog
        // appears.
        return dialog == null ? null : ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(ActivityController<PrintPageActivity> page, String tag, int which) {
        DialogFragment dialog = (DialogFragment) page.get().getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Idles so whatever the button posts has run before the caller continues.
        idle();
    }

    private static String text(ActivityController<PrintPageActivity> page, int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    private static void click(ActivityController<PrintPageActivity> page, int id) {
        page.get().findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs every main-looper task that is due.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
