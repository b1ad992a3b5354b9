package com.elsalia.tpms.app;

import android.content.Context;

/**
 * Glide module that keeps Glide's default options.
 */
public class MyAppGlideModule extends com.bumptech.glide.o.a_2 {
    /**
     * Left empty so Glide's default options stay in effect.
     */
    @Override
    public void a(Context context, com.bumptech.glide.d builder) {
    }
}
