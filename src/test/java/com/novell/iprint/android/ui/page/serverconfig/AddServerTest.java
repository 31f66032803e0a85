/*
 * Tests the add-server screen against a print server that is started for each test and stopped in
 * tearDown. Covered are a full add started from Home with certificate acceptance, a wrong
 * password, three kinds of refused address, and submitting with the keyboard's Go key while the
 * save-password box is unchecked. Each test fills the server, user and password fields, triggers
 * the add, and polls with waitUntil for the outcome, since errors and finishing come later.
 * Results are then checked through the app's own stores: the server record, its account and
 * decrypted password, and the printer rows.
 */
package com.novell.iprint.android.ui.page.serverconfig;

import static com.novell.iprint.android.AppTestSupport.PASSWORD;
import static com.novell.iprint.android.AppTestSupport.USER;
import static com.novell.iprint.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printserver.PrintServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddServerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PrintServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // The in-memory credentials are cleared first, so an account from an earlier test cannot
        // carry over.
        IPrintAccount.resetInMemoryCredentials();
        AppTestSupport.pastFirstRun();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Home's add-server button, as a user adds the stand-in and accepts its certificate. The address is
     * typed with capitals; the server and its account are stored under its lower-case form.
     */
    @Test
    public void addsServerAccountAndPrintersAfterTheCertificateIsAccepted() {
        // The add screen is built from the intent Home started, so whatever Home puts in that
        // intent is present.
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        home.findViewById(R.id.add_server_button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class, started).setup().get();

        // The port is the one the running server listens on.
        submit(activity, "LocalHost:" + server.port(), USER, PASSWORD);
        // The certificate prompt is a dialog fragment tagged cert_dialog_tag that appears later,
        // so the test polls for it before pressing its positive button.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("cert_dialog_tag") != null);
        DialogFragment certDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cert_dialog_tag");
        ((AlertDialog) certDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the certificate is accepted, the add completes and the screen finishes; later
        // lookups depend on this.
        waitUntil(activity::isFinishing);

        PrintServer stored = PrintServer.getServerInfo(context, "localhost:" + server.port());
        IPrintAccount account = IPrintAccount.getAccountByServerID(context, stored.getServerId());
        assertEquals(USER, account.getUser());
        // The stored password is encrypted, so it is compared only after getDecryptedPassword.
        assertEquals(PASSWORD, IPrintAccount.getDecryptedPassword(context, account.getPassword()));
        // The server's printers must now be stored, four rows in all; try-with-resources closes
        // the cursor.
        try (Cursor printers = context.getContentResolver().query(PrinterItemProvider.PRINTERS_URI, null, null, null, null)) {
            assertEquals(4, printers.getCount());
        }
    }

    @Test
    public void wrongPasswordGivesTheCredentialsMessage() {
        // The server's certificate is trusted up front, so no certificate dialog needs answering
        // before the credentials are checked.
        AppTestSupport.trust(server);
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class).setup().get();

        submit(activity, server.server(), USER, "wrong");

        TextInputLayout passwordLayout = activity.findViewById(R.id.password_edit_text_layout);
        // The error is set only once the login attempt has answered, so the test polls for it.
        waitUntil(() -> passwordLayout.getError() != null);
        assertEquals(context.getString(R.string.invalid_credentials_title), passwordLayout.getError().toString());
    }

    /**
     * The server is added first, so the third submit hits the duplicate check. The screen must
     * stay open through all three refusals.
     */
    @Test
    public void badAddressUnknownHostAndConfiguredServerAreRefused() {
        AppTestSupport.addServer(server);
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class).setup().get();
        TextInputLayout serverLayout = activity.findViewById(R.id.server_edit_text_layout);

        submit(activity, "bad address!", USER, PASSWORD);
        // Checked without waiting, so the malformed address must be refused within the click
        // itself.
        assertEquals(context.getString(R.string.invalid_server_description), serverLayout.getError().toString());

        // The .invalid top-level name is reserved and never resolves, which gives a dependable
        // unknown-host failure.
        submit(activity, "no-such-host.invalid", USER, PASSWORD);
        waitUntil(() -> serverLayout.getError() != null);
        assertEquals(context.getString(R.string.unknown_host_detail), serverLayout.getError().toString());

        // server.server() is the same address addServer stored, so it matches the configured
        // entry.
        submit(activity, server.server(), USER, PASSWORD);
        waitUntil(() -> serverLayout.getError() != null);
        assertEquals(context.getString(R.string.server_already_configured), serverLayout.getError().toString());
        assertTrue(!activity.isFinishing());
    }

    /** The keyboard's Go key submits as the button does, with the save-password box unchecked. */
    @Test
    public void goOnTheKeyboardKeepsThePasswordUnsavedWhenTheBoxIsUnchecked() {
        AppTestSupport.trust(server);
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.server_edit_text)).setText(server.server());
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText(USER);
        ((CheckBox) activity.findViewById(R.id.savePasswordCB)).setChecked(false);
        EditText password = activity.findViewById(R.id.password_edit_text);
        password.setText(PASSWORD);
        // onEditorAction with IME_ACTION_GO reaches the field's editor-action handling just as the
        // Go key would.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil(activity::isFinishing);

        PrintServer stored = PrintServer.getServerInfo(context, server.server());
        IPrintAccount account = IPrintAccount.getAccountByServerID(context, stored.getServerId());
        assertEquals(USER, account.getUser());
        // The box is unchecked, so the account is stored with a null password while the user name
        // is kept.
        assertNull(account.getPassword());
    }

    /**
     * The save-password box is left at its default; the first test shows that the default stores
     * the password.
     */
    private static void submit(AddServerActivity activity, String address, String user, String password) {
        ((EditText) activity.findViewById(R.id.server_edit_text)).setText(address);
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText(user);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        activity.findViewById(R.id.add_server_button).performClick();
    }
}
