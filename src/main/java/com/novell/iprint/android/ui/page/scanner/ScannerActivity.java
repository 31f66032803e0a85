/*
 * Checks the text decoded from a QR code and accepts it only if it is an ipp or ipps printer URI,
 * then returns that URI to the calling activity. On creation the activity fixes its orientation
 * and hosts a ScannerCamera2Fragment. The fragment calls scannerResult with each decoded code, and
 * a true return tells it to stop scanning. A valid URI is stored as the RESULT_OK extra
 * "scanner.result", and the activity finishes half a second later after showing a toast. An
 * invalid one raises a single error dialog on the main thread, and dismissing it asks the fragment
 * to restart its preview.
 */
package com.novell.iprint.android.ui.page.scanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Scanner activity that displays the preview of camera for scanning a QR Code.
 * This activity contains scanner fragment that starts a camera and processes the image frames
 * for QR Code. Activity registers to receive result from the fragment, once a QR Code is scanned
 * successfully.
 */
public class ScannerActivity extends IPrintBaseFragmentActivity implements ScannerFragment.OnScannerResultListener {
    private static final String LOG_TAG = IPrintBaseFragmentActivity.class.getName();
    private static final String FRAGMENT_TAG = "scanner.fragment.tag";

    Pattern validIPPURIpattern =
            Pattern.compile("^ipp://[a-zA-Z0-9]+[a-zA-Z0-9\\-\\.]*[a-zA-Z0-9]/ipp/.*$", Pattern.CASE_INSENSITIVE);
    Pattern validSecureIPPURIpattern =
            Pattern.compile("^ipps://[a-zA-Z0-9]+[a-zA-Z0-9\\-\\.]*[a-zA-Z0-9]/ipp/.*$", Pattern.CASE_INSENSITIVE);

    /**
     * Holds the last dialog built so the runnable can test whether it is still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Bound to the main looper in onCreate; used for the error dialog and for the delayed toast
     * and finish.
     */
    private Handler handler;

