/*
 * Checks, under a German locale, that the drawer's help entry starts HelpPageActivity, whose
 * WebView loads a German page and passes tapped links to an outside viewer instead of loading them
 * itself.
 */
package com.novell.iprint.android.ui.page.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13: the help page from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

    @Test
    @Config(qualifiers = "de")
    public void helpLoadsThePageOfTheDeviceLanguageAndSendsLinksToTheBrowser() {
        AppTestSupport.pastFirstRun();
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        // The drawer action only records the Intent, because Robolectric never launches started
        // activities, so the help activity is built from that Intent here.
        HelpPageActivity help = Robolectric.buildActivity(HelpPageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        WebView page = help.findViewById(R.id.content_view);
        // The "de" qualifier sets the locale, so the loaded URL must contain a de-de path segment;
        // the URL itself serves as the failure message.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/de-de/"));

        // True means the client handled the link itself instead of letting the WebView load it; it
        // must then have started an ACTION_VIEW Intent for the same URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/faq"));
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/faq", browser.getDataString());
    }
}
