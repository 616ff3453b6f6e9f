/*
 * RequestOptions subtype that overrides the chainable option methods only to narrow their return
 * type, so a chain started from CoverRequestOptions keeps that type. Each override calls the
 * superclass and casts the result. The cast holds because those methods return this object, or a
 * clone of it, and the runtime class does not change. CoverRequestManager relies on this class
 * when it wraps plain options.
 */
package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;

public final class CoverRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    @Override
    public final CoverRequestOptions clone() {
        // Object.clone underneath keeps the runtime class, so the copy is still a
        // CoverRequestOptions.
        return (CoverRequestOptions) super.clone();
    }

    @Override
    public final CoverRequestOptions sizeMultiplier(float f) {
        return (CoverRequestOptions) super.sizeMultiplier(f);
    }

    @Override
    public final CoverRequestOptions placeholder(int i) {
        // Takes a resource id; the Drawable overload below takes the image itself.
        return (CoverRequestOptions) super.placeholder(i);
    }

    @Override
    public final CoverRequestOptions override(int i, int i1) {
        // Sets the target width and height in pixels; the single-argument form below uses one
        // value for both.
        return (CoverRequestOptions) super.override(i, i1);
    }

    @Override
    public final CoverRequestOptions placeholder(Drawable drawable) {
        return (CoverRequestOptions) super.placeholder(drawable);
    }

    @Override
    public final CoverRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy mode) {
        return (CoverRequestOptions) super.downsample(mode);
    }

    @Override
    public final <T> CoverRequestOptions set(com.bumptech.glide.load.Option<T> option, T value) {
        // Stores a typed option value; the generic T ties the value to the option's own type at
        // compile time.
        return (CoverRequestOptions) super.set(option, value);
    }

    @Override
    public final CoverRequestOptions transform(Transformation<Bitmap> transformation) {
        return (CoverRequestOptions) super.transform(transformation);
    }

    @Override
    public final CoverRequestOptions apply(com.bumptech.glide.request.RequestOptions options) {
        // Merges another options object into this one; CoverRequestManager uses it to copy plain
        // options into a new instance.
        return (CoverRequestOptions) super.apply(options);
    }

    @Override
    public final CoverRequestOptions priority(Priority priority) {
        return (CoverRequestOptions) super.priority(priority);
    }

    @Override
    public final CoverRequestOptions useAnimationPool(boolean b) {
        return (CoverRequestOptions) super.useAnimationPool(b);
    }

    @SafeVarargs
    @Override
    public final CoverRequestOptions transforms(Transformation<Bitmap>... transformations) {
        return (CoverRequestOptions) super.transforms(transformations);
    }

    @Override
    public final CoverRequestOptions error(int i) {
        return (CoverRequestOptions) super.error(i);
    }

    @Override
    public final CoverRequestOptions error(Drawable drawable) {
        return (CoverRequestOptions) super.error(drawable);
    }

    @Override
    public final CoverRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy setting) {
        return (CoverRequestOptions) super.diskCacheStrategy(setting);
    }

    @Override
    public final CoverRequestOptions signature(com.bumptech.glide.load.Key key) {
        // The key is combined into the cache keys of requests that use these options.
        return (CoverRequestOptions) super.signature(key);
    }

    @Override
    public final CoverRequestOptions decode(Class<?> type) {
        return (CoverRequestOptions) super.decode(type);
    }

    @Override
    public final CoverRequestOptions onlyRetrieveFromCache(boolean b) {
        // When true, a request fails instead of fetching if no cached copy exists.
        return (CoverRequestOptions) super.onlyRetrieveFromCache(b);
    }

    @Override
    public final CoverRequestOptions override(int i) {
        return (CoverRequestOptions) super.override(i);
    }

    @Override
    public final CoverRequestOptions skipMemoryCache(boolean b) {
        return (CoverRequestOptions) super.skipMemoryCache(b);
    }

    @Override
    public final CoverRequestOptions optionalCenterCrop() {
        return (CoverRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public final CoverRequestOptions centerCrop() {
        return (CoverRequestOptions) super.centerCrop();
    }

    @Override
    public final CoverRequestOptions optionalFitCenter() {
        return (CoverRequestOptions) super.optionalFitCenter();
    }

    @Override
    public final CoverRequestOptions optionalCenterInside() {
        return (CoverRequestOptions) super.optionalCenterInside();
    }

    @Override
    public final CoverRequestOptions dontAnimate() {
        return (CoverRequestOptions) super.dontAnimate();
    }

    @Override
    public final CoverRequestOptions lock() {
        // lock() and autoClone() return this options object, so calls chained after them still
        // reach these overrides.
        return (CoverRequestOptions) super.lock();
    }

    @Override
    public final CoverRequestOptions autoClone() {
        return (CoverRequestOptions) super.autoClone();
    }
}
