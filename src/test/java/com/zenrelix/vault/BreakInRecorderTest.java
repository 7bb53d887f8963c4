/*
 * Checks that a refused unlock photographs the intruder with the front camera. setUp gives
 * Robolectric a back camera at id 0 and a front camera at id 1, and the FrontCameraShadow config
 * makes takePicture deliver a real JPEG. refuseUnlock backs out of the vault's lock screen and
 * returns whatever is in BreakInRecorder.breakinsPath. The tests then vary camera permission and
 * the list of cameras.
 */
package com.zenrelix.vault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.zenrelix.applock.ActivityLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCameraShadow.class)
public class BreakInRecorderTest {
    private Application app;

    @Before
    public void setUp() {
        // freshApp empties the break-ins folder, so each count below covers only this test's
        // refusals.
        app = LockTestKit.freshApp();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Pressing back on the lock screen refuses the unlock and finishes the screen. When the
     * break-ins folder does not exist, listFiles returns null and an empty array is returned
     * instead.
     */
    private File[] refuseUnlock() {
        ActivityLock lock = LockTestKit.lockScreen("com.zenrelix.zikalaza", 2);
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        File[] photos = new File(BreakInRecorder.breakinsPath).listFiles();
        return photos == null ? new File[0] : photos;
    }

    @Test
    public void refusedUnlockSavesFrontCameraPhotoWithItsDetails() throws Exception {
        // Without this permission nothing is recorded, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        long before = System.currentTimeMillis();
        File[] photos = refuseUnlock();
        assertTrue(BreakInRecorder.breakinsPath.endsWith("/Breakins/"));
        assertEquals(1, photos.length);
        // Id 1 is the front camera added in setUp, so the back camera at id 0 was passed over.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The file is named after the capture time in milliseconds, so that number cannot be
        // earlier than the time taken before the refusal.
        String millis = photos[0].getName().replace(".jpeg", "");
        assertTrue(Long.parseLong(millis) >= before);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The shadow delivers a 640×480 picture but the saved photo is 800×800, so the recorder
        // reshapes it before saving.
        assertEquals(800, photo.getWidth());
        assertEquals(800, photo.getHeight());
        // one JPEG: no second start-of-image marker after the first
        String bytes = new String(Files.readAllBytes(photos[0].toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 turns each byte into one char, so FF D8 (the JPEG start-of-image marker)
        // being found last at index 0 means the file holds exactly one image.
        assertEquals(0, bytes.lastIndexOf("\u00ff\u00d8"));
        // The preference keyed by the file name holds four comma-separated fields: the capture
        // millis and the lock type 2 come last.
        assertEquals("null,Vault," + millis + ",2", AppPreferences.getInstance().getPreferenceValue(photos[0].getName()));
    }

    @Test
    public void nothingIsRecordedWithoutCameraPermissionOrFrontCamera() {
        // No camera permission: nothing. With permission but no cameras: still nothing. Once
        // install adds a single front camera at id 0, one photo is saved.
        assertEquals(0, refuseUnlock().length);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        assertEquals(0, refuseUnlock().length);
        FrontCameraShadow.install();
        assertEquals(1, refuseUnlock().length);
    }
}
