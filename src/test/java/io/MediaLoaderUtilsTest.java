/*
 * Checks how MediaLoaderUtils lists the vault under StoragePaths' default path, which setUp
 * creates before each test: folders by name with media counts, a folder's files in each of four
 * sort orders taken from the default shared preferences, and the Import folder from
 * getDefaultFolder.
 */
package io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.VaultApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import storage.StoragePaths;

/**
 * How the vault is listed: its folders by name with their media counts, a folder's media in the
 * chosen sort order, and the Import folder an empty vault gets.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderUtilsTest {
    private File root;

    @Before
    public void setUp() {
        root = new File(StoragePaths.getDefaultPath());
        root.mkdirs();
    }

    /**
     * Makes the folder and an empty file, then sets its modification time, which the sort test
     * relies on; 0 sets the epoch.
     */
    private static File touch(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private static List<String> names(List<? extends FolderItem> folders) {
        List<String> names = new ArrayList<>();
        for (FolderItem folder : folders) {
            names.add(folder.getName() + " " + folder.getMediaCount());
        }
        return names;
    }

    @Test
    public void foldersAreListedByNameWithTheirMediaCount() throws Exception {
        File alpha = new File(root, "Alpha");
        // Of these six files, the test expects five to count as media.
        for (String name : new String[]{"a.jpg", "b.PNG", "c.jpeg", "d.gif", "e.mp4.idx", "notes.txt"}) {
            touch(alpha, name, 0);
        }
        new File(root, "gamma").mkdirs();
        new File(root, "beta").mkdirs();
        // The expected list shows empty folders with count 0 and nothing for a file lying directly
        // in the root.
        touch(root, "loose.jpg", 0);

        ArrayList<FolderItem> folders = MediaLoaderUtils.getFolderList();
        // gamma was made before beta yet is expected last, so folders come sorted by name; paths
        // are expected to end with a slash.
        assertEquals(List.of("Alpha 5", "beta 0", "gamma 0"), names(folders));
        assertEquals(alpha.getPath() + "/", folders.get(0).getPath());
        assertEquals(5, MediaLoaderUtils.loadMediaItems("Alpha").size());
        assertEquals(1, MediaLoaderUtils.loadMediaItems("Alpha").get(4).getMediaType());
    }

    @Test
    public void mediaFollowTheChosenSortOrder() throws Exception {
        File folder = new File(root, "Sorted");
        long day = 86_400_000L;
        touch(folder, "b.jpg", 1_600_000_000_000L + 3 * day);
        touch(folder, "a.jpg", 1_600_000_000_000L + day);
        touch(folder, "c.jpg", 1_600_000_000_000L + 2 * day);
        // Times run a (+1 day), c (+2), b (+3), so orders 0 to 3 read as name ascending, name
        // descending, oldest first, newest first.
        String[] expected = {"a b c", "c b a", "a c b", "b c a"};
        for (int order = 0; order < expected.length; order++) {
            // commit writes synchronously, so the load below already sees the new order.
            PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance()).edit().putInt("PREF_MEDIA_SORT_ORDER", order).commit();
            StringBuilder names = new StringBuilder();
            for (MediaItem item : MediaLoaderUtils.loadMediaItems("Sorted")) {
                names.append(names.length() == 0 ? "" : " ").append(item.getName().charAt(0));
            }
            assertEquals("order " + order, expected[order], names.toString());
        }
    }

    @Test
    public void anEmptyVaultGetsAnImportFolder() {
        FolderItem folder = MediaLoaderUtils.getDefaultFolder();
        assertEquals("Import", folder.getName());
        assertEquals(StoragePaths.getDefaultPath() + "Import/", folder.getPath());
        assertTrue(new File(folder.getPath()).isDirectory());
    }
}
