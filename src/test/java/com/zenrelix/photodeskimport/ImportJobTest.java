/*
 * Drives the whole import flow under Robolectric. Real JPEGs are written to external storage, and
 * a content provider is registered under the media authority so the picker can query them.
 * MainActivity then launches PhotoDeskImportActivity for a result. The picker's selection is
 * returned, pushed through a Parcel and fed back to MainActivity, which shows a progress dialog
 * while it hides the files. waitFor bridges that work and the paused main looper, and the hidden
 * files are finally read back through PathInputStream.
 */
package com.zenrelix.photodeskimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import io.PathInputStream;
import standin.MediaStoreProvider;
import storage.StoragePaths;

/**
 * The toolbar's import button opens the picker over the device's media; the picked items
 * come back as "medialist" and are hidden into a new Import folder of the empty vault.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportJobTest {

    /** A real JPEG of one colour on external storage, as a camera or download leaves it. */
    static File image(String path, int color) throws Exception {
        // Paths are relative to the external storage root, so DCIM/Camera and Pictures/Trip become
        // separate folders in the picker; missing parent directories are created first.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about five seconds in all, idling the main looper
     * each round so posted callbacks run. It returns quietly on timeout, so callers assert the
     * condition again afterwards.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // What the permissions screen asked for was granted.
        shadowOf(VaultApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void pickedMediaAreHiddenIntoNewImportFolder() throws Exception {
        File red = image("DCIM/Camera/red.jpg", 0xffff0000);
        File green = image("DCIM/Camera/green.jpg", 0xff00ff00);
        // The blue image lives in a second folder, so the picker lists two folders while its grid
        // holds only the two Camera images.
        image("Pictures/Trip/blue.jpg", 0xff0000ff);
        byte[] redBytes = Files.readAllBytes(red.toPath());

        // Started with EXTRA_ADD_NEW_IMAGES (the after-call toolbar's import), then the toolbar button.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(VaultApp.getInstance(),
                MainActivity.class).putExtra("EXTRA_ADD_NEW_IMAGES", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra makes MainActivity start the picker by itself during setup; that first request
        // is taken off the queue here, so the next one read comes from the toolbar button.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoDeskImportActivity.class.getName(), request.intent.getComponent().getClassName());
        main.findViewById(R.id.button_import).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        // The button's launch is recognised by its request code, 1212.
        assertEquals(1212, request.requestCode);
        assertEquals(PhotoDeskImportActivity.class.getName(), request.intent.getComponent().getClassName());

        PhotoDeskImportActivity picker = Robolectric.buildActivity(PhotoDeskImportActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView folders = picker.findViewById(R.id.lVSimple);
        // Camera is listed first, with its count of two in parentheses, and the grid shows only
        // that folder's images, not all three.
        assertEquals(2, folders.getCount());
        assertEquals("Camera", ((TextView) folders.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("(2)", ((TextView) folders.getChildAt(0).findViewById(R.id.tvCount)).getText().toString());
        GridView grid = picker.findViewById(R.id.gVImages);
        assertEquals(2, grid.getCount());
        // A long press on the first image and a plain click on the second leave both selected, as
        // the import button's label with the count 2 confirms.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TextView importButton = picker.findViewById(R.id.btnImport);
        assertEquals(picker.getString(R.string.import_selected, 2), importButton.getText().toString());
        importButton.performClick();
        // Import ends the picker at once with RESULT_OK; the hiding itself happens later, in
        // MainActivity.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The result crosses to MainActivity as a parcel, as between processes.
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading the result intent sends each MediaItem through its Parcelable
        // code; setDataPosition(0) rewinds first, without which createFromParcel would start
        // reading at the end of the data.
        shadowOf(picker).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        ArrayList<MediaItem> picked = result.getParcelableArrayListExtra("medialist");
        assertEquals(2, picked.size());
        // Picked items carry content URIs from the provider's images table rather than file paths.
        assertTrue(picked.get(0).originalUri.toString().startsWith("content://media/external/images/media/"));

        // Delivers the result to MainActivity as if the picker had returned for that request,
        // which opens the progress dialog checked next.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(main.getString(R.string.hiding), ((TextView) progress.findViewById(R.id.tvTitle)).getText().toString());
        // The Import folder is created under the default vault path and keeps each file's name.
        File hidden = new File(StoragePaths.getDefaultPath() + "Import/red.jpg");
        // The dialog closing is the signal that all picked items are hidden, so waitFor keeps
        // idling the looper until then.
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        assertTrue(new File(StoragePaths.getDefaultPath() + "Import/green.jpg").isFile());
        // On disk the hidden red image differs from its source, while PathInputStream gives back
        // exactly the original bytes; readFully throws if fewer than the original length arrive.
        assertFalse(Arrays.equals(redBytes, Files.readAllBytes(hidden.toPath())));
        try (InputStream in = new PathInputStream(hidden.getPath())) {
            byte[] back = new byte[redBytes.length];
            new DataInputStream(in).readFully(back);
            assertArrayEquals(redBytes, back);
        }
    }
}
