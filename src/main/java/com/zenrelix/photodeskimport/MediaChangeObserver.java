/*
 * Forwards any change in the device's image or video MediaStore tables to one listener as an edit
 * action with no folder and empty lists. Callbacks arrive through a handler on the main looper.
 * Registration follows onResume and onStop, and a flag guards it so repeated calls neither
 * register twice nor unregister when nothing is registered.
 */
package com.zenrelix.photodeskimport;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenrelix.photodeskimport.data.FolderItem;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.util.ArrayList;

import model.FolderEntry;

/**
 * Watches the device's images and videos while resumed and reports each change to its listener as
 * an edit of the media (R.id.mf_edit), on the main thread.
 */
public class MediaChangeObserver extends ContentObserver {

    public interface ActionListener {
        void onAction(long what, FolderItem folder, ArrayList<FolderEntry> items,
                      ArrayList<FolderEntry> folderList, boolean isHidden);
    }

    private final ActionListener listener;
    private boolean registered;

    public MediaChangeObserver(ActionListener listener) {
        super(new Handler(Looper.getMainLooper()));
        this.listener = listener;
    }

    public void onResume() {
        if (!registered) {
            ContentResolver resolver = VaultApp.getInstance().getContentResolver();
            // notifyForDescendants is true, so changes to single rows under these Uris are
            // reported too.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this);
            registered = true;
        }
    }

    public void onStop() {
        if (registered) {
            // One call removes both registrations, since they share this observer.
            VaultApp.getInstance().getContentResolver().unregisterContentObserver(this);
            registered = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        listener.onAction(R.id.mf_edit, null, new ArrayList<FolderEntry>(), new ArrayList<FolderEntry>(), false);
    }
}
