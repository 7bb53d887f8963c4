/*
 * Exercises the vault's hide, unhide and name checks under Robolectric with native graphics. Real
 * JPEG, PNG and small video files are written into the public Pictures directory and hidden into a
 * folder named Alpha. The private hide helper wraps VaultFileUtil.importMedia and turns the
 * resulting path back into a File, so each test can inspect both the raw stored bytes and what
 * PathInputStream yields. setUp must run first, because importMedia writes into the folder's
 * directory and setUp is what creates it.
 */
package com.zenrelix.photodesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import io.PathInputStream;
import storage.FileUtils;

/**
 * The vault's file format and naming: hidden images keep their bytes but for a header swap that
 * PathInputStream undoes, hidden videos are renamed to .idx, clashes get a number, and names with
 * a character a file name cannot take are refused. A read or rename that fails is a failure and
 * leaves the file where it was.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultRulesTest {
    private File device;
    private FolderItem folder;

    @Before
    public void setUp() {
        // Source files are written here, and mkdirs ensures the Pictures directory exists before
        // any file is created in it.
        device = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        device.mkdirs();
        folder = new FolderItem("Alpha");
        new File(folder.getPath()).mkdirs();
    }

    /**
     * Writes a 40x30 bitmap filled with one colour at quality 90 in the given format, so each call
     * yields a decodable file whose width of 40 can be checked after the round trip.
     */
    private File image(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(device, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /**
     * The type argument is 0 for images and 1 for videos throughout these tests; the item is built
     * from the import package's MediaItem.
     */
    private File hide(File file, int type) throws Exception {
        return new File(VaultFileUtil.importMedia(MediaItem.fromFile(file, type), folder).getPath());
    }

    @Test
    public void hiddenImagesReadBackThroughPathInputStream() throws Exception {
        for (File original : new File[]{image("a.jpg", Bitmap.CompressFormat.JPEG), image("b.png", Bitmap.CompressFormat.PNG)}) {
            byte[] bytes = Files.readAllBytes(original.toPath());
            File hidden = hide(original, 0);
            byte[] stored = Files.readAllBytes(hidden.toPath());
            assertEquals(new File(folder.getPath(), original.getName()), hidden);
            // The stored file keeps the original name but its leading bytes are moved: original
            // byte 0 sits at stored offset 10 and original byte 11 at offset 1, which is why a
            // plain FileInputStream no longer decodes.
            assertEquals(bytes[0], stored[10]);
            assertEquals(bytes[11], stored[1]);
            assertNull(BitmapFactory.decodeStream(new FileInputStream(hidden)));

            // Both the bulk readAllBytes path and the single-byte read loop are checked, since an
            // InputStream subclass can override them separately and each must undo the swap.
            assertArrayEquals(bytes, new PathInputStream(hidden.getPath()).readAllBytes());
            ByteArrayOutputStream single = new ByteArrayOutputStream();
            try (InputStream in = new PathInputStream(hidden.getPath())) {
                for (int b; (b = in.read()) != -1; ) {
                    single.write(b);
                }
            }
            assertArrayEquals(bytes, single.toByteArray());
            Bitmap decoded = BitmapFactory.decodeStream(new PathInputStream(hidden.getPath()));
            assertEquals(40, decoded.getWidth());
        }
    }

    @Test
    public void videosBecomeIdxAndClashingNamesGetANumber() throws Exception {
        File video = new File(device, "movie.mp4");
        // Fourteen bytes are enough here, and the later byte comparison shows video content is
        // stored unchanged, only renamed.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 9, 9});
        File first = hide(video, 1);
        File second = hide(video, 1);
        assertEquals("movie.mp4.idx", first.getName());
        // Hiding the same source twice clashes on the name, and a three-digit number goes before
        // the first extension, so movie.mp4 becomes movie001.mp4.idx; images follow the same rule
        // without the .idx suffix, as c001.jpg shows.
        assertEquals("movie001.mp4.idx", second.getName());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(second.toPath()));

        File photo = image("c.jpg", Bitmap.CompressFormat.JPEG);
        hide(photo, 0);
        assertEquals("c001.jpg", hide(photo, 0).getName());
    }

    @Test
    public void aFailedReadOrRenameIsAFailureAndKeepsTheFile() throws Exception {
        // A file that reports more bytes than a read gives: the read fails part way.
        MediaItem unreadable = MediaItem.fromFile(new File("/sys/devices/system/cpu/online"), 0);
        // importMedia reports the outcome through isSuccess instead of throwing; after this
        // failure no partial copy remains in the folder and the item is not left in
        // VaultOperationTask.pendingItems.
        assertFalse(VaultFileUtil.importMedia(unreadable, folder).isSuccess());
        assertFalse(new File(folder.getPath(), "online").exists());
        assertFalse(VaultOperationTask.pendingItems.contains(unreadable));

        File video = new File(device, "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File hidden = hide(video, 1);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // A plain file named Public is placed in the Movies directory before unhiding; under this
        // condition the test expects unhideMedia with a null second argument to fail and the
        // hidden file to stay in place.
        new File(movies, "Public").createNewFile();
        // The unhide side takes the vault package's MediaItem, written out in full because the
        // import package's MediaItem is the one imported by name.
        assertFalse(VaultFileUtil.unhideMedia(com.zenrelix.photodesk.data.MediaItem.fromFile(hidden, 1), null).isSuccess());
        assertTrue(hidden.exists());
    }

    @Test
    public void namesWithCharactersAFileNameCannotTakeAreRefused() {
        // Each of these ten names holds one refused character, including a newline; the name is
        // passed as the assertion message so a failure shows which one.
        for (String bad : new String[]{"a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\nb"}) {
            assertTrue(bad, FileUtils.hasInvalidChars(bad, true));
        }
        // Spaces, digits, parentheses and a trailing dot are all accepted.
        assertFalse(FileUtils.hasInvalidChars("Holiday 2024 (Rome).", true));
        // With the second argument false a slash is accepted, so a path-like string passes.
        assertFalse(FileUtils.hasInvalidChars("Photos/Holiday", false));
        // toSafeName replaces each refused character with an underscore rather than dropping it,
        // so a:b?c keeps its length of five.
        assertEquals("a_b_c", FileUtils.toSafeName("a:b?c"));
    }
}
