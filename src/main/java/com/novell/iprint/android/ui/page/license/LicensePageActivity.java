/*
 * Shows one of two bundled plain-text license files in a WebView, chosen by the type set on the
 * launching intent, and titles the screen to match. onCreate wires the WebView so that links open
 * inside it, hides the progress bar once a page finishes, and sends the back key through the
 * WebView's history first. readFile turns a raw resource into a UTF-8 string for loading, and the
 * action bar's up button closes the screen.
 */
package com.novell.iprint.android.ui.page.license;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicensePageActivity extends AppCompatActivity {

    private static final String LOG_TAG = LicensePageActivity.class.getName();

    // Widgets
    private WebView licenseContentView;
    private ProgressBar licenseLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_page);

        licenseContentView = findViewById(R.id.license_content_view);
        licenseLoading= findViewById(R.id.license_loading);

        if (licenseContentView != null) {
            // Both overloads load the requested URL into this same view and return true, so a link
            // in the license text never leaves the app; the String form is the one older platforms
            // call.
            licenseContentView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    view.loadUrl(url);
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Nothing in this class makes the progress bar visible again, so it stays
                    // hidden after the first page finishes.
                    licenseLoading.setVisibility(View.INVISIBLE);
                    super.onPageFinished(view, url);
                }
            });

            // The WebView has to be focusable in touch mode to receive the key events that the
            // listener below handles.
            licenseContentView.setFocusableInTouchMode(true);
            licenseContentView.requestFocus();

            licenseContentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled, so one press steps back one page; with no
                    // history left, returning false lets the activity handle back and close.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        //if the back button is pressed
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            //and if the webview is being able to go back
                            if (licenseContentView.canGoBack()) {
                                //go back on the history of the webview
                                licenseContentView.goBack();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // The intent's MIME type field names the file to show, and any other type leaves the
            // WebView empty and the title unchanged. A null base URL with "text/plain" shows the
            // text as it is, without parsing it as HTML.
            if ("licensePage".equals(getIntent().getType())) {
                licenseContentView.loadDataWithBaseURL(null, readFile(R.raw.license), "text/plain", "UTF-8", null);
                setTitle(getResources().getString(R.string.license_agreement));

            } else if ("thirdPartyLicensePage".equals(getIntent().getType())) {
                licenseContentView.loadDataWithBaseURL(null, readFile(R.raw.thirdpartylicensefile), "text/plain", "UTF-8", null);
                setTitle(getResources().getString(R.string.third_party));
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_background, getTheme()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Reads the whole resource into a buffer sized by available(), then decodes the bytes as
     * UTF-8; if an IOException comes before decoding, the result is null.
     */
    private String readFile(int id) {
        String content = null;
        InputStream is = null;
        ByteArrayOutputStream bs = null;
        try {
            is = getResources().openRawResource(id);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            bs = new ByteArrayOutputStream();

            bs.write(buffer);
            content = bs.toString("UTF-8");
        } catch (IOException e1) {
            e1.printStackTrace();
        }finally {
            // Errors while closing are only logged and don't change the content already read.
            try {
                if (bs != null) {
                    bs.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                IPrintLogger.error(LOG_TAG, "readData: Failed manage licence file.", e);
            }
        }
        return content;
    }


    /**
     * The home item is the up arrow enabled in onCreate; every other item goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
