/*
 * Base for scanner fragments: fixes the accepted barcode format to QR code and defines the result
 * callback hosts implement.
 */
package com.novell.iprint.android.ui.page.scanner;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;

public abstract class ScannerFragment extends Fragment {

    protected static final BarcodeFormat codeFormatToScan = BarcodeFormat.QR_CODE;

    public interface OnScannerResultListener {

        boolean scannerResult(String result);
    }

    public abstract void showCameraPreview();

}
