package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class b_2 extends RequestHandler {
    private static final int d =
            ("file:///android_asset/").length();

    private final Object b = new Object();
    private final Context a;
    private AssetManager c;

    b_2(Context context) {
        this.a = context;
    }

    static String j(Request request) {
        return request.uri.toString().substring(d);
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
        if (c == null) {
            synchronized (b) {
                if (c == null) {
                    c = a.getAssets();
                }
            }
        }
        // The stripped path is opened relative to the assets root, and the result is reported as
        // coming from DISK.
        Source source = Okio.source(c.open(j(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}
