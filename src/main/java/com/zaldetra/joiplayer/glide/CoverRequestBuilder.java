/*
 * RequestBuilder subtype whose overrides only narrow return types, so that chained calls keep the
 * CoverRequestBuilder type. Each override defers to the superclass and casts the result, which
 * relies on the superclass returning this builder or a clone of it.
 */
package com.zaldetra.joiplayer.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

public class CoverRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable{
    /**
     * Package-private; CoverRequestManager creates these through as(Class).
     */
    CoverRequestBuilder(Glide imageLoader, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(imageLoader, requestManager, transcodeClass, context);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> clone() {
        // super.clone() keeps the runtime class, so the copy is still a CoverRequestBuilder.
        return (CoverRequestBuilder<TranscodeType>)super.clone();
    }

    @Override
    public CoverRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return (CoverRequestBuilder<TranscodeType>)super.load(bitmap);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> load(Object o) {
        // Takes any model, such as a CoverModel or an "artist_" string; the registered loaders
        // decide how it is fetched.
        return (CoverRequestBuilder<TranscodeType>)super.load(o);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> load(String s) {
        return (CoverRequestBuilder<TranscodeType>)super.load(s);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return (CoverRequestBuilder<TranscodeType>)super.listener(listener);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions options) {
        return (CoverRequestBuilder<TranscodeType>)super.apply(options);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> transition(com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transition) {
        return (CoverRequestBuilder<TranscodeType>)super.transition(transition);
    }
}
