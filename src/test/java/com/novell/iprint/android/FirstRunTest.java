/*
 * Drives the first-run path of the home screen under Robolectric. On a fresh install onboarding is
 * shown, and finishing or skipping it records the app version; then the licence dialog either
 * closes the app or lets it continue. Screens that need the agreement, such as adding a server or
 * printing a shared photo, start the home activity for a result with request code 8, and the tests
 * check that declining cancels them while accepting returns RESULT_OK. Robolectric only records
 * started activities, so each test builds the next screen from the recorded intent and delivers
 * results by hand.
 */
package com.novell.iprint.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.eula.EULAManager;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ui.page.onboarding.OnBoardingActivity;
import com.novell.iprint.android.ui.page.print.PrintPageActivity;
import com.novell.iprint.android.ui.page.serverconfig.AddServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 1 and 2: onboarding on the first start, then the licence agreement gate. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Advancing 100 ms also runs delayed posts, not only those due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void agreement(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private String version() {
        return IPrintContext.getInstance().getAppVersion(context);
    }

    @Test
    public void finishingOnboardingStoresTheVersionAndItIsNotShownAgain() {
        // With no intent given, a fresh install still makes home redirect to onboarding.
        ActivityController<IPrintHomeActivity> home = Robolectric.buildActivity(IPrintHomeActivity.class).setup();
        idle();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class, started).setup().get();
        // Pausing home mirrors it going behind onboarding, so the later resume() acts as the user
        // returning to it.
        home.pause();

        View next = onboarding.findViewById(R.id.intro_btn_next);
        next.performClick();
        // After two clicks the last page is reached: next is gone and finish is visible.
        next.performClick();
        idle();
        View finish = onboarding.findViewById(R.id.intro_btn_finish);
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();

        assertTrue(onboarding.isFinishing());
        assertEquals(version(), Utils.readSharedSetting(context, "prefs_app_version", ""));
        home.resume();
        idle();
        // Back on home, the stored version stops onboarding from starting again, and the agreement
        // dialog shows instead.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void skippingOnboardingAlsoStoresTheVersion() {
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        onboarding.findViewById(R.id.intro_btn_skip).performClick();

        assertTrue(onboarding.isFinishing());
        assertEquals(version(), Utils.readSharedSetting(context, "prefs_app_version", ""));
    }

    @Test
    public void decliningTheAgreementLeavesTheAppAndNothingPassesTheGate() {
        // The current version is stored so onboarding is skipped and the first dialog is the
        // agreement.
        Utils.saveSharedSetting(context, "prefs_app_version", version());
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        idle();
        agreement(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(home.isFinishing());
        // Declining leaves no accepted flag, so every later gate asks again.
        assertFalse(EULAManager.isEULAAccepted(context));
        assertEquals(View.GONE, home.findViewById(R.id.add_server_button).getVisibility());

        // Adding a server asks for the agreement again; declining closes that screen too.
        AddServerActivity addServer = Robolectric.buildActivity(AddServerActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(addServer).getNextStartedActivityForResult();
        // The gate is started for a result with request code 8, and its intent carries extra.EULA
        // set to true.
        assertEquals(8, request.requestCode);
        assertTrue(request.intent.getBooleanExtra("extra.EULA", false));
        Activity gate = Robolectric.buildActivity(IPrintHomeActivity.class, request.intent).setup().get();
        idle();
        agreement(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        assertTrue(gate.isFinishing());
        // Robolectric does not pass results between activities built separately, so the
        // cancellation is delivered to the add-server screen by hand.
        shadowOf(addServer).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(addServer.isFinishing());
    }

    @Test
    public void acceptingTheAgreementReturnsToThePrintPageThatAskedForIt() {
        Utils.saveSharedSetting(context, "prefs_app_version", version());
        // Granted up front so the page can open the shared photo without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/photo.jpg"));
        PrintPageActivity page = Robolectric.buildActivity(PrintPageActivity.class, view).setup().get();
        // Until the agreement is accepted, the print page does not add its fragment.
        assertNull(page.findViewById(R.id.printPageFragment));

        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(8, request.requestCode);
        Activity gate = Robolectric.buildActivity(IPrintHomeActivity.class, request.intent).setup().get();
        idle();
        agreement(AlertDialog.BUTTON_POSITIVE);
        assertTrue(EULAManager.isEULAAccepted(context));
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        assertTrue(gate.isFinishing());

        // Once RESULT_OK comes back, the page stays open and adds its fragment.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(page.isFinishing());
        assertTrue(page.findViewById(R.id.printPageFragment) != null);
    }
}
