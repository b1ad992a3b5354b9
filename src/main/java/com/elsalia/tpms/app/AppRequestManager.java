/*
 * Subclasses Glide's RequestManager so the request builders it hands out are GlideRequestBuilder
 * instances and its stored default options are AppRequestOptions. Only as() constructs a builder.
 * The bitmap, drawable and load methods call the parent version and cast its result. Those casts
 * depend on the parent obtaining its builders through the overridden as().
 */
package com.elsalia.tpms.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle requestTracker, RequestManagerTreeNode treeNode, Context context) {
        super(glide, requestTracker, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // Builds the builder from this manager's own glide and context fields, so each request is
        // tied to this manager.
        return new GlideRequestBuilder<>(AppRequestManager.this.glide, AppRequestManager.this, resourceClass, AppRequestManager.this.context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only because the parent's asBitmap gets its builder from the overridden
        // as().
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String path) {
        // The parent loads through asDrawable, which goes through as(), so the returned builder is
        // already the app type.
        return (GlideRequestBuilder<Drawable>) super.load(path);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(byte[] model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // The stored options are always AppRequestOptions. Plain options are wrapped, keeping
        // their settings via apply.
        if (requestOptions instanceof AppRequestOptions) {
            // Options that are already the app type are stored as they are, without another copy.
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions()
                    .apply(requestOptions));
        }
    }
}
