/*
 * Shared scaffolding for the app's Robolectric tests. startServer launches PrintServerStandIn with
 * a fixed user and set of printers, and trust and addServer make the app know that server as it
 * would after a user set it up. Robolectric only records started IntentServices, so
 * runStartedServices replays them on one background thread. waitUntil keeps driving that thread
 * and the main looper until a condition holds or ten seconds pass. pastFirstRun and
 * clearFileProviderCache reset state that would otherwise make screens differ between tests.
 */
package com.novell.iprint.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.IPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import printserver.PrintServerStandIn;

/** What the app's tests share: the print server stand-in, a configured server, and waiting for results. */
public final class AppTestSupport {

    public static final String USER = "alice";
    public static final String PASSWORD = "alice123";

    private AppTestSupport() {
    }

    /**
     * Starts the stand-in on a free loopback port with user alice and the printers Office (email
     * enabled), Finance (secure) and FollowMe (walk-up, releasing to Office and Lobby), and Lobby.
     * Each extra "key=value" overrides a setting.
     */
    public static PrintServerStandIn startServer(String... settings) throws IOException {
        Properties p = new Properties();
        // Port 0 lets the operating system pick a free port, so repeated runs do not clash over a
        // fixed one.
        p.setProperty("port", "0");
        p.setProperty("user." + USER, PASSWORD);
        p.setProperty("printer.Office.emailEnabled", "true");
        p.setProperty("printer.Office.emailAddress", "office-printer@example.com");
        p.setProperty("printer.Finance.secure", "true");
        p.setProperty("printer.Lobby.location", "Ground floor");
        p.setProperty("printer.FollowMe.walkupEnabled", "true");
        p.setProperty("printer.FollowMe.assigned", "Office,Lobby");
        for (String setting : settings) {
            // Splitting at the first '=' keeps any further '=' in the value, and a later setting
            // for the same key wins. A setting with no '=' gives a one-element array, and kv[1]
            // then throws ArrayIndexOutOfBoundsException.
            String[] kv = setting.split("=", 2);
            p.setProperty(kv[0], kv[1]);
        }
        return PrintServerStandIn.start(p);
    }

    /** Onboarding done and the agreement accepted, as after a user's first run. */
    public static void pastFirstRun() {
        Context context = RuntimeEnvironment.getApplication();
        // Stores the current app version, as finishing onboarding does, together with
        // pref_eula_accepted. commit() writes before returning, so an activity built right
        // afterwards reads both values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_app_version", IPrintContext.getInstance().getAppVersion(context))
                .putBoolean("pref_eula_accepted", true).commit();
    }

    /** FileProvider caches its roots statically, while each test's app has new folders. */
    public static void clearFileProviderCache() {
        // Clearing the static sCache makes FileProvider resolve its roots again against the
        // current test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Trusts the stand-in's certificate as the app does once the user accepted it. */
    public static void trust(PrintServerStandIn server) {
        // Without a saved trusted certificate, the app's TLS setup would not accept the server's
        // certificate.
        IPrintContext.getInstance().saveTrustedCertificate(RuntimeEnvironment.getApplication(),
                server.server(), server.certificate());
    }

    /**
     * Stores the stand-in as a configured server with alice's saved account, and fetches its printers
     * through the app's own service, as adding the server does.
     */
    public static PrintServer addServer(PrintServerStandIn server) {
        Application app = RuntimeEnvironment.getApplication();
        trust(server);
        // The fetch runs through started services, which waitUntil drives, so the server info
        // below is read only after no fetch is reported in progress.
        IPrintService.updatePrinterItemsCache(app, server.server(),
                new IPrintAccount(USER, IPrintAccount.encryptPassword(app, PASSWORD)), null);
        waitUntil(() -> !IPrintService.isGetPrintersInProgress());
        PrintServer printServer = PrintServer.getServerInfo(app, server.server());
        // A second account is built with the server's id, so the saved user row and the in-memory
        // credentials both belong to this server.
        IPrintAccount account = new IPrintAccount(USER, IPrintAccount.encryptPassword(app, PASSWORD),
                printServer.getServerId());
        DatabaseHelper.insertOrUpdateUsers(app, account);
        IPrintAccount.setCredentialsInMemory(account);
        return printServer;
    }

    /** The IntentService's worker thread: its commands run there one at a time, in the order started. */
    private static final ExecutorService SERVICE_WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread worker = new Thread(r, "IntentService[IPrintService]");
        worker.setDaemon(true);
        return worker;
    });

    /** Runs the IntentServices the app started, on their worker thread as Android does; Robolectric only records them. */
    public static void runStartedServices() {
        Intent intent;
        // The loop drains every recorded start, including ones recorded while earlier starts were
        // being read; starts of other services are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (IPrintService.class.getName().equals(intent.getComponent().getClassName())) {
                // create() runs the service's onCreate on the calling thread; onHandleIntent is
                // protected in IntentService, so it is called by reflection on the worker.
                IPrintService service = Robolectric.buildIntentService(IPrintService.class, intent).create().get();
                // intent changes on each loop pass, so an effectively final copy is needed for the
                // lambda to capture.
                Intent command = intent;
                SERVICE_WORKER.execute(() -> ReflectionHelpers.callInstanceMethod(IntentService.class, service,
                        "onHandleIntent", ClassParameter.from(Intent.class, command)));
            }
        }
    }

    /** Runs the main looper and started services until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is fixed before the first pass, so the 10 000 ms covers all passes
        // together.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            // Each pass first hands new service starts to the worker and then runs main-looper
            // tasks, which may start more services for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The 20 ms pause gives the worker thread time to make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
