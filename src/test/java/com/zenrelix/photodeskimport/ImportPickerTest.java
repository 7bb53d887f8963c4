/*
 * Checks the import picker against the media-store content provider that setUp registers under the
 * "media" authority. setUp writes an older image and a newer video into DCIM/Camera and one image
 * into Zeta, and the tests expect the provider to report exactly those files. One test reads
 * folders and items straight through BitmapUtils. The other two open PhotoDeskImportActivity and
 * drive its grid: taps, long-presses, changing folders and replacing the grid fragment. Every
 * assertion on counts, order and media types depends on the three files from setUp.
 */
package com.zenrelix.photodeskimport;

import static com.zenrelix.photodeskimport.ImportJobTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.thumbs.BitmapUtils;
import standin.MediaStoreProvider;
import ui.ViewModeStore;

/**
 * The import picker's rules: device folders and their media from the media store, and the grid's
 * taps in and out of selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportPickerTest {
    /**
     * The video written in setUp; tests compare its path and parent directory with what the
     * provider returns.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The image is dated 1,000,000,000 ms and the clip 2,000,000,000 ms, so newest-first order
        // puts the clip at index 0 and old.jpg at index 1.
        image("DCIM/Camera/old.jpg", 0xffff0000).setLastModified(1000000000L);
        clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // 4096 zero bytes: the file only has to exist with a .mp4 name; the tests never decode
            // it.
            out.write(new byte[4096]);
        }
        clip.setLastModified(2000000000L);
        // A second folder holding a single image, so there are two folders and Zeta has a count of
        // one.
        image("Zeta/z.jpg", 0xff00ff00);
    }

    @Test
    public void foldersHoldImagesAndVideosNewestFirst() {
        ContentResolver resolver = VaultApp.getInstance().getContentResolver();
        ArrayList<FolderItem> folders = BitmapUtils.loadFolders(resolver);
        // Camera holds two files and Zeta one, and Camera comes first in the list.
        assertEquals(2, folders.size());
        assertEquals("Zeta", folders.get(1).getName());
        FolderItem camera = folders.get(0);
        assertEquals(2, camera.getCount());
        assertEquals(clip.getParent(), camera.getPath());
        ArrayList<MediaItem> items = BitmapUtils.loadMediaItems(camera.getId(), resolver);
        // Media type 1 is the clip and 0 is the image. Index 0 is the clip because its timestamp
        // is the later one.
        assertEquals(1, items.get(0).getMediaType());
        assertEquals(clip.getPath(), items.get(0).getPath());
        // A video item's originalUri points into the video table, not the image table.
        assertTrue(items.get(0).originalUri.toString().startsWith("content://media/external/video/media/"));
        assertEquals(0, items.get(1).getMediaType());
        // Looking the folder up by its path returns the same id, so path and id map to each other
        // in both directions.
        assertEquals(camera.getId(), BitmapUtils.getFolderByPath(camera.getPath(), resolver).getId());
    }

    @Test
    public void deselectingLastItemEndsSelectionAndTapsOpenViewerOrPlayer() throws Exception {
        // A video player is installed; intents nothing resolves fail as on a device.
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        ShadowPackageManager packages = shadowOf(VaultApp.getInstance().getPackageManager());
        packages.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(player, filter);
        // With checks on, starting an intent that no activity resolves throws, as it would on a
        // device.
        shadowOf(VaultApp.getInstance()).checkActivities(true);

        PhotoDeskImportActivity picker = Robolectric.buildActivity(PhotoDeskImportActivity.class).setup().get();
        // Runs work posted during setup so the grid's children exist before findViewById and
        // getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = picker.findViewById(R.id.gVImages);
        // Long-pressing position 1 (old.jpg) starts selection with that item selected, which shows
        // the import button.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btnImport).getVisibility());
        // Tapping the only selected item deselects it. With nothing left selected, selection ends
        // and the import button hides again.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(View.GONE, picker.findViewById(R.id.btnImport).getVisibility());

        // Outside selection a tap opens the item. Position 0 is the clip, so an ACTION_VIEW on its
        // video URI is started; it succeeds only because the player filter above matches.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent play = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getData().toString().startsWith("content://media/external/video/media/"));
    }

    @Test
    public void gridChangesFolderAndLaysOutWithoutOne() {
        PhotoDeskImportActivity picker = Robolectric.buildActivity(PhotoDeskImportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImportGridFragment grid = (ImportGridFragment) picker.getSupportFragmentManager().findFragmentById(R.id.contentView);
        // The grid opens on the Camera folder and shows its two files.
        assertEquals(2, grid.getItemCount());
        // Index 1 is Zeta, the same order that loadFolders returned.
        FolderItem zeta = FolderListFragment.getFolders().get(1);
        // changeFolder takes an int, so the long folder id is narrowed.
        grid.changeFolder((int) zeta.getId());
        assertEquals(1, grid.getItemCount());
        // After the switch the grid shows only Zeta's single image.
        assertEquals("z.jpg", grid.getAdapter().getItem(0).getName());
        // The view mode setting keeps its value.
        assertEquals(0, ViewModeStore.INSTANCE.getMode());

        // ContentFragment.newInstance(0, 0, null) has no folder; the grid must still lay out, with
        // zero items and no exception.
        picker.getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentView, ContentFragment.newInstance(0, 0, null)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((GridView) picker.findViewById(R.id.gVImages)).getCount());
    }
}
