/*
 * Robolectric tests, with native graphics, of the vault's Gallery tab as a user drives it through
 * MainActivity. setUp resets FileProvider's cached roots, grants permissions and registers
 * MediaStoreProvider. It then builds a vault at StoragePaths.getDefaultPath with folders Alpha and
 * Beta, hides two JPEGs and a short video into Alpha with VaultFileUtil.importMedia, and starts
 * MainActivity. Helpers click rows and toolbar buttons, answer InputDialogActivity by building it
 * from the started intent and returning its result, and poll the main looper until background work
 * settles. The tests cover folder views, folder and file jobs, the camera, the viewer and
 * slideshow, unhide, share, deletion of originals and the cloud button.
 */
package com.zenrelix.photodesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenrelix.cloud.CloudSyncService;
import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.photodeskimport.PhotoDeskImportActivity;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.MainActivity;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.thumbs.MediaThumbLoader;
import io.PathInputStream;
import standin.MediaStoreProvider;
import storage.StoragePaths;

/**
 * The vault's jobs as the user runs them from the Gallery tab: a vault with folder Alpha (green.jpg,
 * movie.mp4 and red.jpg, hidden by the app) and the empty folder Beta.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {
    /**
     * Fixed bytes written as movie.mp4. Unhide and share results are compared with them byte for
     * byte.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
    private File root;
    private File device;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, reached by reflection.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(VaultApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Content queries and deletes on the media authority go to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // View type 2 shows folders in the gVGrid grid; the type 1 set later shows them in lVList.
        AppPreferences.getInstance().setViewType(2);
        root = new File(StoragePaths.getDefaultPath());
        device = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        new File(root, "Alpha").mkdirs();
        new File(root, "Beta").mkdirs();
        // red.jpg and green.jpg are imported with type 0 and movie.mp4 with type 1. Later tests
        // find the hidden video as movie.mp4.idx.
        hide(jpeg(device, "red.jpg", 0xffff0000), 0);
        hide(jpeg(device, "green.jpg", 0xff00ff00), 0);
        File video = new File(device, "movie.mp4");
        Files.write(video.toPath(), VIDEO);
        hide(video, 1);
        // setup() brings MainActivity to the resumed state, and idle lets its folder loading
        // finish before any test looks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private static void hide(File file, int type) throws Exception {
        // The folder is named only as Alpha, and the tests later find the hidden files under
        // root/Alpha.
        VaultFileUtil.importMedia(com.zenrelix.photodeskimport.data.MediaItem.fromFile(file, type), new FolderItem("Alpha"));
    }

    static Bitmap bitmap(int color) {
        // A 40 by 30 image of one color; the viewer checks read its centre pixel at (20, 15).
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static File jpeg(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 loses some precision, which is why assertColor allows a tolerance
            // instead of exact equality.
            bitmap(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // try-with-resources closes the given stream once all its bytes are read.
            return stream.readAllBytes();
        }
    }

    /**
     * Content Uris are read and written through their descriptor: closing a ParcelFileDescriptor
     * under Robolectric needs java.io opened to it.
     */
    private static ParcelFileDescriptor open(Uri uri, String mode) throws Exception {
        return VaultApp.getInstance().getContentResolver().openFileDescriptor(uri, mode);
    }

    static void idle() throws Exception {
        // Even with a condition that is always true, waitFor runs seven rounds (i from 0 to 6) and
        // about 140 ms of sleep before it returns.
        waitFor(() -> true);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // There are at most 500 rounds of idle, 20 ms sleep and idle again, roughly 10 s in all.
        // On timeout it returns quietly, and the caller's next assertion fails instead.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The first six rounds never return, which gives background threads time to start even
            // when the condition already holds.
            if (i > 5 && done.getAsBoolean()) {
                return;
            }
        }
    }

    private AbsListView folderList(int id) {
        return main.findViewById(id);
    }

    private static String rowName(AbsListView list, int position) {
        // Rows are read from the list's child views, so the position must be among the laid-out
        // children.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvName)).getText().toString();
    }

    private AbsListView openAlpha() throws Exception {
        AbsListView folders = folderList(R.id.gVGrid);
        // Alpha is the first folder row, and clicking it opens its content grid, gVImages.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        idle();
        return main.findViewById(R.id.gVImages);
    }

    private static void select(AbsListView grid, int... positions) throws Exception {
        // A long click on the first position starts selection; each further position is added with
        // a plain click.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(positions[0]), positions[0], positions[0]);
        for (int i = 1; i < positions.length; i++) {
            grid.performItemClick(grid.getChildAt(positions[i]), positions[i], positions[i]);
        }
        idle();
    }

    private static void assertColor(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares the three low 8-bit channels at shifts 0, 8 and 16, ignoring alpha, and
            // allows a difference under 40 in each. For example, expected 0x00ff00 against pixel
            // 0xff0af812 gives differences of 18, 7 and 10, so it passes.
            assertTrue(Integer.toHexString(pixel), Math.abs((rgb >> shift & 0xff) - (pixel >> shift & 0xff)) < 40);
        }
    }

    /**
     * The next activity started since the last look that matches, as the user sees it.
     */
    private static Intent nextStarted(java.util.function.Predicate<Intent> match) throws Exception {
        Intent intent = null;
        // Takes started intents in order, dropping those that do not match, and idles when none is
        // pending. After 100 tries it returns the last one taken, which may be null or may not
        // match.
        for (int i = 0; i < 100 && (intent == null || !match.test(intent)); i++) {
            intent = shadowOf(VaultApp.getInstance()).getNextStartedActivity();
            if (intent == null) {
                idle();
            }
        }
        return intent;
    }

    private static Intent nextStarted(String className) throws Exception {
        // Intents without an explicit component never match.
        return nextStarted(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(className));
    }

    private static void waitForProgressDialog() throws Exception {
        // The latest dialog at call time is taken as the progress dialog. The wait ends when it is
        // no longer showing, or when waitFor gives up.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static TextView dialogMessage() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
    }

    /**
     * Answers an InputDialogActivity the toolbar started: types the name and presses OK.
     */
    private InputDialogActivity answerNameDialog(String name) throws Exception {
        Intent request = nextStarted(InputDialogActivity.class.getName());
        // MainActivity is paused while the dialog activity is in front and resumed after its
        // result, as on a device.
        controller.pause();
        InputDialogActivity dialog = Robolectric.buildActivity(InputDialogActivity.class, request).setup().get();
        ((TextView) dialog.findViewById(R.id.edit)).setText(name);
        dialog.findViewById(R.id.btnRight).performClick();
        // A result is passed back only when OK finished the dialog. A refused name, as in the a/b
        // case, leaves the dialog open and returns nothing.
        if (dialog.isFinishing()) {
            shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        }
        controller.resume();
        idle();
        return dialog;
    }

    @Test
    public void galleryShowsFoldersInEachModeAndOpensOne() throws Exception {
        AbsListView grid = folderList(R.id.gVGrid);
        assertEquals("Alpha", rowName(grid, 0));
        // Alpha's row counts its three hidden files and Beta's counts none.
        assertEquals("(3)", ((TextView) grid.getChildAt(0).findViewById(R.id.tvCount)).getText().toString());
        assertEquals("(0)", ((TextView) grid.getChildAt(1).findViewById(R.id.tvCount)).getText().toString());
        ImageView cover = grid.getChildAt(0).findViewById(R.id.ivFolderImage);
        // The cover loads in the background. Its pixel matches green, so Alpha's cover comes from
        // green.jpg.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        assertColor(0x00ff00, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5));

        // The switch button changes to the lVSimple list, in which contentView is visible, and a
        // second press returns to the grid with contentView gone.
        main.findViewById(R.id.button_switch_view).performClick();
        idle();
        assertEquals("Beta", rowName(folderList(R.id.lVSimple), 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contentView).getVisibility());
        main.findViewById(R.id.button_switch_view).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.contentView).getVisibility());

        AbsListView content = openAlpha();
        // Opening Alpha hides folderView, and back shows it again while hiding the content.
        assertEquals(3, content.getCount());
        assertEquals(View.GONE, main.findViewById(R.id.folderView).getVisibility());
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.folderView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.contentView).getVisibility());

        AppPreferences.getInstance().setViewType(1);
        // A new MainActivity is built so that view type 1 takes effect.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Alpha", rowName(folderList(R.id.lVList), 0));

        // A content pane given no folder still lays out.
        ContentGridFragment noFolder = new ContentGridFragment();
        // An empty Bundle carries no folder argument.
        noFolder.setArguments(new Bundle());
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, noFolder).commitNow();
        idle();
        assertNotNull(noFolder.getView());

        // A thumbnail loader that saw the pause, and was resumed before it waited, goes on.
        MediaThumbLoader loader = new MediaThumbLoader(new ArrayList<>());
        loader.onStop();
        loader.onResume();
        Thread waiting = new Thread(loader::waitIfPaused);
        waiting.start();
        waiting.join(2000);
        boolean stuck = waiting.isAlive();
        loader.cancel();
        assertFalse(stuck);
    }

    @Test
    public void foldersAreCreatedRenamedAndDeleted() throws Exception {
        main.findViewById(R.id.button_new_folder).performClick();
        answerNameDialog("Gamma");
        assertTrue(new File(root, "Gamma").isDirectory());
        // Gamma comes third, after Alpha and Beta.
        assertEquals("Gamma", rowName(folderList(R.id.gVGrid), 2));

        main.findViewById(R.id.button_new_folder).performClick();
        // A name containing / is refused: the dialog stays open and the warring_special_str toast
        // is shown.
        assertFalse(answerNameDialog("a/b").isFinishing());
        assertEquals(main.getString(R.string.warring_special_str), ShadowToast.getTextOfLatestToast());

        AbsListView grid = folderList(R.id.gVGrid);
        // Position 1 is Beta; after the rename it stays at position 1 as Delta.
        select(grid, 1);
        main.findViewById(R.id.button_folder_rename).performClick();
        answerNameDialog("Delta");
        assertTrue(new File(root, "Delta").isDirectory());
        assertEquals("Delta", rowName(folderList(R.id.gVGrid), 1));

        // Deleting Alpha after confirmation removes its folder, so Delta becomes the first row.
        select(folderList(R.id.gVGrid), 0);
        main.findViewById(R.id.button_folder_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        idle();
        assertFalse(new File(root, "Alpha").exists());
        assertEquals("Delta", rowName(folderList(R.id.gVGrid), 0));
    }

    @Test
    public void cameraPhotoLandsHiddenInFirstFolder() throws Exception {
        main.findViewById(R.id.button_camera).performClick();
        // The camera intent is found by its action and carries the output Uri the app chose.
        Intent camera = nextStarted(intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        bitmap(0xff0000ff).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        // The photo is written through a descriptor from the content resolver into that Uri, as a
        // camera app would.
        try (FileOutputStream out = new FileOutputStream(open(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w").getFileDescriptor())) {
            out.write(photo.toByteArray());
        }
        // photoFile's name is read before the result is delivered, because the file is gone
        // afterwards.
        String name = PhotoDeskToolbar.photoFile.getName();
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitForProgressDialog();
        File hidden = new File(root, "Alpha/" + name);
        // The hidden file's bytes on disk differ from the photo, yet PathInputStream reads the
        // photo back exactly.
        assertFalse(Arrays.equals(photo.toByteArray(), Files.readAllBytes(hidden.toPath())));
        assertArrayEquals(photo.toByteArray(), read(new PathInputStream(hidden.getPath())));
        assertFalse(PhotoDeskToolbar.photoFile.exists());
    }

    @Test
    public void viewerShowsVaultImagesPlaysVideosAndRunsSlideshow() throws Exception {
        AbsListView grid = openAlpha();
        // In Alpha, position 2 is red.jpg, position 1 the video and position 0 green.jpg, as the
        // viewer assertions show.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent request = nextStarted(ImageViewActivity.class.getName());
        controller.pause();
        ActivityController<ImageViewActivity> viewer = Robolectric.buildActivity(ImageViewActivity.class, request).setup();
        ImageViewActivity activity = viewer.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals("red.jpg", activity.getCurrentItem().getName());
        waitFor(() -> pageBitmap(activity) != null);
        assertColor(0xff0000, pageBitmap(activity).getPixel(20, 15));
        pager.setCurrentItem(1, false);
        idle();
        pageView(activity).findViewById(R.id.iVPlay).performClick();
        Intent player = nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("video/*", player.getType());
        assertEquals(ContentResolver.SCHEME_CONTENT, player.getData().getScheme());
        pager.setCurrentItem(0, false);
        waitFor(() -> pageBitmap(activity) != null);
        assertColor(0x00ff00, pageBitmap(activity).getPixel(20, 15));
        viewer.pause().stop().destroy();

        controller.resume();
        // green.jpg and red.jpg are selected for the slideshow.
        select(grid, 0, 2);
        main.findViewById(R.id.button_image_slideshow).performClick();
        ActivityController<ImageViewActivity> show = Robolectric.buildActivity(ImageViewActivity.class,
                nextStarted(ImageViewActivity.class.getName())).setup();
        assertEquals("green.jpg", show.get().getCurrentItem().getName());
        // Each 3 s of looper time moves the slideshow on: from green to red, then to finishing
        // after the last slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("red.jpg", show.get().getCurrentItem().getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(show.get().isFinishing());
        show.destroy();
    }

    private static View pageView(ImageViewActivity viewer) {
        for (Fragment page : viewer.getSupportFragmentManager().getFragments()) {
            // Pages are matched to the current item through their media_item argument; pages
            // without arguments are skipped.
            MediaItem item = page.getArguments() == null ? null : page.getArguments().getParcelable("media_item");
            if (item != null && item.getPath().equals(viewer.getCurrentItem().getPath())) {
                return page.getView();
            }
        }
        return null;
    }

    private static Bitmap pageBitmap(ImageViewActivity viewer) {
        ImageView image = pageView(viewer).findViewById(R.id.ivImage);
        // Returns null until the page shows a bitmap, so callers can poll it with waitFor.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void selectedFilesAreRenamedCopiedMovedAndDeleted() throws Exception {
        AbsListView grid = openAlpha();
        select(grid, 1);
        main.findViewById(R.id.button_image_rename).performClick();
        // Renaming the video keeps its .mp4.idx ending, giving holiday.mp4.idx.
        answerNameDialog("holiday");
        assertTrue(new File(root, "Alpha/holiday.mp4.idx").exists());

        select(grid, 0, 2);
        main.findViewById(R.id.button_image_copy).performClick();
        // Item 0 of the folder choice is Beta, the target for both copy and move.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The copy leaves red.jpg in Alpha and puts an identical file in Beta.
        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/red.jpg").toPath()), Files.readAllBytes(new File(root, "Beta/red.jpg").toPath()));

        select(grid, 0);
        main.findViewById(R.id.button_image_move).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(new File(root, "Alpha/green.jpg").exists());
        // Beta already holds green.jpg from the copy, so the moved file is saved as green001.jpg.
        assertTrue(new File(root, "Beta/green001.jpg").exists());

        // After the move Alpha holds holiday.mp4.idx and red.jpg. Position 0 is the video, which
        // is deleted after confirmation, leaving one item.
        select(grid, 0);
        main.findViewById(R.id.button_image_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        idle();
        assertFalse(new File(root, "Alpha/holiday.mp4.idx").exists());
        assertEquals(1, grid.getCount());
    }

    @Test
    public void unhideRestoresTheOriginalFiles() throws Exception {
        AbsListView grid = openAlpha();
        // Positions 1 and 2 are the video and red.jpg.
        select(grid, 1, 2);
        main.findViewById(R.id.button_image_unhide).performClick();
        waitForProgressDialog();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The picture goes back to Pictures/Public and the video to Movies/Public, with the
        // original bytes and the .idx ending dropped.
        assertArrayEquals(Files.readAllBytes(new File(device, "red.jpg").toPath()), Files.readAllBytes(new File(pictures, "Public/red.jpg").toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(movies, "Public/movie.mp4").toPath()));
        assertFalse(new File(root, "Alpha/red.jpg").exists());
        assertFalse(new File(root, "Alpha/movie.mp4.idx").exists());
        // Only green.jpg is left in Alpha.
        assertEquals(1, grid.getCount());
    }

    @Test
    public void shareSendsTheFilesThroughTheFileProvider() throws Exception {
        AbsListView grid = openAlpha();
        select(grid, 1, 2);
        main.findViewById(R.id.button_image_share).performClick();
        Intent share = nextStarted(intent -> Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
        assertEquals("*/*", share.getType());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, uris.get(0).getScheme());
        assertArrayEquals(VIDEO, read(new FileInputStream(open(uris.get(0), "r").getFileDescriptor())));
        assertArrayEquals(Files.readAllBytes(new File(device, "red.jpg").toPath()),
                read(new FileInputStream(open(uris.get(1), "r").getFileDescriptor())));
    }

    @Test
    public void afterHidingTheOriginalsAreOfferedForDeletion() throws Exception {
        main.findViewById(R.id.button_import).performClick();
        Intent picker = nextStarted(PhotoDeskImportActivity.class.getName());
        File original = jpeg(device, "blue.jpg", 0xff0000ff);
        ArrayList<com.zenrelix.photodeskimport.data.MediaItem> picked = new ArrayList<>();
        picked.add(com.zenrelix.photodeskimport.data.MediaItem.fromFile(original, 0));
        // The picked item is returned to the import request as the import screen would return it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("medialist", picked));
        waitForProgressDialog();
        assertTrue(new File(root, "Alpha/blue.jpg").exists());
        // 400 ms of looper time lets the question about deleting the originals appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(main.getResources().getQuantityString(R.plurals.delete_original_files_question, 1), dialogMessage().getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();

        // Deleting the original goes through an IntentSender request with code 10111. Sending it
        // starts an activity whose clip_data lists the Uris to delete.
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(10111, request.requestCode);
        request.send();
        ClipData confirm = nextStarted(intent -> intent.hasExtra("clip_data")).getParcelableExtra("clip_data");
        // The test deletes those Uris itself and then reports RESULT_OK under code 10111.
        for (int i = 0; i < confirm.getItemCount(); i++) {
            main.getContentResolver().delete(confirm.getItemAt(i).getUri(), null, null);
        }
        shadowOf(main).callOnActivityResult(10111, Activity.RESULT_OK, null);
        assertFalse(original.exists());
        assertEquals(main.getResources().getQuantityString(R.plurals.delete_original_files_success, 1), dialogMessage().getText().toString());

        // onTaskFinished called with 2 and true shows the no_space_left message.
        main.getPhotoDesk().onTaskFinished(null, 2, true);
        assertEquals(main.getString(R.string.no_space_left), dialogMessage().getText().toString());
    }

    // The cloud button's look for a full cloud (CloudSyncService's STATUS_NO_SPACE)
    @Test
    public void cloudButtonShowsAFullCloud() throws Exception {
        // The toolbar reads the stored status when a broadcast with intentAction arrives.
        AppPreferences.getInstance().setCloudCurrentStatus(CloudSyncService.STATUS_NO_SPACE);
        LocalBroadcastManager.getInstance(VaultApp.getInstance()).sendBroadcast(new Intent(CloudSyncService.intentAction));
        idle();
        ImageView cloud = main.findViewById(R.id.button_cloud);
        assertNotNull(cloud.getDrawable());
        // Pixel (24, 24) of the button's bitmap shows the color for a full cloud.
        assertEquals(0xfffb8c00, ((BitmapDrawable) cloud.getDrawable()).getBitmap().getPixel(24, 24));

        // A destroyed screen's toolbar no longer listens.
        controller.pause().stop().destroy();
        AppPreferences.getInstance().setCloudCurrentStatus(CloudSyncService.STATUS_WAITING);
        LocalBroadcastManager.getInstance(VaultApp.getInstance()).sendBroadcast(new Intent(CloudSyncService.intentAction));
        idle();
        assertEquals(0xfffb8c00, ((BitmapDrawable) cloud.getDrawable()).getBitmap().getPixel(24, 24));
    }
}
