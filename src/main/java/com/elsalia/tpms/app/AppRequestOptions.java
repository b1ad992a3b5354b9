package com.elsalia.tpms.app;

import android.graphics.Bitmap;

/**
 * Request options whose overridden builder methods return {@code AppRequestOptions}.
 */
public final class AppRequestOptions extends com.bumptech.glide.q.f implements Cloneable {
  /**
   * Each override only narrows the return type so chained calls keep AppRequestOptions. The casts
   * hold while the parent returns this or a copy of this class.
   */
  @Override
  public AppRequestOptions E() {
    // Unlike the others, this discards the parent's result and returns this.
    super.E();
    return this;
  }

  @Override
  public AppRequestOptions F() {
    return (AppRequestOptions) super.F();
  }

  @Override
  public AppRequestOptions G() {
    return (AppRequestOptions) super.G();
  }

  @Override
  public AppRequestOptions H() {
    return (AppRequestOptions) super.H();
  }

  @Override
  public AppRequestOptions b(boolean flag) {
    return (AppRequestOptions) super.b(flag);
  }

  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions a(float v) {
    return (AppRequestOptions) super.a(v);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.load.engine.j engineSetting) {
    return (AppRequestOptions) super.a(engineSetting);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.g setting) {
    return (AppRequestOptions) super.a(setting);
  }

  @Override
  public AppRequestOptions a(int index) {
    return (AppRequestOptions) super.a(index);
  }

  @Override
  public AppRequestOptions a(boolean index) {
    return (AppRequestOptions) super.a(index);
  }

  @Override
  public AppRequestOptions a(int width, int height) {
    return (AppRequestOptions) super.a(width, height);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.load.f option) {
    return (AppRequestOptions) super.a(option);
  }

  @Override
  public <Y> AppRequestOptions a(com.bumptech.glide.load.g<Y> option,
      Y value) {
    return (AppRequestOptions) super.a(option, value);
  }

  @Override
  public AppRequestOptions a(Class<?> resourceClass) {
    return (AppRequestOptions) super.a(resourceClass);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.load.resource.bitmap.k downsampleStrategy) {
    return (AppRequestOptions) super.a(downsampleStrategy);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.load.l<Bitmap> transformation) {
    return (AppRequestOptions) super.a(transformation);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.q.a_2<?> other) {
    return (AppRequestOptions) super.a(other);
  }

  @Override
  public AppRequestOptions a() {
    return (AppRequestOptions) super.a();
  }
}
