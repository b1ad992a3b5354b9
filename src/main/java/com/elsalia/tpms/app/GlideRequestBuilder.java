package com.elsalia.tpms.app;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Extends com.bumptech.glide.i. Every override delegates to super and casts the result, so chained
 * calls keep returning GlideRequestBuilder.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.i<TranscodeType> implements
        Cloneable {
    GlideRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.j requestManager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> F() {
        return (GlideRequestBuilder<TranscodeType>) super.F();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> G() {
        return (GlideRequestBuilder<TranscodeType>) super.G();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> H() {
        return (GlideRequestBuilder<TranscodeType>) super.H();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b(boolean sizeReal) {
        return (GlideRequestBuilder<TranscodeType>) super.b(sizeReal);
    }

    /**
     * Adds a readable name over super.b(int). It is separate from the overridden a(int) and
     * b(boolean).
     */
    public GlideRequestBuilder<TranscodeType> placeholderResId(int placeholder) {
        return (GlideRequestBuilder<TranscodeType>) super.b(placeholder);
    }

    /**
     * Adds a readable name over the no-argument super.b().
     */
    public GlideRequestBuilder<TranscodeType> applyDefaults() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    /**
     * The cast holds only if super.clone() yields a GlideRequestBuilder. Otherwise it throws
     * ClassCastException.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(
            float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.engine.j diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.a(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.g
                                                        priority) {
        return (GlideRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(boolean isCacheable) {
        return (GlideRequestBuilder<TranscodeType>) super.a(isCacheable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>) super.a(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.f key) {
        return (GlideRequestBuilder<TranscodeType>) super.a(key);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> a(
            com.bumptech.glide.load.g<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.a(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.resource.bitmap.k strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(
            com.bumptech.glide.load.l<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.q.a_2<?> options) {
        return (GlideRequestBuilder<TranscodeType>) super.a(options);
    }

    /**
     * This override and the two model overrides below return this instead of casting the super
     * result, so the caller always gets this builder back. a(byte[]) casts instead.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.q.e<TranscodeType> requestListener) {
        super.a(requestListener);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Object model) {
        super.a(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(String model) {
        super.a(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(byte[] model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

}
