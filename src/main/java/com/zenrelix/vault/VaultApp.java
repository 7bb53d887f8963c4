package com.zenrelix.vault;

import android.app.Application;

import com.github.ajalt.reprint.core.Reprint;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.AsyncLoader;
import storage.StoragePaths;

/**
 * The Application: the app-wide singleton, and the start of the libraries the code uses but
 * nothing else initialises (the image loader, the fingerprint library, the storage paths).
 */
public class VaultApp extends Application {
    private static VaultApp instance;
    private AsyncLoader asyncLoader;

    public static VaultApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Reprint.initialize(this);
        StoragePaths.init(this);
    }

    public AsyncLoader getAsyncLoader() {
        if (asyncLoader == null) {
            asyncLoader = new AsyncLoader();
        }
        return asyncLoader;
    }
}
