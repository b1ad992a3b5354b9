/*
 * Extends Glide's RequestOptions so each overridden builder call returns AppRequestOptions, which
 * lets chained calls keep this type. Every override except lock() forwards to the superclass and
 * casts its result. Each cast relies on the superclass returning this object or a clone of it,
 * whose runtime class stays AppRequestOptions.
 */
package com.elsalia.tpms.app;

import android.graphics.Bitmap;

/**
 * Request options whose overridden builder methods return {@code AppRequestOptions}.
 */
public final class AppRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
  @Override
  public AppRequestOptions lock() {
    // lock() returns this object directly instead of casting the superclass result.
    super.lock();
    return this;
  }

  @Override
  public AppRequestOptions centerCrop() {
    return (AppRequestOptions) super.centerCrop();
  }

  @Override
  public AppRequestOptions fitCenter() {
    return (AppRequestOptions) super.fitCenter();
  }

  @Override
  public AppRequestOptions centerInside() {
    return (AppRequestOptions) super.centerInside();
  }

  @Override
  public AppRequestOptions onlyRetrieveFromCache(boolean flag) {
    return (AppRequestOptions) super.onlyRetrieveFromCache(flag);
  }

  @Override
  public AppRequestOptions clone() {
    // Object.clone() keeps the runtime class, so the cast holds for this subclass.
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions sizeMultiplier(float v) {
    return (AppRequestOptions) super.sizeMultiplier(v);
  }

  @Override
  public AppRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy engineSetting) {
    return (AppRequestOptions) super.diskCacheStrategy(engineSetting);
  }

  @Override
  public AppRequestOptions priority(com.bumptech.glide.Priority setting) {
    return (AppRequestOptions) super.priority(setting);
  }

  @Override
  public AppRequestOptions error(int resourceId) {
    return (AppRequestOptions) super.error(resourceId);
  }

  @Override
  public AppRequestOptions skipMemoryCache(boolean skip) {
    return (AppRequestOptions) super.skipMemoryCache(skip);
  }

  @Override
  public AppRequestOptions override(int width, int height) {
    return (AppRequestOptions) super.override(width, height);
  }

  @Override
  public AppRequestOptions signature(com.bumptech.glide.load.Key key) {
    return (AppRequestOptions) super.signature(key);
  }

  @Override
  public <Y> AppRequestOptions set(com.bumptech.glide.load.Option<Y> option,
      Y value) {
    // The typed option and its value are passed on unchanged; only the return type is narrowed.
    return (AppRequestOptions) super.set(option, value);
  }

  @Override
  public AppRequestOptions decode(Class<?> resourceClass) {
    return (AppRequestOptions) super.decode(resourceClass);
  }

  @Override
  public AppRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
    return (AppRequestOptions) super.downsample(downsampleStrategy);
  }

  @Override
  public AppRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.transform(transformation);
  }

  @Override
  public AppRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
    return (AppRequestOptions) super.apply(other);
  }

  @Override
  public AppRequestOptions autoClone() {
    // After autoClone(), later option calls work on a copy, so the casts in the other overrides
    // then apply to clones.
    return (AppRequestOptions) super.autoClone();
  }
}
