/*
 * Builds a centered, untitled dialog that neither the back key nor an outside touch can close. It
 * shows one media item's cached thumbnail and name next to a folder preview of up to four cached
 * thumbnails, the folder name and a caller-given title. Both folder constructors build the dialog
 * at once without showing it; the single-item constructor only fills the item list, so for it
 * dialog stays null and show and dismiss do nothing. Callers then call show or showAndDelay,
 * update the current item by index with updateItem or updateThumbnail as work proceeds, and
 * finally dismiss. Bitmaps are only read from caches; a cache miss leaves an image blank or
 * unchanged.
 */
package com.zenrelix.photodesk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrelix.photodesk.data.FolderItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;

import cache.BitmapMemoryCache;
import media.MediaRef;
import cache.BitmapCache;

import java.io.File;
import java.util.ArrayList;

public class LoadingFolderDialog {
	private DialogListener owner;
	private Context context;
    /**
     * The five-argument constructor replaces this list with the caller's own list, so later
     * changes by the caller shift the indices used by updateItem and updateThumbnail.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private FolderItem folder;
    private Dialog dialog;
    private ImageView imageView;
    private TextView textView;

	/*
     * constructor for updating single items
	 */
	public LoadingFolderDialog(Context context, ArrayList<MediaRef> items) {
		this.context = context;

        // Each reference is rebuilt as a MediaItem from its path and media type; no dialog is
        // created by this constructor.
        for(MediaRef item:items) {
            MediaItem mediaItem = MediaItem.fromFile(new File(item.getPath()), item.getMediaType());
            this.items.add(mediaItem);
        }

        setup();
	}

    /*
     * constructor for updating folders
	 */
    public LoadingFolderDialog(Context context, FolderItem folder, ArrayList<MediaItem> items,
                               DialogListener listener, String dlgTitle) {
        this.context = context;

        this.folder = folder;
        this.items = items;

        // The dialog is configured here but not shown until show or showAndDelay is called.
        showDialog(listener, dlgTitle);
    }


    public LoadingFolderDialog(Context context, FolderItem folder, ArrayList<MediaRef> items, DialogListener listener, String dlgTitle, int folderId) {
        this.context = context;

        this.folder = folder;
        // The folderId parameter plays no part; the references are converted the same way as in
        // the single-item constructor.
        for(MediaRef item:items) {
            MediaItem mediaItem = MediaItem.fromFile(new File(item.getPath()), item.getMediaType());
            this.items.add(mediaItem);
        }

        showDialog(listener, dlgTitle);
    }

