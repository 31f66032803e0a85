/*
 * Runs a camera2 preview into a TextureView and feeds each frame from a parallel ImageReader to a
 * ZXing decoder until the host activity accepts a QR code. onResume starts a background
 * HandlerThread, and once the texture exists, setUpCamera checks the camera permission, picks a
 * camera and sizes, and opens it. The open callback calls startPreview, which sends one repeating
 * request to both surfaces. onImageAvailable decodes the luminance plane on the background thread;
 * on a match it stops the preview and passes the text to the listener, whose answer decides
 * whether later frames are ignored. onPause closes the session, device and reader and then stops
 * the thread, and a semaphore makes closing wait for a pending open.
 */
package com.novell.iprint.android.ui.page.scanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * UI fragment responsible to show the preview of the camera with the help of the {@link android.hardware.camera2}
 * Android Camera to be used for scanning the QR Code.
 * <p>
 * This fragment uses TextureView for rendering the preview on the screen and ImageReader to process
 * the image frames to search for Zxing QR Code.
 */
public class ScannerCamera2Fragment extends ScannerFragment implements TextureView.SurfaceTextureListener,
        ImageReader.OnImageAvailableListener {

    private static final String LOG_TAG = ScannerCamera2Fragment.class.getName();

    // The flag indicates whether scan result is success or not.
    private static boolean scanResultSuccess = false;

    // Constants for Permission request for accessing camera.
    private static final int PERMISSION_CAMERA_REQUEST = 1001;

    // Image format.
    private static final int sImageFormat = ImageFormat.YUV_420_888;

    // CameraDevice instance once opened
    private CameraDevice cameraDevice;

    // Semaphore lock
    private Semaphore mCameraSemLock = new Semaphore(1);

    // Preview Size
    private Size previewSize;

    private TextureView textureView;

    /**
     * Receives 1024x768 YUV frames alongside the preview; its listener runs on backgroundHandler.
     */
    private ImageReader imageReader;

    /**
     * Kept as a field so onConfigured can add focus and exposure settings before building the
     * repeating request.
     */
    private CaptureRequest.Builder captureRequestBuilder;

    /**
     * Non-null while a preview session exists; startPreview uses it to skip a second start, and
     * stopPreview and closeCamera clear it.
     */
    private CameraCaptureSession cameraCaptureSession;

    private HandlerThread backgroundHandlerThread;

    /**
     * Camera open callbacks, the repeating request and image callbacks are delivered on this
     * handler; it is created in onResume and cleared in onPause.
     */
    private Handler backgroundHandler;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private ScannerFragment.OnScannerResultListener mListener;

    /**
     * Id of the first camera with the wanted lens facing, chosen in setUpCameraOutputs and opened
     * in setUpCamera.
     */
    private String cameraId;
    /**
     * Size requested for the ImageReader, independent of the chosen preview size.
     */
    private static final int maxWidth = 1024;
    private static final int maxHeight = 768;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner_camera2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IPrintLogger.debug(LOG_TAG, "onViewCreated called");

        textureView = view.findViewById(R.id.textureView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the result listener; ScannerActivity does, and any other host
        // fails at attach time.
        if (context instanceof ScannerFragment.OnScannerResultListener) {
            mListener = (OnScannerResultListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnScannerResultListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread must exist before setUpCamera, because the reader listener and the open
        // callback are bound to backgroundHandler.
        startBackgroundThread();
        // After a pause the texture is usually still available, so the camera is set up at once;
        // on first start, setup waits for onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            setUpCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            //Wait for the surface to be available with the TextureView if it is not loaded yet.
            textureView.setSurfaceTextureListener(this);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread is stopped, while its handler can still deliver
        // callbacks.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        IPrintLogger.debug(LOG_TAG, "Surface texture available");
        setUpCamera(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Without camera permission it only requests it and returns. Otherwise it picks the camera and
     * sizes, applies the view transform, and then opens the camera asynchronously under the
     * semaphore.
     */
    private void setUpCamera(int width, int height) {
        IPrintLogger.debug(LOG_TAG, "Setting up camera");
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }

        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

        // If an earlier open or close still holds the permit after 2.5 s, a RuntimeException is
        // thrown instead of opening.
        try {
            //Wait lock before openCamera.
            if (!mCameraSemLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                String errorMsg = "Unable to acquire camera lock";
                IPrintLogger.error(LOG_TAG, errorMsg);
                throw new RuntimeException(errorMsg);
            }
            // The permit taken above stays held until the state callback runs, so closeCamera
            // blocks until the open succeeds or fails.
            cameraManager.openCamera(cameraId, cameraDeviceStateCallback, backgroundHandler);

        } catch (CameraAccessException ex) {
            // The state callback never runs, so give the camera lock back here.
            mCameraSemLock.release();
            IPrintLogger.error(LOG_TAG, "Camera Exception while setting up camera", ex);
        } catch (InterruptedException ex) {
            IPrintLogger.error(LOG_TAG, " Interrupted Exception while setting up camera", ex);
        }
    }

    /**
     * Each outcome gives back the permit taken in setUpCamera. On success the device is stored and
     * the preview started; on disconnect or error the device is closed and cleared, so no preview
     * starts.
     */
    private CameraDevice.StateCallback cameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            //Notify camera opened, release camera lock
            mCameraSemLock.release();
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            //Notify camera disconnected, release camera lock
            mCameraSemLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            //Notify camera error, release camera lock
            mCameraSemLock.release();
            camera.close();
            cameraDevice = null;
        }
    };
    /**
     * Set up the current camera
     *
     * @param width  device window width
     * @param height device window height
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        // FEATURE_CAMERA denotes a back-facing camera, so a front camera is sought only on devices
        // without one.
        boolean backCameraExists = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        int facing = backCameraExists ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        try {
            if (null == cameraManager) {
                IPrintLogger.debug(LOG_TAG, "Unable to get cameara manager");
                return;
            }

            // Only the first camera with the wanted facing is used; if none matches, cameraId and
            // the sizes keep their previous values.
            for (String camId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(camId);

                int cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing != facing) {
                    continue;
                }

                StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                Size[] outputSizes = streamConfigurationMap.getOutputSizes(sImageFormat);
                List<Size> sizeList = Arrays.asList(outputSizes);
                // Sorting ascending by area puts the largest output size last. It serves only as
                // the aspect ratio for the preview choice, e.g. 4000x3000 gives 4:3.
                Collections.sort(sizeList, new CompareSizeByArea());
                Size largestSize = sizeList.get(sizeList.size() - 1);

                previewSize = chooseOptimumSize(streamConfigurationMap.getOutputSizes(SurfaceTexture.class),
                        width, height, largestSize);
                // With two buffers, acquireLatestImage can drop older queued frames and hand over
                // only the newest.
                imageReader = ImageReader.newInstance(maxWidth, maxHeight, sImageFormat, 2 /*maximages*/);
                imageReader.setOnImageAvailableListener(this, backgroundHandler);

                cameraId = camId;
                return;
            }
        } catch (CameraAccessException e) {
            IPrintLogger.debug(LOG_TAG, "Unable to set cameara characteristics", e);
            getActivity().finish();
        }
    }

    /**
     * A transform is built only for rotation 90 or 270. The view is mapped onto a buffer rectangle
     * with width and height swapped, scaled so the preview fills the view, and rotated by
     * 90*(rotation-2): -90 for ROTATION_90 and +90 for ROTATION_270. At 0 and 180 an identity
     * matrix is set. It returns early until both the view and previewSize exist.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (null == textureView || null == previewSize) {
            return;
        }
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // E.g. a 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280) = 1.5.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }

        textureView.setTransform(matrix);
    }

    /**
     * Keeps the choices that have exactly the aspect ratio of aspectRatio and are at least width
     * by height, and returns the smallest of them by area; if none qualify, it falls back to the
     * first choice. E.g. with 4000x3000 and a 1280x720 view, 1440x1080 qualifies because
     * 1440*3000/4000 = 1080, and it beats 1920x1440.
     */
    private static Size chooseOptimumSize(Size[] choices, int width, int height, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w && option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizeByArea());
        } else {
            return choices[0];
        }
    }

    /**
     * Compare two size objects based on their area.
     */
    private static class CompareSizeByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // Products are computed in long so large sizes cannot overflow int, and signum reduces
            // the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Taking the permit first makes closing wait while an open is still pending. Session, device
     * and reader are closed in that order and nulled, so a later resume rebuilds them.
     */
    private void closeCamera() {
        IPrintLogger.debug(LOG_TAG, "Closing camera");
        try {
            //Acquire the camera lock and do the closing operation.
            mCameraSemLock.acquire();

            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }

        } catch (InterruptedException e) {
            IPrintLogger.error(LOG_TAG, "Failed to acquire camera Sem lock", e);
        } finally {
            //Release camera lock
            mCameraSemLock.release();
        }
    }

    /**
     * Request for camera permission
     */
    private void requestCameraPermission() {
        // Need to opt for permission for camera
        requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
    }

    /**
     * An empty grantResults, as when the request is interrupted, is treated as a denial: the
     * activity finishes and a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When permission is granted, the camera is set up again from onResume.
        if (requestCode == PERMISSION_CAMERA_REQUEST
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            getActivity().finish();
            Utils.displayToast(getActivity().getApplicationContext(),
                    getString(R.string.camera_access_denied));
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startBackgroundThread() {
        // A fresh thread is made on each resume because stopBackgroundThread ends the previous
        // one.
        backgroundHandlerThread = new HandlerThread(ScannerCamera2Fragment.class.getName());
        backgroundHandlerThread.start();
        backgroundHandler = new Handler(backgroundHandlerThread.getLooper());
    }

    private void stopBackgroundThread() {
        IPrintLogger.debug(LOG_TAG, "Stopping all background threads");
        // quitSafely lets already-queued messages run before the looper stops, and join waits for
        // the thread to end before the handler fields are cleared.
        backgroundHandlerThread.quitSafely();
        try {
            backgroundHandlerThread.join();
            backgroundHandlerThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            IPrintLogger.error(LOG_TAG, "Failed to stop camera handler thread", e);
        }
    }

    /**
     * Called from onOpened on the camera thread and again from showCameraPreview after a rejected
     * code; clearing scanResultSuccess re-enables decoding. The texture buffer gets the chosen
     * preview size, and one request targets both the preview and the reader, so each preview frame
     * also reaches onImageAvailable.
     */
    private void startPreview() {
        scanResultSuccess = false;
        //Don't enable preview, If it's already enabled.
        if (null != cameraCaptureSession) {
            return;
        }

        SurfaceTexture previewSurfaceTexture = textureView.getSurfaceTexture();
        previewSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurface = new Surface(previewSurfaceTexture);
        Surface readerSurface = imageReader.getSurface();

        try {
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);
            captureRequestBuilder.addTarget(readerSurface);

            // A null handler delivers the session callbacks on the calling thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(readerSurface, previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }

                            cameraCaptureSession = session;
                            // Continuous autofocus and auto exposure keep refocusing and adjusting
                            // brightness as the code moves in front of the camera.
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            try {
                                cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(),
                                        null, backgroundHandler);
                            } catch (CameraAccessException e) {
                                IPrintLogger.error(LOG_TAG, "Unable to start previewing", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            IPrintLogger.error(LOG_TAG, "Failed to configure camera capture session");
                            getActivity().finish();
                        }
                    }, null);

        } catch (CameraAccessException e) {
            IPrintLogger.error(LOG_TAG, "Unable to create capture request for previewing", e);
            getActivity().finish();
        }
    }

    /**
     * Stopping the repeating request and closing the session halts frames to the reader; clearing
     * the field lets startPreview build a new session later.
     */
    private void stopPreview() {
        if (null == cameraCaptureSession) {
            return;
        }

        try {
            cameraCaptureSession.stopRepeating();
            cameraCaptureSession.close();
            cameraCaptureSession = null;
        } catch (CameraAccessException e) {
            IPrintLogger.error(LOG_TAG, "stopPreview - Unable to stop preview");
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {

        // acquireLatestImage returns null when no new frame is queued.
        Image image = reader.acquireLatestImage();
        if (null == image) {
            IPrintLogger.debug(LOG_TAG, "Received null image");
            return;
        }

        int bmpWidth = image.getWidth();
        int bmpHeight = image.getHeight();

        // Only plane 0, the Y (luminance) plane of YUV_420_888, is read; it is passed to
        // ScannerUtil together with the image size.
        ByteBuffer byteBuffer= image.getPlanes()[0].getBuffer();
        if (!scanResultSuccess && (null != byteBuffer)) {
            byte[] data = new byte[byteBuffer.remaining()];
            byteBuffer.get(data);

            Result scannerResult = ScannerUtil.getResultTextFromCameraBytes(data, bmpWidth, bmpHeight);
            // A result counts only if its format equals codeFormatToScan from ScannerFragment and
            // its text is non-empty.
            if (null != scannerResult && (scannerResult.getBarcodeFormat() == codeFormatToScan) && !TextUtils.isEmpty
                    (scannerResult.getText())) {

                // The preview is stopped before the listener runs, so no more frames arrive while
                // it decides. If the listener returns false, the flag stays false and
                // showCameraPreview can restart scanning.
                stopPreview();
                if(!scanResultSuccess){
                    scanResultSuccess = mListener.scannerResult(scannerResult.getText());
                }

            }
        }

        // Closing the image returns its buffer to the reader; with only two buffers, unclosed
        // images would stop new frames from arriving.
        image.close();
    }

    /**
     * Trigger the camera to restart the preview screen.
     */
    @Override
    public void showCameraPreview() {
        // Reached from the host's error dialog; startPreview does nothing if a session is still
        // open.
        startPreview();
    }
}
