/*
 * Opens LicensePageActivity with an intent whose MIME type picks which page to show. It then
 * checks the title the activity sets. Finally it compares the data handed to its WebView through
 * loadDataWithBaseURL with the matching raw resource, read as UTF-8. The licence page and the
 * third-party page are each checked this way.
 */
package com.novell.iprint.android.ui.page.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.novell.iprint.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Job 14: the licence and third-party pages, as the Settings rows open them. */
@RunWith(RobolectricTestRunner.class)
public class LicensePageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds and fully starts the activity for one type and asserts its title. It then returns the
     * data of the last loadDataWithBaseURL call on the content view.
     */
    private String shown(String type, int title) {
        LicensePageActivity page = Robolectric.buildActivity(LicensePageActivity.class,
                new Intent(context, LicensePageActivity.class).setType(type)).setup().get();
        assertEquals(context.getString(title), page.getTitle().toString());
        return shadowOf((WebView) page.findViewById(R.id.license_content_view)).getLastLoadDataWithBaseURL().data;
    }

    private String raw(int id) throws Exception {
        // Reads the whole resource and decodes it as UTF-8, so the comparison covers the full
        // text; try-with-resources closes the stream.
        try (InputStream in = context.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void licencePagesShowTheLicenceAndTheThirdPartyText() throws Exception {
        String licence = shown("licensePage", R.string.license_agreement);
        // Guards against both sides being empty, since an empty page and an empty resource would
        // still pass the equality below.
        assertTrue(licence.length() > 0);
        assertEquals(raw(R.raw.license), licence);
        assertEquals(raw(R.raw.thirdpartylicensefile), shown("thirdPartyLicensePage", R.string.third_party));
    }
}
