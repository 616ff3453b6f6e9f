package com.zaldetra.joiplayer.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.a.a.e_2;

/**
 * Each override casts the superclass result so chained calls keep the CoverRequestBuilder type.
 * The superclass must hand back an instance of this class, or the cast throws.
 */
public class CoverRequestBuilder<TranscodeType> extends com.a.a.k<TranscodeType> implements Cloneable{
    /**
     * Package-private; CoverRequestManager creates these through a(Class).
     */
    CoverRequestBuilder(e_2 imageLoader, com.a.a.l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(imageLoader, requestManager, transcodeClass, context);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> b() {
        return (CoverRequestBuilder<TranscodeType>)super.b();
    }

    @Override
    public CoverRequestBuilder<TranscodeType> a(Bitmap bitmap) {
        return (CoverRequestBuilder<TranscodeType>)super.a(bitmap);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> a(Object o) {
        return (CoverRequestBuilder<TranscodeType>)super.a(o);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> a(String s) {
        return (CoverRequestBuilder<TranscodeType>)super.a(s);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> a(com.a.a.g.f<TranscodeType> listener) {
        return (CoverRequestBuilder<TranscodeType>)super.a(listener);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> a(com.a.a.g.g options) {
        return (CoverRequestBuilder<TranscodeType>)super.a(options);
    }

    @Override
    public CoverRequestBuilder<TranscodeType> a(com.a.a.m<?, ? super TranscodeType> transition) {
        return (CoverRequestBuilder<TranscodeType>)super.a(transition);
    }

    @Override
    public Object clone() {
        // clone returns the result of b(), cast like the other overrides.
        return this.b();
    }
}