    /**
     * Runs on the main looper through handler, because scannerResult is reached from the
     * fragment's camera thread. The isShowing guard keeps repeated invalid frames from stacking
     * dialogs. Both OK and cancel restart the fragment's preview, which the fragment stopped
     * before reporting the result.
     */
    private Runnable alertDialogRunnable = new Runnable() {
        @Override
        public void run() {
            /**
             * If alert dialog is not NULL and it is showing, just return.
             */
            if (null != alertDialog && alertDialog.isShowing()) {
                return;
            }

            alertDialog = new AlertDialog.Builder(ScannerActivity.this, R.style.AppTheme_iPrintAlertDialogStyle)
                    .setTitle(R.string.error_title).setMessage(R.string.invalid_printer_qrcode).setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    triggerCameraPreview();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            triggerCameraPreview();
                        }
                    }).create();

            alertDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IPrintLogger.debug(LOG_TAG, "onCreate called");
        handler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_scanner);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locks the screen to the orientation the activity started in, so turning the device does
        // not rotate the camera view.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        // On recreation the fragment manager restores the fragment under FRAGMENT_TAG, so it is
        // added only on first creation; triggerCameraPreview later finds it by that tag.
        if (null == savedInstanceState) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            IPrintLogger.debug(LOG_TAG, "Loading ScannerCamera2Fragment");
            transaction.replace(R.id.activity_scanner, new ScannerCamera2Fragment(), FRAGMENT_TAG);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Called by the fragment from its camera thread. Returning true means the code was accepted
     * and the fragment ignores later frames; false means scanning can resume after the error
     * dialog. A null result returns false without showing a dialog.
     */
    @Override
    public boolean scannerResult(String scannerResult) {
        IPrintLogger.debug(LOG_TAG, "scannerResult - Result = " + scannerResult);

        /**
         * Check the result is invalid or not.
         * Valid printer result should starts with {@code ipps://} or {@code ipp://}
         */
        URI printerUri = null;
        if (scannerResult != null) {
            if (validIPPURIpattern.matcher(scannerResult).find() || validSecureIPPURIpattern.matcher(scannerResult).find()) {
                try {
                    int index = scannerResult.lastIndexOf('/');
                    // The printer name needs to be encoded
                    printerUri = new URI(scannerResult.substring(0, index + 1) +
                            URLEncoder.encode(scannerResult.substring(index + 1), "utf-8"));
                } catch (URISyntaxException e) {
                    IPrintLogger.debug(LOG_TAG, "scannerResult - Got Exception", e);
                } catch (UnsupportedEncodingException e) {
                    IPrintLogger.debug(LOG_TAG, "scannerResult - UnsupportedEncodingException ", e);
                }

                if (printerUri != null) {
                    // The path must be exactly /ipp/<name>: "/ipp/Lab1".split("/") gives ["",
                    // "ipp", "Lab1"], length 3. "/ipp/a/b" gives 4, and "/ipp/" gives 2 because
                    // trailing empty strings are dropped, so both are rejected.
                    if (printerUri.getPath().split("/").length != 3) {
                        IPrintLogger.debug(LOG_TAG, "scannerResult  - Invalid QRCode PrinterURI");
                        showInvalidQRCodeErrorDialog();
                        return false;
                    }
                    // getPath has already decoded %XX escapes, and URLDecoder then turns '+' back
                    // into a space, so My+Printer yields "My Printer".
                    String printerName = printerUri.getPath().substring(printerUri.getPath().lastIndexOf('/') + 1);

                    try {
                        printerName = URLDecoder.decode(printerName, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        IPrintLogger.debug(LOG_TAG, "scannerResult - UnsupportedEncodingException ", e);
                    } catch (IllegalArgumentException e) {
                        // A '%' that starts no escape, such as in "50%off", names no printer.
                        IPrintLogger.debug(LOG_TAG, "scannerResult  - Invalid QRCode printer name", e);
                        showInvalidQRCodeErrorDialog();
                        return false;
                    }
                    if (TextUtils.isEmpty(printerName)) {
                        IPrintLogger.debug(LOG_TAG, "scannerResult  - Invalid QRCode empty printer name");
                        showInvalidQRCodeErrorDialog();
                        return false;
                    }

                    String scheme = printerUri.getScheme();
                    if (!scheme.equalsIgnoreCase("ipp") && (!scheme.equalsIgnoreCase("ipps"))) {
                        IPrintLogger.debug(LOG_TAG, "Improper scheme " + scheme + " in QRCode URI");
                        // Improper scheme
                        showInvalidQRCodeErrorDialog();
                        return false;
                    }
                    // The toast and the returned extra both use the encoded form of the URI, e.g.
                    // with + in place of spaces.
                    final String message =
                            String.format(getString(R.string.scanner_identified_printer), printerUri.toString());

                    //Reset the valid printerUri;
                    scannerResult = printerUri.toString();

                    // The caller reads the printer URI from the "scanner.result" extra when the
                    // result code is RESULT_OK.
                    Intent data = new Intent();
                    data.putExtra("scanner.result", scannerResult);

                    setResult(RESULT_OK, data);

                    // The toast and finish run on the main thread after 500 ms; setResult above
                    // has already stored the data that finish delivers.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.displayToast(getApplicationContext(), message);
                            finish();
                        }
                    }, 500L);

                    return true;
                }
            }
            // Reached when neither pattern matches or when building the URI threw, leaving
            // printerUri null.
            IPrintLogger.debug(LOG_TAG, "Failed in pattern matching. Invalid URI");
            showInvalidQRCodeErrorDialog();
        }
        return false;
    }

    private void showInvalidQRCodeErrorDialog() {
        // Posting instead of showing directly keeps dialog work on the main thread, since this is
        // reached from the camera thread.
        handler.post(alertDialogRunnable);
    }

    /**
     * Trigger the camera to start the previewing mode
     */
    private void triggerCameraPreview() {
        // Looks the fragment up by the tag used in onCreate; if none is found, the preview is not
        // restarted.
        ScannerFragment fragment = (ScannerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.showCameraPreview();
        }
    }
}
