/*
 * Shows the app's help page in a JavaScript-enabled WebView loaded from Utils.getHelpUrl. Every
 * link the page tries to follow is sent to an external ACTION_VIEW activity instead of being
 * loaded in place. The progress bar is hidden as soon as a page finishes loading. WebView state is
 * saved in onSaveInstanceState and restored in onCreate, so a recreated activity does not reload
 * the URL. The back key steps back through WebView history while there is any, and the action
 * bar's up arrow finishes the activity.
 */
package com.novell.iprint.android.ui.page.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

public class HelpPageActivity extends IPrintBaseFragmentActivity {
	private static final String LOG_TAG = HelpPageActivity.class.getName();

    private WebView contentView;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IPrintLogger.debug(LOG_TAG, "onCreate called");

        setContentView(R.layout.activity_help_page);

        this.contentView = findViewById(R.id.content_view);
        loading = findViewById(R.id.loading);
        // All WebView setup, including the first load, is skipped if the layout has no
        // content_view.
        if(this.contentView != null) {
        	this.contentView.setWebViewClient(new WebViewClient(){

		         // Pre-Lollipop overload. The WebResourceRequest overload below covers newer
		         // releases. Both hand the URL to ACTION_VIEW and return true, so the WebView
		         // itself never navigates away. A link no installed app handles is only logged.
		         @Override
		         public boolean shouldOverrideUrlLoading(WebView view, String url) {
		             Intent intent = new Intent(Intent.ACTION_VIEW);
		             intent.setData(Uri.parse(url));
		             try {
		                 startActivity(intent);
		             } catch (ActivityNotFoundException e) {
		                 IPrintLogger.error(LOG_TAG, "No app handles " + url, e);
		             }
		             return true;
		         }

				 @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				 @Override
				 public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					 Intent intent = new Intent(Intent.ACTION_VIEW);
					 intent.setData(request.getUrl());
					 try {
						 startActivity(intent);
					 } catch (ActivityNotFoundException e) {
						 IPrintLogger.error(LOG_TAG, "No app handles " + request.getUrl(), e);
					 }
					 return true;
				 }

				@Override
				public void onPageFinished(WebView view, String url) {
					// The progress bar lookup may return null, so it is hidden only if present;
					// each later page finish sets GONE again, which has no further effect.
					if(loading != null) loading.setVisibility(View.GONE);
					super.onPageFinished(view, url);
				}
		     });
            this.contentView.getSettings().setJavaScriptEnabled(true);

            // The bundle written by saveState is restored here instead of loading the help URL
            // again, so the restored page and history are kept.
            if (savedInstanceState != null) {
                this.contentView.restoreState(savedInstanceState);
            } else {
                this.contentView.loadUrl(Utils.getHelpUrl(this));
            }

            // Focus in touch mode lets the WebView receive key events, so the back-key listener
            // below actually fires.
            this.contentView.setFocusableInTouchMode(true);
            this.contentView.requestFocus();
            this.contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of BACK is consumed, and only when there is history to go
                    // back to.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (contentView.canGoBack()) {
                                contentView.goBack();
                                return true;
                            }
                        }
                    }
                    // Returning false lets the activity handle the key normally, so BACK with no
                    // WebView history closes the help page.
                    return false;
                }
            });
		}



        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.gradient_background, getTheme()));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.contentView.saveState(outState);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // The up arrow that was enabled on the action bar in onCreate arrives here as
            // android.R.id.home.
            case android.R.id.home:
                finish();
                return true;
            default:
		        return super.onOptionsItemSelected(item);
		}
	}
}
