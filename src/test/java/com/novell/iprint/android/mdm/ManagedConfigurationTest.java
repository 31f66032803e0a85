package com.novell.iprint.android.mdm;

import static com.novell.iprint.android.AppTestSupport.PASSWORD;
import static com.novell.iprint.android.AppTestSupport.USER;
import static com.novell.iprint.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.mdm.service.MDMConfigService;
import com.novell.iprint.android.mdm.service.mobileiron.MobileIronConfigService;
import com.novell.iprint.android.mdm.service.zmm.ZMMConfigService;
import com.novell.iprint.android.mdm.ui.MDMActivity;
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

import java.util.function.Predicate;

import printserver.PrintServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PrintServerStandIn server;

    @Before
    public void setUp() throws Exception {
        IPrintAccount.resetInMemoryCredentials();
        // The MDM config lives in the shared IPrintContext instance, so it is reset here and in
        // tearDown.
        IPrintContext.getInstance().setMdmConfig(null);
        AppTestSupport.pastFirstRun();
        server = AppTestSupport.startServer();
        AppTestSupport.trust(server);
    }

    @After
    public void tearDown() {
        server.stop();
        IPrintContext.getInstance().setMdmConfig(null);
    }

    /** Restrictions set by the device's MDM reach Home when it resumes, and MDMActivity applies them. */
    @Test
    public void restrictionsAddTheServerAndUserAndLockAddingServers() {
        // A configuration entry carries the server address and account under the mdm_server,
        // mdm_username and mdm_password keys.
        Bundle entry = new Bundle();
        entry.putString("mdm_server", server.server());
        entry.putString("mdm_username", USER);
        entry.putString("mdm_password", PASSWORD);
        Bundle restrictions = new Bundle();
        // config-locked true is checked at the end through the hidden add-server button in
        // PrintersActivity.
        restrictions.putBoolean("config-locked", true);
        restrictions.putParcelableArray("mdm_configuration_list", new Parcelable[]{entry});
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        ActivityController<IPrintHomeActivity> home = Robolectric.buildActivity(IPrintHomeActivity.class).setup();
        // setup already resumed Home; pausing and resuming runs its resume path once more with the
        // restrictions in place.
        home.pause().resume();
        applyThroughHome(home.get());

        assertServerAndAccountStored();
        PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class).setup().get();
        assertEquals(View.GONE, printers.findViewById(R.id.fab_add_server).getVisibility());
    }

    /**
     * Restrictions whose first entry holds only an account and whose second holds the server: the
     * server alone is stored, and its sign-in is asked for.
     */
    @Test
    public void restrictionsEntryWithoutServerIsNoServer() {
        // The first entry has an account but no mdm_server, and the second has a server but no
        // account.
        Bundle account = new Bundle();
        account.putString("mdm_username", USER);
        account.putString("mdm_password", PASSWORD);
        Bundle entry = new Bundle();
        entry.putString("mdm_server", server.server());
        Bundle restrictions = new Bundle();
        restrictions.putParcelableArray("mdm_configuration_list", new Parcelable[]{account, entry});
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        ActivityController<IPrintHomeActivity> home = Robolectric.buildActivity(IPrintHomeActivity.class).setup();
        home.pause().resume();
        MDMActivity mdmActivity = openMDMThroughHome(home.get());
        // The account from the server-less entry is not given to the server, so MDMActivity
        // prompts for sign-in and the test fills in USER and PASSWORD.
        AlertDialog prompt = credentialsPrompt();
        ((EditText) prompt.findViewById(R.id.loginName)).setText(USER);
        ((EditText) prompt.findViewById(R.id.password)).setText(PASSWORD);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // MDMActivity finishing marks the end of applying, so the stored server and account can
        // then be checked.
        waitUntil(mdmActivity::isFinishing);

        assertServerAndAccountStored();
        // Only one server exists, so the entry without mdm_server added none.
        assertEquals(1, PrintServer.getAllServers(context).length);
    }

    /** Restrictions with only an account: the configured server takes it, and the MDM screen closes. */
    @Test
    public void restrictionsWithOnlyAnAccountApplyItAndClose() {
        // The server is added beforehand, so the account-only entry has a configured server to
        // attach to.
        int serverId = AppTestSupport.addServer(server).getServerId();
        Bundle account = new Bundle();
        account.putString("mdm_username", "bob");
        account.putString("mdm_password", "bob123");
        Bundle restrictions = new Bundle();
        restrictions.putParcelableArray("mdm_configuration_list", new Parcelable[]{account});
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        ActivityController<IPrintHomeActivity> home = Robolectric.buildActivity(IPrintHomeActivity.class).setup();
        home.pause().resume();
        applyThroughHome(home.get());

        IPrintAccount stored = IPrintAccount.getAccountByServerID(context, serverId);
        assertEquals("bob", stored.getUser());
        // The password is stored encrypted and reads back as the plain value only through
        // getDecryptedPassword.
        assertEquals("bob123", IPrintAccount.getDecryptedPassword(context, stored.getPassword()));
    }

    /**
     * The ZENworks agent's config intent: applied like restrictions, and the agent gets its reply. Its
     * invalid second server is left out.
     */
    @Test
    public void zmmConfigIntentIsAppliedAndAnswered() {
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        // "print hub!" is sent as server2; it is not a valid server, so only the first one is
        // stored below.
        Intent applied = sendConfig(ZMMConfigService.class, "print hub!");

        // The service starts the reply intent it was handed, which shows the agent gets its
        // answer.
        assertEquals(applied, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        applyThroughHome(home);
        assertServerAndAccountStored();
        assertEquals(1, PrintServer.getAllServers(context).length);
    }

    /** This app declares the MobileIron config permission, so MobileIron's config is accepted. */
    @Test
    public void mobileIronConfigIsAcceptedUnderItsPermission() {
        Intent applied = sendConfig(MobileIronConfigService.class);

        assertEquals(applied, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(server.server(), IPrintContext.getInstance().getMDMConfig().getMultipleServers(0).URL);
    }

    /** A later config sent without the agent's reply intent (so without a uuid) is applied too. */
    @Test
    public void laterConfigWithoutReplyIntentIsApplied() {
        // The first config carries a reply intent with uuid config-1; the one after it has none.
        sendConfig(ZMMConfigService.class);
        Bundle config = new Bundle();
        config.putString("server", server.server());
        config.putString("configLocked", "true");
        // configLocked is sent as the string "true", as the agent sends all its values as strings.
        handleConfig(ZMMConfigService.class, config, null);

        // The lock flag comes from the later config, so it must have replaced the earlier unlocked
        // one.
        assertTrue(IPrintContext.getInstance().getMDMConfig().getSecurityPolicy().isConfigLocked());
    }

    /** The agent's allowScreenCapture "false" keeps the app's screens out of screenshots. */
    @Test
    public void screenCaptureTurnedOffByTheAgentSecuresTheScreens() {
        Bundle config = new Bundle();
        config.putString("server", server.server());
        config.putString("allowScreenCapture", "false");
        // Home is built only after the config is handled, so its window is set up with the policy
        // already stored.
        handleConfig(ZMMConfigService.class, config, agentReply());
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();

        // Masking the window flags with FLAG_SECURE gives FLAG_SECURE only if that bit is set.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Builds the agent's config bundle with all values as strings and hands it to the service with
     * a fresh reply intent, which it returns for comparison.
     */
    private Intent sendConfig(Class<? extends MDMConfigService> service, String... moreServers) {
        Bundle config = new Bundle();
        config.putString("server", server.server());
        for (int i = 0; i < moreServers.length; i++) {
            // Extra servers are numbered from 2: one extra value is put under server2, a second
            // under server3.
            config.putString("server" + (i + 2), moreServers[i]);
        }
        config.putString("username", USER);
        config.putString("password", PASSWORD);
        config.putString("configLocked", "false");
        Intent applied = agentReply();
        handleConfig(service, config, applied);
        return applied;
    }

    /**
     * The reply intent names an explicit service and carries uuid config-1, the form in which the
     * agent expects its answer.
     */
    private static Intent agentReply() {
        return new Intent().setClassName("net.example.agent", "net.example.agent.ConfigReplyService")
                .putExtra("uuid", "config-1");
    }

    /** Runs the config service on the agent's intent; a null reply intent is left out. */
    private static void handleConfig(Class<? extends MDMConfigService> service, Bundle config, Intent applied) {
        // The action and the extra keys config and configAppliedIntent are the ones the config
        // services read.
        Intent intent = new Intent("com.novell.iprint.android.APPLY_CONFIG").putExtra("config", config);
        if (applied != null) {
            intent.putExtra("configAppliedIntent", applied);
        }
        // buildIntentService with handleIntent runs the service's onHandleIntent synchronously on
        // the test thread, so the config is stored when this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** The config-applied broadcast restarts Home, which opens MDMActivity; it stores and syncs. */
    private static void applyThroughHome(IPrintHomeActivity home) {
        // The caller has to have left Home in a state where applying is pending, either resumed
        // with restrictions or after a handled config intent.
        MDMActivity mdmActivity = openMDMThroughHome(home);
        waitUntil(mdmActivity::isFinishing);
    }

    private static MDMActivity openMDMThroughHome(IPrintHomeActivity home) {
        // A one-element array lets the waitUntil lambda keep the started intent it found.
        Intent[] apply = new Intent[1];
        waitUntil(() -> (apply[0] = shadowOf(home).getNextStartedActivity()) != null);
        // Home asks for applying by starting itself again with extra.ApplyMDMConfig set to true.
        assertTrue(apply[0].getBooleanExtra("extra.ApplyMDMConfig", false));
        // A second Home built from that intent starts MDMActivity at once, which is then built and
        // set up here.
        IPrintHomeActivity applying = Robolectric.buildActivity(IPrintHomeActivity.class, apply[0]).setup().get();
        Intent mdm = shadowOf(applying).getNextStartedActivity();
        assertEquals(MDMActivity.class.getName(), mdm.getComponent().getClassName());
        return Robolectric.buildActivity(MDMActivity.class, mdm).setup().get();
    }

    /** The showing credentials prompt. */
    private static AlertDialog credentialsPrompt() {
        // The credentials prompt is told apart from other dialogs by being shown and holding a
        // loginName field.
        Predicate<Dialog> prompt = dialog -> dialog.isShowing() && dialog.findViewById(R.id.loginName) != null;
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(prompt));
        // waitUntil has already seen a match, so findFirst finds one here.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(prompt).findFirst().get();
    }

    private void assertServerAndAccountStored() {
        PrintServer stored = PrintServer.getServerInfo(context, server.server());
        assertTrue(stored.isMdmConfiguredServer());
        IPrintAccount account = IPrintAccount.getAccountByServerID(context, stored.getServerId());
        assertEquals(USER, account.getUser());
        // The stored password differs from the plain one but decrypts back to it.
        assertNotEquals(PASSWORD, account.getPassword());
        assertEquals(PASSWORD, IPrintAccount.getDecryptedPassword(context, account.getPassword()));
        try (Cursor printers = context.getContentResolver().query(PrinterItemProvider.PRINTERS_URI, null, null, null, null)) {
            assertEquals(4, printers.getCount());
        }
    }
}
