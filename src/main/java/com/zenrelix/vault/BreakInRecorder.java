package com.zenrelix.vault;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import app.util2.DebugFlags;
import permissions.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Singleton that takes one front-camera photo with no visible preview. It saves the photo as a
 * square JPEG under breakinsPath and stores a metadata string in AppPreferences, keyed by the file
 * name.
 */
public class BreakInRecorder {
    private static BreakInRecorder instance;
    /**
     * Resolved once when the class loads, so VaultApp.getInstance() must already work the first
     * time this class is touched.
     */
    public static String breakinsPath = VaultApp.getInstance().getFilesDir() + "/Breakins/";
    private String fileName;
    private String metadata;
    private Camera.CameraInfo cameraInfo = null;
    private Camera camera;
    /**
     * True while a capture is in flight. It is cleared by the picture callback's finally block or
     * by any failure path in takePictureNoPreview.
     */
    private static boolean recording = false;
    private int rotation = 0;
    private Long lastRecordTime;

    public static BreakInRecorder getInstance()
    {
        if (instance == null) {
            instance = new BreakInRecorder();
        }

        return instance;
    }

    /**
     * Rotates by sensor orientation plus display rotation, centre-crops to the shorter side and
     * scales to 800x800. Returns null on any failure, including undecodable data. Example: a
     * 1200x1600 rotated image is cropped to 1200x1200 starting at y=200.
     */
    private Bitmap makeSquare(byte[] first) {
        Bitmap resizedBitmap = null;
        try {
            Matrix matrix = new Matrix();

            Bitmap bmp = BitmapFactory.decodeByteArray(first, 0, first.length);
            int actualHeight = bmp.getHeight();
            int actualWidth = bmp.getWidth();

            matrix.postRotate(cameraInfo.orientation + rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, actualWidth, actualHeight, matrix, true);
            // createBitmap may hand back the source itself, so recycle only when a new bitmap was
            // returned.
            if (bmp != rotatedBitmap) {
                bmp.recycle();
            }

            actualHeight = rotatedBitmap.getHeight();
            actualWidth = rotatedBitmap.getWidth();

            Bitmap squareBitmap = null;
            if (actualHeight > actualWidth) {
                squareBitmap = Bitmap.createBitmap(rotatedBitmap, 0, actualHeight / 2 - actualWidth / 2, actualWidth, actualWidth);
            }
            else
            {
                squareBitmap = Bitmap.createBitmap(rotatedBitmap, actualWidth / 2 - actualHeight / 2, 0,  actualHeight, actualHeight);
            }

            // Always 800x800, so smaller captures are scaled up.
            resizedBitmap = Bitmap.createScaledBitmap(squareBitmap, 800, 800, true);
        }
        catch (Exception e)
        {
            Log.e("BreakInRecorder", "MakeSquare err", e);
            CrashLogger.recordException(e);
            return null;
        }

        return resizedBitmap;
    }

    /**
     * mkdirs reports failure by returning false rather than throwing; the catch only sees
     * exceptions such as SecurityException.
     */
    private void ensureDirectory(String path) {
        File root = new File(path);
        if (!root.exists()) {
            try {
                root.mkdirs();
            } catch (Exception e) {
                Log.e("BreakInRecorder", "Could not create root folder", e);
                CrashLogger.recordException(e);
            }
        }
    }

