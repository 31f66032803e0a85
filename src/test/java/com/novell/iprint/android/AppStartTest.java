/*
 * Runs the app under Robolectric with native graphics, entering through the intent the package
 * manager returns for the launcher, just as tapping the app icon does. One test checks that a
 * fresh install hands off to onboarding and renders that screen to a PNG. The other marks
 * onboarding as seen and checks that accepting the agreement dialog leaves the home screen
 * offering to add a server. Robolectric gives each test a new application, so settings saved in
 * one test do not reach the other.
 */
package com.novell.iprint.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;


import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ui.page.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app from its launcher entry, as a user does. Also the README's start command: it saves
 * a picture of the first screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private IPrintHomeActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher activity", launcher);
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class, launcher).setup().get();
        // setup() stops at onResume; idling the main looper for 100 ms also runs work posted with
        // short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return home;
    }

    @Test
    public void firstRunOpensOnboarding() throws Exception {
        IPrintHomeActivity home = launch();

        // Robolectric records started activities rather than running them, so the onboarding
        // screen is built here from the recorded intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        saveScreen(onboarding, new File("target/first-screen.png"));
    }

    @Test
    public void acceptingTheAgreementShowsHomeWithTheAddServerPrompt() {
        // A stored app version makes the launch skip onboarding, so the agreement dialog appears
        // instead.
        Utils.saveSharedSetting(context, "prefs_app_version", "1.0");
        IPrintHomeActivity home = launch();

        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.add_server_button).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.server_addition_desc_view).getVisibility());
    }

    private static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size after setup(), and NATIVE graphics mode is
        // what lets draw() put real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
