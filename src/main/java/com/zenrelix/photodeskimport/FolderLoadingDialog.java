/*
 * Shows a modal progress dialog with the thumbnail and name of the current entry, up to four cover
 * images of a folder, the folder's name and a title. The five-argument constructor builds the
 * dialog at once. After that, updatePage swaps the entry image and text for another index in
 * items, and show, dismiss and showAndWait control visibility. Every image comes from the shared
 * BitmapCache, looked up by thumbnail key.
 */
package com.zenrelix.photodeskimport;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.R;
import cache.BitmapCache;
import model.FolderEntry;

import java.util.ArrayList;

public class FolderLoadingDialog {

    /**
     * Entries paged through by updatePage; index 0 is read while the dialog is built, so the list
     * must hold at least one entry for the five-argument constructor.
     */
    private ArrayList<FolderEntry> items;
    private Context context;
    private Dialog dialog;

    private TextView contentText;
    private ImageView contentImage;
    /**
     * Source of the cover images and of the name shown under them.
     */
    private FolderItem folder;
    /**
     * Stores the context and entries only; this constructor creates no Dialog.
     */
    public FolderLoadingDialog(Context context,
                               ArrayList<FolderEntry> items) {
        this.context = context;
        this.items = items;
        initViews();
    }

    private void initViews() {

    }
    private ContentHost listener;
    public FolderLoadingDialog(Context context, FolderItem folder,
                               ArrayList<FolderEntry> items,
                               ContentHost listener, String folderName) {

        this.context = context;
        this.folder = folder;
        this.items = items;

        initDialog(listener, folderName);
    }

    /**
     * The dialog is centred at wrap-content size and ignores the back key and outside touches, so
     * it closes only through dismiss.
     */
    private void initDialog(ContentHost listener, String folderName) {
        this.listener = listener;
        dialog = new Dialog(context, R.style.SpenDialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(R.layout.loading_dialog_view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        contentImage = (ImageView) dialog.findViewById(R.id.iVContentImage);
        loadThumbnail(items.get(0), contentImage);
       contentText =
                (TextView) dialog.findViewById(R.id.contentTv);
        contentText.setText(items.get(0).getName());

        MediaItem[] thumbItems = folder.getCovers();

        // Four fixed cover slots; the loop's index check drops any cover past the fourth.
        ImageView[] thumbnails = new ImageView[4];
        thumbnails[0] = (ImageView) dialog.findViewById(R.id.ivFolderImage);
        thumbnails[1] = (ImageView) dialog.findViewById(R.id.ivFolderImage1);
        thumbnails[2] = (ImageView) dialog.findViewById(R.id.ivFolderImage2);
        thumbnails[3] = (ImageView) dialog.findViewById(R.id.ivFolderImage3);
        // With no covers, or a null first cover, only slot 0 is filled, with the new-folder
        // drawable. Otherwise each cover maps to its own slot: a null cover gets the shadow
        // drawable, and a real one is made visible and gets its cached bitmap. For example, three
        // covers with the middle one null put bitmaps in slots 0 and 2, the shadow in slot 1, and
        // leave slot 3 as the layout has it.
        if (null == thumbItems || 0 == thumbItems.length ||
                null == thumbItems[0]) {
            thumbnails[0].setVisibility(View.VISIBLE);
            thumbnails[0].setImageDrawable(context.getResources().getDrawable(R.drawable.img_new_folder));
        } else {
            for (int i = 0; i < thumbItems.length; i++) {
                if (i >= thumbnails.length ||
                        null == thumbnails[i]) {
                    break;
                }

                if (thumbItems[i] == null) {
                    thumbnails[i].
                            setImageDrawable(context.getResources().
                                    getDrawable(R.drawable.shadow_folder));
                } else {
                    thumbnails[i].setVisibility(View.VISIBLE);
                    Bitmap bmp;
                    bmp = BitmapCache.getInstance().getBitmap(thumbItems[i].getThumbnailKey());
                    thumbnails[i].setImageBitmap(bmp);
                }
            }
        }
        ((TextView) dialog.findViewById(R.id.folderNameTv)).setText(folder.getName());
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(folderName);

    }

    /**
     * A missing ImageView is skipped; whatever the cache returns for the entry's key is set as the
     * image.
     */
    private void loadThumbnail(FolderEntry folderEntry, ImageView imageView) {
        if (null == imageView) {
            return;
        }
        Bitmap bmp =
                BitmapCache.getInstance().getBitmap(folderEntry.getThumbnailKey());
        imageView.setImageBitmap(bmp);
    }

    /**
     * page indexes items directly, so it must lie in 0..size-1.
     */
    public void updatePage(int page) {
        loadThumbnail(items.get(page), contentImage);
        contentText.setText(items.get(page).getName());
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Shows the dialog, then a background thread closes it about two seconds later.
     */
    public void showAndWait(int time) {
        show();
        new DismissDelayThread().start();
    }

    public static interface ContentHost {

    }

    /**
     * Sleeps 2000 ms; if interrupted it logs the interruption and still dismisses the dialog.
     */
    class DismissDelayThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e("InterruptedException", "Thread Sleep Error");
            }

            dismiss();

        }
    }

}
