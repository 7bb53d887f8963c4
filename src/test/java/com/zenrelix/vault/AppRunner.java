/*
 * Walks the app screen by screen, the way the launcher would start it. It starts StandInServer and
 * the media provider, builds LauncherActivity, and then builds whichever activity the previous
 * screen started. It stops when a screen starts nothing or after five screens. For each screen,
 * print lists the visible texts and the clickable views that have ids, and save draws the decor
 * view into a PNG named after the screen number.
 */
package com.zenrelix.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the app the way Android does, with Robolectric as the host: the Application, then
 * LauncherActivity, then each activity it starts in turn. For each screen it prints the
 * activity's name and its visible texts and controls, and writes a PNG under target/.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        StandInServer.start(0);
        Robolectric.setupContentProvider(standin.MediaStoreProvider.class, "media");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(VaultApp.getInstance(), LauncherActivity.class);
        // The cap of five screens ends the walk even if activities keep starting one another.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Lets posted and delayed work run, including starts of the next activity, before the
            // screen is read.
            ShadowLooper.idleMainLooper();
            System.out.println("== screen " + screen + ": " + type.getName());
            View root = activity.getWindow().getDecorView();
            print(root, "  ");
            File png = new File(System.getProperty("buildDir", "target"), "screen-" + screen + ".png");
            save(root, png);
            System.out.println("  (picture: " + png + ")");
            // Pops the activity this screen started; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // A hidden view, or one with no visible area on screen, is skipped together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Views without an id (View.NO_ID is -1) have no resource entry name, so they print with a
        // blank id.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A text view with text prints that text. Any other view prints only if it is clickable
        // and has an id, so unnamed clickable containers are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) view).getText() + "\"");
        } else if (view.isClickable() && !id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + " (control)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children print at the same indent, so the listing is flat rather than nested.
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // Width and height are raised to at least 1 because createBitmap rejects zero, which a
        // view that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the output folder (buildDir or target) on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
