package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends RequestHandler {
    private static final int ASSET_PREFIX_LENGTH =
            ("file:///android_asset/").length();

    private final Object lock = new Object();
    private final Context context;
    private AssetManager assetManager;

    AssetRequestHandler(Context context) {
        this.context = context;
    }

    static String getFilePath(Request request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        // Matches only file URIs whose first path segment is android_asset.
        return ("file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override public RequestHandler.Result load(Request request, int networkPolicy)
            throws IOException {
        // Lazily obtain the asset manager with double-checked locking
        if (assetManager == null) {
            synchronized (lock) {
                if (assetManager == null) {
                    assetManager = context.getAssets();
                }
            }
        }
        // The stripped path is opened relative to the assets root, and the result is reported as
        // coming from DISK.
        Source source = Okio.source(assetManager.open(getFilePath(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}