    private void showDialog(DialogListener listener, String dlgTitle) {
        this.owner = listener;
        // Any exception here is printed and ends the setup, leaving the dialog partly configured.
        try {
            dialog = new Dialog(context, R.style.SpenDialog);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The window feature must be requested before setContentView, or Android rejects the
            // request.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.loading_dialog_view);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            imageView = (ImageView) dialog.findViewById(R.id.iVContentImage);
            textView = (TextView) dialog.findViewById(R.id.contentTv);
            /*
             * updating single item
             */
            try {
                // The first item's thumbnail and name fill the item views; this inner catch keeps
                // a failure there from skipping the folder preview below.
                MediaItem mItem = null;
                if ((items != null) && (items.size() > 0)) {
                    mItem = items.get(0);
                }

                if(mItem != null){
                    loadThumbnail(mItem, imageView);
                    String title = mItem.getName();
                    textView.setText(title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            /*
             * updating folder
             */
            MediaItem[] media = folder.getPreviewItems();
            RelativeLayout folderLayout = (RelativeLayout) dialog.findViewById(R.id.al);
            AppPreferences prefs = AppPreferences.getInstance();
            Drawable background = prefs.getThemeDrawable();
            folderLayout.setBackgroundDrawable(background);

            ImageView[] iv = new ImageView[4];
            iv[0] = (ImageView) dialog.findViewById(R.id.ivFolderImage);
            iv[1] = (ImageView) dialog.findViewById(R.id.ivFolderImage1);
            iv[2] = (ImageView) dialog.findViewById(R.id.ivFolderImage2);
            iv[3] = (ImageView) dialog.findViewById(R.id.ivFolderImage3);

            // With no previews, or a null first preview, the first slot shows the new-folder
            // drawable and the other slots are left as they are.
            if ((media == null) || (media.length == 0) || (media[0] == null)) {
                // the folder has no preview images
                iv[0].setVisibility(View.VISIBLE);
                iv[0].setImageDrawable(context.getResources().getDrawable(R.drawable.img_new_folder));
            } else {
                // Fills at most min(media.length, 4) slots. A null preview gets the shadow
                // drawable without its visibility being changed, and a non-null one shows its
                // memory-cache bitmap, which is blank on a miss.
                for (int count = 0; (count < media.length) && (count < 4); count++) {
                    if (iv[count] == null) {
                        break;
                    }

                    if (media[count] == null) {
                        iv[count].setImageDrawable(context.getResources().getDrawable(R.drawable.shadow_folder));
                    } else {
                        iv[count].setVisibility(View.VISIBLE);

                        Bitmap myBitmap = BitmapMemoryCache.getInstance().getBitmap(media[count].getCacheKey());
                        iv[count].setImageBitmap(myBitmap);
                    }
                }
            }

            TextView folderNameView = (TextView) dialog.findViewById(R.id.folderNameTv);
            folderNameView.setText(folder.getName());

            // This local textView hides the field, so the field keeps pointing at contentTv for
            // later item updates.
            TextView textView = (TextView) dialog.findViewById(R.id.tvTitle);
            textView.setText(dlgTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setup(){

    }

    private void loadThumbnail(MediaRef mRef, ImageView iV) {
        if (iV == null) {
            return;
        }

        // Only the memory cache is read; on a miss the view keeps whatever image it had before.
        Bitmap myBitmap = BitmapMemoryCache.getInstance().getBitmap(mRef.getCacheKey());
        if (myBitmap != null) {
            iV.setImageBitmap(myBitmap);
        }
    }

    private void loadThumbnailByMode(MediaRef mediaItem, ImageView iV, int mode) {
        if (iV == null) {
            return;
        }

        // Mode 1 reads the memory cache and mode 2 reads BitmapCache; other modes leave the view
        // untouched. Unlike loadThumbnail, a cache miss here sets a null bitmap and clears the
        // image.
        if (mode == 1) {
            Bitmap myBitmap = BitmapMemoryCache.getInstance().getBitmap(mediaItem.getCacheKey());
            iV.setImageBitmap(myBitmap);
        } else if (mode == 2) {
            Bitmap myBitmap = BitmapCache.getInstance().getBitmap(mediaItem.getCacheKey());
            iV.setImageBitmap(myBitmap);
        }

    }

    public void updateItem(int mediaItemIndex) {
        try {

            // An out-of-range index throws, and the catch below prints it, so the dialog keeps its
            // previous content.
            MediaItem mItem =  items.get(mediaItemIndex);
            String dispName = items.get(mediaItemIndex).getName();
            if(mItem != null){
                loadThumbnail(mItem, imageView);
                if(textView != null && dispName != null){
                    textView.setText(dispName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateThumbnail(int mediaItemIndex, int mode) {
        // Unlike updateItem this has no try block, so an out-of-range index throws to the caller.
        MediaItem mItem =  items.get(mediaItemIndex);
        String dispName = items.get(mediaItemIndex).getName();
        if(mItem != null){
            loadThumbnailByMode(mItem, imageView, mode);
            if(textView != null && dispName != null){
                textView.setText(dispName);
            }
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAndDelay(int interval){
        show();
        // Shows the dialog now; DelayedDismissThread dismisses it after 2000 ms.
        new DelayedDismissThread().start();
    }

    class DelayedDismissThread extends Thread{

        @Override
        public void run() {
            try {
                // An interrupt only cuts the wait short: it is logged and dismiss still runs right
                // away.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e("InterruptedException", "Thread Sleep Error");
            }
            dismiss();
        }

    }

	/**
	 * Declares no methods; showDialog only stores the listener in owner.
	 */
	public interface DialogListener {

	}
	
}
