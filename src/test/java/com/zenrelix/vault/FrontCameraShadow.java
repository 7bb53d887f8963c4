/*
 * A Robolectric shadow for android.hardware.Camera, turned on with @Config(shadows = ...). Its
 * takePicture encodes a blue 640×480 bitmap as JPEG at quality 90 and passes it to the jpeg
 * callback before returning. install replaces the camera list with a single front camera at id 0,
 * orientation 270.
 */
package com.zenrelix.vault;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's camera with one front camera that, like a device, hands a JPEG to the picture
 * callback (Robolectric's own gives no data).
 */
@Implements(Camera.class)
public class FrontCameraShadow extends ShadowCamera {
    /**
     * The real Camera being shadowed, passed to the callback the way the platform passes it.
     */
    @RealObject
    private Camera camera;

    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        // Clears any cameras set earlier, so the front camera is the only one and has id 0.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
