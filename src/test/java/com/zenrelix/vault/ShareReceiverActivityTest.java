/*
 * Drives ShareReceiverActivity through Robolectric with share intents built from files that
 * MediaStoreProvider serves under the "media" authority, then checks where the shared files end
 * up. The static helpers image and video write files to external storage and are reused by
 * ShareUriRulesTest. uriOf finds each file's media row. share launches the activity, polls the
 * main looper until the delete-originals dialog appears, and answers it. When told to delete, it
 * also plays the system's delete confirmation. The second test runs copyStream on two instances at
 * once to check that a copy stalled mid-write still writes the bytes it read itself.
 */
package com.zenrelix.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import standin.MediaStoreProvider;
import storage.StoragePaths;

/**
 * Other apps share images and videos (one, several, mixed, a gallery Uri); each lands
 * hidden in the vault's default folder and the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareReceiverActivityTest {
    /**
     * The app's resolver; after setUp it reaches MediaStoreProvider for the media tables, and it
     * is used both to look up ids and to delete files.
     */
    private ContentResolver resolver;

    /**
     * Writes a 40×30 bitmap filled with one colour as a JPEG at quality 90, creating parent
     * folders first; the different colours keep the sources' bytes apart.
     */
    static File image(String path, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A video file's bytes; nothing in the share decodes them. */
    static File video(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }

    /** The media Uri a gallery app shares for the file. */
    Uri uriOf(File file) {
        // The table is chosen by extension alone: "clip.mp4" goes to the video table, and
        // "photo.jpg" or any other name goes to the images table.
        Uri table = file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Looks up the row whose _data column equals the file's path and appends its _id to the
        // table Uri, giving the same content Uri a gallery would share.
        try (Cursor cursor = resolver.query(table, new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null)) {
            cursor.moveToFirst();
            return ContentUris.withAppendedId(table, cursor.getLong(0));
        }
    }

    @Before
    public void setUp() {
        // Media store Uris use the "media" authority, so registering MediaStoreProvider under it
        // routes every query and delete here to that provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        resolver = VaultApp.getInstance().getContentResolver();
        // Nothing has made the vault's folder yet: the first share makes it.
        assertFalse(new File(StoragePaths.getDefaultPath()).exists());
    }

    /** Shares, waits for the delete-originals question and answers it; returns the activity. */
    Activity share(Intent intent, boolean deleteOriginals) throws Exception {
        // Clearing the dialog record means getLatestDialog below can only return a dialog that
        // this share showed, not one left over from an earlier call.
        ShadowDialog.reset();
        Activity activity = Robolectric.buildActivity(ShareReceiverActivity.class, intent).setup().get();
        Dialog question = null;
        // Polls up to 250 times at 20 ms intervals, about five seconds in all. Each round idles
        // the main looper, so the dialog can appear once the activity's background work posts
        // back.
        for (int i = 0; i < 250 && question == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            question = ShadowDialog.getLatestDialog();
        }
        // While the question is unanswered, the activity must still be open.
        assertFalse(activity.isFinishing());
        if (!deleteOriginals) {
            // Declining keeps the originals and needs no confirmation round trip.
            question.findViewById(R.id.dialog_negative).performClick();
            return activity;
        }
        question.findViewById(R.id.dialog_positive).performClick();
        // The system's confirmation screen: the user agrees and the media store deletes the files.
        Intent request = shadowOf(VaultApp.getInstance()).getNextStartedActivity();
        ClipData uris = request.getParcelableExtra("clip_data");
        for (int i = 0; i < uris.getItemCount(); i++) {
            resolver.delete(uris.getItemAt(i).getUri(), null, null);
        }
        // Delivers RESULT_OK under request code 10111 to the activity, then confirms the dialog
        // that follows with its positive button.
        shadowOf(activity).callOnActivityResult(10111, Activity.RESULT_OK, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        return activity;
    }

    @Test
    public void sharedMediaLandHiddenInDefaultFolder() throws Exception {
        File photo = image("DCIM/Camera/photo.jpg", 0xffff0000);
        File clip = video("DCIM/Camera/clip.mp4");
        File one = image("Pictures/one.jpg", 0xff00ff00);
        File two = image("Pictures/two.jpg", 0xff0000ff);
        File mixedPhoto = image("Download/mixed.jpg", 0xff808080);
        File mixedClip = video("Download/mixed.mp4");
        File cloud = image("Cloud/cloud.jpg", 0xff000000);
        // A gallery item with no file behind it; its bytes come from the stream registered just
        // below.
        Uri galleryUri = Uri.parse("content://com.android.gallery3d.provider/picasa/item/7");
        // The gallery app serves its item under the rewritten authority the activity reads.
        final boolean[] closed = {false};
        shadowOf(resolver).registerInputStream(Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/7"),
                new FileInputStream(cloud) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                });

        // Only this first share asks to delete originals, so the photo must be gone afterwards,
        // while the later sources stay in place.
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uriOf(photo)), true).isFinishing());
        assertFalse(photo.exists());
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uriOf(clip)), false).isFinishing());
        assertTrue(share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uriOf(one), uriOf(two)))), false).isFinishing());
        assertTrue(share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uriOf(mixedPhoto), uriOf(mixedClip)))), false).isFinishing());
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, galleryUri), false).isFinishing());
        // The gallery share must have closed the stream it copied from.
        assertTrue(closed[0]);

        // The empty vault got an Import folder, and every share went into it.
        File[] folders = new File(StoragePaths.getDefaultPath()).listFiles(File::isDirectory);
        // The vault held no folder before the first share, and it now holds exactly one, named
        // "Import".
        assertEquals(1, folders.length);
        assertEquals("Import", folders[0].getName());
        HashSet<String> names = new HashSet<>(Arrays.asList(folders[0].list()));
        // Videos are stored with ".idx" appended to their names, while images keep their own
        // names.
        assertTrue(names.containsAll(Arrays.asList("photo.jpg", "clip.mp4.idx", "one.jpg", "two.jpg", "mixed.jpg", "mixed.mp4.idx")));
        // Seven entries in all: the six named above plus one more, whose name is not checked.
        assertEquals(7, names.size());
        // A share answered "no" leaves its source file where it was.
        assertTrue(one.exists());
    }

    @Test
    public void twoSharesCopyingAtOnceKeepTheirOwnBytes() throws Exception {
        // firstRead opens once the first copy has read and reached its write, and secondCopied
        // opens once the second copy has finished completely.
        final CountDownLatch firstRead = new CountDownLatch(1);
        final CountDownLatch secondCopied = new CountDownLatch(1);
        // The first share's copy stalls between its read and its write while the second copies.
        final ByteArrayOutputStream first = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                firstRead.countDown();
                try {
                    secondCopied.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                super.write(b, off, len);
            }
        };
        final ShareReceiverActivity one = new ShareReceiverActivity();
        Thread copy = new Thread(() -> {
            try {
                one.copyStream(new ByteArrayInputStream(new byte[]{1, 1}), first);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        copy.start();
        // Waits until the first copy is stalled between its read and its write before the second
        // copy starts.
        firstRead.await();
        // A separate instance copies {2, 2} in full while the first is still paused.
        new ShareReceiverActivity().copyStream(new ByteArrayInputStream(new byte[]{2, 2}), new ByteArrayOutputStream());
        secondCopied.countDown();
        copy.join();
        // If the two instances shared the bytes between read and write, the first output would
        // hold {2, 2} instead of its own {1, 1}.
        assertArrayEquals(new byte[]{1, 1}, first.toByteArray());
    }
}
