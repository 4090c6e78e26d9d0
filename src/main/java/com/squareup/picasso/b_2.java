package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b_2 extends v_2 {
    // length of the "file:///android_asset/" prefix
    private static final int ASSET_PREFIX_LENGTH = 22;
    private AssetManager assetManager;
    private final Object lock = new Object();
    private final Context context;

    b_2(Context context) {
        this.context = context;
    }

    static String j(t_2 request) {
        return request.d.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean c(t_2 t) {
        Uri uri = t.d;
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public a_2 f(t_2 t, int i) throws IOException {
        // The AssetManager is fetched lazily, at most once, under the lock.
        if (this.assetManager == null) {
            synchronized (this.lock) {
                if (this.assetManager == null) {
                    this.assetManager = this.context.getAssets();
                }
            }
        }
        return new a_2(p1.l_2.k(this.assetManager.open(j(t))), q_2.e_2.DISK);
    }
}
