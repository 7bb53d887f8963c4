package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import rb.z_2;

class b_2 extends v_2 {
    private static final int d =
            ("file:///android_asset/").length();

    private final Object b = new Object();
    private final Context a;
    private AssetManager c;

    b_2(Context context) {
        this.a = context;
    }

    static String j(t_2 request) {
        return request.d.toString().substring(d);
    }

    @Override public boolean c(t_2 data) {
        Uri uri = data.d;
        // Matches only file URIs whose first path segment is android_asset.
        return ("file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override public v_2.a_2 f(t_2 request, int networkPolicy)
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
        z_2 source = rb.m_2.k(c.open(j(request)));
        return new v_2.a_2(source, q_2.e_2.DISK);
    }
}
