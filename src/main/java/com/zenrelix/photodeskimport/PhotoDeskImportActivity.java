package com.zenrelix.photodeskimport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenrelix.photodeskimport.data.MediaItem;
import com.zenrelix.vault.R;

import java.util.ArrayList;

import app.thumbs.ThumbConfig;
import folders.FolderStore;

/**
 * The import picker: device folders in folderView, the open folder's media in contentView. Import
 * returns RESULT_OK with the selected items as the ParcelableArrayList extra "medialist".
 */
public class PhotoDeskImportActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photodesk_import_activity);
        ThumbConfig.load(this);
        findViewById(R.id.btnImport).setOnClickListener(this);
        if (savedInstanceState == null) {
            // Each visit lists the device's folders afresh.
            FolderListFragment.folders = null;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.folderView, FolderListFragment.newInstance(1, 0)).commit();
        }
    }

    @Override
    public void onClick(View view) {
        ArrayList<MediaItem> selected = new ArrayList<>();
        for (MediaItem item : FolderStore.getInstance().getItems()) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("medialist", selected));
        finish();
    }
}
