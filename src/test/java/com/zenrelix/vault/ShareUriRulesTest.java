/*
 * Exercises FileUriUtils and the two Uri import tasks against MediaStoreProvider at the "media"
 * authority. Before each test, a photo and a video are created with ShareReceiverActivityTest's
 * helpers and looked up in their media tables. The checks cover gallery-authority detection and
 * the media type codes: 0 for the photo, 1 for video, -1 for a text file. They also cover path
 * resolution for media, file and stream-only Uris, and null for a file under the app's private
 * files directory. Last, they cover how MixedUriImportTask and ImageUriImportTask turn Uri lists
 * into MediaItems passed to a callback.
 */
package com.zenrelix.vault;

import static com.zenrelix.vault.ShareReceiverActivityTest.image;
import static com.zenrelix.vault.ShareReceiverActivityTest.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenrelix.photodeskimport.data.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.MediaStoreProvider;

/**
 * How a shared Uri becomes an importable file: gallery and media-type detection, path resolution,
 * and the background import tasks' type handling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareUriRulesTest {
    private Context context;
    private File photo;
    private Uri photoUri;
    private Uri clipUri;

    /**
     * Finds the row whose _data equals the file's path in the given table and appends its _id to
     * that table's Uri.
     */
    static Uri mediaUri(Uri table, File file) {
        try (Cursor cursor = VaultApp.getInstance().getContentResolver().query(table, new String[]{"_id"},
                "_data=?", new String[]{file.getPath()}, null)) {
            cursor.moveToFirst();
            return ContentUris.withAppendedId(table, cursor.getLong(0));
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        context = VaultApp.getInstance();
        photo = image("DCIM/Camera/photo.jpg", 0xffff0000);
        photoUri = mediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        clipUri = mediaUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("DCIM/Camera/clip.mp4"));
    }

    @Test
    public void galleryUrisAndMediaTypes() {
        // Both gallery authorities count as gallery Uris, even with different path shapes; a media
        // store Uri does not.
        assertTrue(FileUriUtils.isGalleryUri(Uri.parse("content://com.android.gallery3d.provider/picasa/item/1")));
        assertTrue(FileUriUtils.isGalleryUri(Uri.parse("content://com.google.android.gallery3d/item/1")));
        assertFalse(FileUriUtils.isGalleryUri(photoUri));
        assertEquals(0, FileUriUtils.getMediaType(context, photoUri));
        assertEquals(1, FileUriUtils.getMediaType(context, clipUri));
        // A file Uri with an encoded space and an .mp4 ending is typed as video; a .txt file Uri
        // gets -1.
        assertEquals(1, FileUriUtils.getMediaType(context, Uri.parse("file:///sdcard/Movies/a%20b.mp4")));
        assertEquals(-1, FileUriUtils.getMediaType(context, Uri.parse("file:///sdcard/notes.txt")));
    }

    @Test
    public void pathsResolveToTheFileOrACacheCopyButNeverIntoAppData() throws Exception {
        // The media Uri and the plain file Uri both resolve to the same path on disk.
        assertEquals(photo.getPath(), FileUriUtils.getRealPathFromUri(context, photoUri, 0));
        assertEquals(photo.getPath(), FileUriUtils.getRealPathFromUri(context, Uri.fromFile(photo), 0));
        File spaced = image("DCIM/Camera/my photo.jpg", 0xff00ff00);
        // The space encoded in the file Uri is decoded, so the path matches the real name "my
        // photo.jpg".
        assertEquals(spaced.getPath(), FileUriUtils.getRealPathFromUri(context, Uri.fromFile(spaced), 0));
        assertEquals(photo.getPath(), FileUriUtils.resolveAlternatePath(context, photoUri));

        File secret = new File(context.getFilesDir(), "secret.jpg");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write(1);
        }
        // Neither resolver returns a path for a file inside the app's own files directory; both
        // give null.
        assertNull(FileUriUtils.getRealPathFromUri(context, Uri.fromFile(secret), 0));
        assertNull(FileUriUtils.resolveAlternatePath(context, Uri.fromFile(secret)));

        // A provider without file paths: the content is copied into the cache.
        Uri stream = Uri.parse("content://com.example.files/shared/7");
        byte[] bytes = Files.readAllBytes(photo.toPath());
        final boolean[] closed = {false};
        // The overridden close only records the call, so the check at the end can see that the
        // resolver closed the stream.
        shadowOf(context.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        String copy = FileUriUtils.getRealPathFromUri(context, stream, 0);
        // The cache copy ends in ".jpg", holds exactly the photo's bytes, and leaves the source
        // stream closed.
        assertTrue(copy.endsWith(".jpg"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
        assertTrue(closed[0]);
    }

    @Test
    public void importTasksKeepTheGivenTypeOrDetectIt() throws Exception {
        Uri gallery = Uri.parse("content://com.android.gallery3d.provider/picasa/item/1");
        final ArrayList<MediaItem> mixed = new ArrayList<>();
        // Four inputs are given, in order: the photo, a text file, a gallery Uri and the clip, so
        // that type detection is applied to each one.
        new MixedUriImportTask(items -> mixed.addAll(items),
                new ArrayList<>(Arrays.asList(photoUri, Uri.parse("file:///sdcard/notes.txt"), gallery, clipUri))).execute();
        final ArrayList<MediaItem> typed = new ArrayList<>();
        // The given type 1 is applied to both the clip and the gallery Uri rather than being
        // detected.
        new ImageUriImportTask(items -> typed.addAll(items), new ArrayList<>(Arrays.asList(clipUri, gallery)), 1).execute();
        // Polls up to about five seconds, idling the main looper each round, until both callbacks
        // have delivered items.
        for (int i = 0; i < 250 && (mixed.isEmpty() || typed.isEmpty()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only two of the four inputs yield items: the photo first, typed 0 and keeping its
        // original Uri, then one item typed 1.
        assertEquals(2, mixed.size());
        assertEquals(0, mixed.get(0).getMediaType());
        assertEquals(photoUri, mixed.get(0).originalUri);
        assertEquals(1, mixed.get(1).getMediaType());
        // One item results, it keeps the given type 1, and it carries an original Uri.
        assertEquals(1, typed.size());
        assertEquals(1, typed.get(0).getMediaType());
        assertNotNull(typed.get(0).originalUri);
    }
}
