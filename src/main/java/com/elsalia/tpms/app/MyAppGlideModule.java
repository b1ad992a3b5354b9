package com.elsalia.tpms.app;

import android.content.Context;

/**
 * Glide module that keeps Glide's default options.
 */
public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    /**
     * Left empty so Glide's default options stay in effect.
     */
    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
    }
}
