/*
 * Reads the launcher activity's shortcuts resource the way a launcher would, then starts
 * IPrintHomeActivity with each shortcut intent in turn and checks where it leads.
 * declaredShortcuts parses the XML into explicit intents; launch builds and sets up Home, then
 * runs the main looper for 100 ms; picked unwraps a chooser to the intent inside it. The test
 * relies on the declared order: camera, image pick, document open, then the walkup jobs page.
 */
package com.novell.iprint.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ui.page.jobs.WalkupJobsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import printserver.PrintServerStandIn;

/** Job 18: the launcher shortcuts declared for the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    /**
     * XML namespace of the android: attributes, needed because getAttributeValue matches on
     * namespace and local name.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The shortcut intents as a launcher reads them from the manifest. */
    private List<Intent> declaredShortcuts() throws Exception {
        ComponentName launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent();
        // The resource id comes from the launcher activity's android.app.shortcuts meta-data;
        // Bundle.getInt gives 0 if the key is missing, and getXml would then fail.
        int xml = context.getPackageManager().getActivityInfo(launcher, PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.shortcuts");
        List<Intent> intents = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xml);
        // Walks every parse event until END_DOCUMENT, so intent elements nested at any depth under
        // a shortcut element are found.
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && parser.getName().equals("intent")) {
                // Each intent element becomes an Intent with its action and an explicit package
                // and class, the same three attributes a launcher uses to start it.
                intents.add(new Intent(parser.getAttributeValue(ANDROID, "action")).setClassName(
                        parser.getAttributeValue(ANDROID, "targetPackage"),
                        parser.getAttributeValue(ANDROID, "targetClass")));
            }
        }
        return intents;
    }

    private static IPrintHomeActivity launch(Intent shortcut) {
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class, shortcut).setup().get();
        // idleFor advances the paused main looper's clock by 100 ms, so messages Home posts with
        // delays up to that run before the caller checks what was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return home;
    }

    private static Intent picked(IPrintHomeActivity home) {
        Intent started = shadowOf(home).getNextStartedActivity();
        // A started chooser wraps the real intent in EXTRA_INTENT; unwrapping it lets the
        // assertions compare actions the same way whether or not a chooser was used.
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Before
    public void setUp() {
        // Runs before the test so no cached FileProvider state from another test affects the
        // camera intent's EXTRA_OUTPUT uri.
        AppTestSupport.clearFileProviderCache();
    }

    @Test
    public void eachShortcutOpensItsPickerOrPageOnceTheAgreementIsAccepted() throws Exception {
        List<Intent> shortcuts = declaredShortcuts();
        assertEquals(4, shortcuts.size());
        // Without the camera permission granted, the camera shortcut could not reach the capture
        // intent that is asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Stores the running app version under prefs_app_version before any launch.
        Utils.saveSharedSetting(context, "prefs_app_version", IPrintContext.getInstance().getAppVersion(context));

        IPrintHomeActivity home = launch(shortcuts.get(0));
        // Nothing is started before the dialog's positive button is pressed, so the camera picker
        // depends on that acceptance.
        assertNull(shadowOf(home).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its follow-up work, so the looper must be idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = picked(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        assertEquals(Intent.ACTION_PICK, picked(launch(shortcuts.get(1))).getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked(launch(shortcuts.get(2))).getAction());

        try (PrintServerStandIn server = AppTestSupport.startServer()) {
            AppTestSupport.addServer(server);
            ActivityController<IPrintHomeActivity> walkup = Robolectric.buildActivity(IPrintHomeActivity.class, shortcuts.get(3)).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The walkup shortcut shows WalkupJobsFragment, looked up by its class name used as
            // the fragment tag.
            assertNotNull(walkup.get().getSupportFragmentManager().findFragmentByTag(WalkupJobsFragment.class.getName()));
            // Pausing stops the list's poll timer, which would otherwise post into later tests.
            walkup.pause();
        }
    }
}
