package com.novell.iprint.android.ui.page.scanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.novell.iprint.android.log.IPrintLogger;

/**
 * Utility for {@link ScannerFragment}. Accepts a byte array of an image that
 * will be analyzed for a code and returns the decoded result.
 */
class ScannerUtil {

    private static final String LOG_TAG = ScannerUtil.class.getName();

    private ScannerUtil() {
    }


    /**
     * Return the decoded result from the code within the image that has been
     * passed in an byte array.
     * 
     * @param bytes
     *            the image to be analyzed.
     * @param width
     *            the width of the image.
     * @param height
     *            the height of the image.
     * @return the decoded result, or null if nothing could be decoded.
     */
    static Result getResultTextFromCameraBytes(byte[] bytes, int width, int height) {

        // The first width*height bytes are used as luminance over the whole frame, with no crop or
        // mirroring. For example, 640x480 uses 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, width, height, 0, 0,
                width, height, false);
        // A new reader with no hints is created on every call, so all formats are tried.
        MultiFormatReader multiFormatReader = new MultiFormatReader();

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result = null;

        try {
            // A frame without a readable code throws a ReaderException, which is logged, and null
            // is returned. The reader is reset in every case.
            result = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            IPrintLogger.error(LOG_TAG,
                    "getResultTextFromCameraBytes() - failed to decode", e);
        } finally {
            multiFormatReader.reset();
        }

        return result;
    }
}