    /**
     * The camera is released before any saving, so it is freed even if saving fails; recording is
     * cleared in finally whatever happens.
     */
    private Camera.PictureCallback createPictureCallback()
    {
        // The record() call that starts this capture names its file; a later, throttled call does
        // not.
        final String fileName = this.fileName;
        final String metadata = this.metadata;
        return new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                try {

                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }

                    if (DebugFlags.traceEnabled) {
                        Log.d("BreakInRecorder", "Camera recorded something 1");
                    }
                    Bitmap bitmap = makeSquare(data);

                    if (bitmap != null) {
                        String path = breakinsPath + fileName;
                        try (FileOutputStream outStream = new FileOutputStream(path)) {

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);

                            if (DebugFlags.traceEnabled) {
                                Log.d("BreakInRecorder", "Camera recorded something 2");
                            }

                            // The preference key equals the file name, tying the metadata to the
                            // file in breakinsPath.
                            AppPreferences.getInstance().setString(fileName, metadata);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BreakInRecorder", "getJpegCallback err", e);
                    CrashLogger.recordException(e);
                }
                finally {
                    recording = false;
                }

            }
        };
    }

    /**
     * Opens the first camera that reports front-facing. With none, camera stays null and the
     * caller treats that as failure. cameraInfo keeps the last camera examined, and makeSquare
     * uses its orientation.
     */
    private void selectFrontCamera() {
        cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                openCamera(camIdx);
                return;
            }
        }
    }

    /**
     * Camera.open delivers callbacks on the looper of the opening thread, so opening here keeps
     * them off the caller's thread.
     */
    private class CameraThread  extends HandlerThread {
        Handler handler = null;

        CameraThread() {
            super("CameraHandlerThread");
            // Started before getLooper() so a looper exists to build the handler on.
            start();
            handler = new Handler(getLooper());
        }

        synchronized void notifyWaiter() {
            notify();
        }

        // Opens the camera on this thread's looper and blocks until it is done
        void openCameraAndWait(final int index) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    camera = null;
                    try {
                        camera = Camera.open(index);
                    }
                    catch (RuntimeException e) {
                        CrashLogger.recordException(e);
                    }
                    // Runs even when open fails, so a failed open still wakes the waiting caller.
                    notifyWaiter();
                }
            });

            // wait() needs this object's monitor, which openCamera holds via synchronized. An
            // interrupt ends the wait early with camera possibly still null.
            try {
                wait();
            } catch (InterruptedException e) {
                if (DebugFlags.traceEnabled) {
                    Log.d("BreakInRecorder", "CameraHandlerThread wait was interrupted");
                }
            }
        }
    }

    private CameraThread cameraThread = null;
    /**
     * The thread is created once and reused for every later open.
     */
    private void openCamera(final int index) {
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }

        synchronized (cameraThread) {
            cameraThread.openCameraAndWait(index);
        }
    }

    /**
     * Unrecognised rotation values map to 0 degrees.
     */
    private int getDisplayRotation(Activity activity) {
        int rotation = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0: rotation = 0; break;
            case Surface.ROTATION_90: rotation = 90; break;
            case Surface.ROTATION_180: rotation = 180; break;
            case Surface.ROTATION_270: rotation = 270; break;
        }

        return rotation;
    }

    /**
     * While a capture is in flight, requests within 10 s of the last start are dropped; after that
     * the flag is ignored. Example: start at 0 ms, a call at 4000 ms is skipped, one at 12000 ms
     * proceeds.
     */
    private void takePictureNoPreview(Activity activity) {

        try {
            if (recording) {
                Long currentTime = System.currentTimeMillis();
                if (DebugFlags.traceEnabled) {
                    Log.d("BreakInRecorder", "Record in progress, CHECK SKIP RECORD!");
                }
                if (currentTime - 10000 < lastRecordTime) {
                    if (DebugFlags.traceEnabled) {
                        Log.d("BreakInRecorder", "Record in progress, SKIPPING RECORD!");
                    }
                    return;
                }
                else {
                    if (DebugFlags.traceEnabled) {
                        Log.d("BreakInRecorder", "Record in progress, Continuing RECORD!");
                    }
                }
            }
            lastRecordTime = System.currentTimeMillis();
            recording = true;

            if (DebugFlags.traceEnabled) {
                Log.d("BreakInRecorder", "Attempting to Record!");
            }

            // Releases a leftover camera so the front camera can be opened again.
            if (camera != null) {
                if (DebugFlags.traceEnabled) {
                    Log.d("BreakInRecorder", "Attempting to release camera!");
                }
                camera.release();
                camera = null;
            }

            selectFrontCamera();

            if (camera == null) {
                if (DebugFlags.traceEnabled) {
                    Log.d("BreakInRecorder", "Unable to Open Camera!");
                }
                recording = false;
                return;
            }

            rotation = getDisplayRotation(activity);

            // Preview goes to an off-screen texture so no view is needed; this Camera API needs a
            // running preview before takePicture.
            SurfaceTexture surfaceTexture = new SurfaceTexture(999);
            camera.setPreviewTexture(surfaceTexture);

            camera.startPreview();
            // Lets the preview run 300 ms before the capture.
            Thread.sleep(300);

            camera.takePicture(null, null, createPictureCallback());
        }
        catch (Exception e) {
            // Clears the flag and releases the camera so the next request is not throttled.
            recording = false;
            if (camera != null)
            {
                camera.release();
                camera = null;
            }
            Log.e("BreakInRecorder", "takePictureNoPreview err", e);
            CrashLogger.recordException(e);
        }
    }

    /**
     * Does nothing without CAMERA permission on API 23 and up. Metadata is
     * "locked,packageName,time,reason" joined by commas, with no escaping.
     */
    public void record(Activity activity, int reason, String locked, String packageName) {
        boolean canRecord = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionHelper.INSTANCE.hasPermission(Manifest.permission.CAMERA)) {
                canRecord = false;
            }
        }
        if (!canRecord) {
            return;
        }

        ensureDirectory(breakinsPath);
        Long time = System.currentTimeMillis();
        // Two calls in the same millisecond produce the same file name.
        this.fileName = time + ".jpeg";
        this.metadata = locked + "," + packageName + "," + time + "," + reason;

        takePictureNoPreview(activity);
    }
}
