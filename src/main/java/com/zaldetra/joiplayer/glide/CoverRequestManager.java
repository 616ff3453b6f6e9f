package com.zaldetra.joiplayer.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.e_2;

/**
 * Hands out CoverRequestBuilder instances and makes sure stored options are CoverRequestOptions.
 */
public class CoverRequestManager extends com.a.a.l {

    public CoverRequestManager(e_2 loader, com.a.a.d.h lifecycle, com.a.a.d.m treeNode, Context context) {
        super(loader, lifecycle, treeNode, context);
    }

    @Override
    protected void a(com.a.a.g.g requestOptions) {
        // Options of any other type are wrapped, so the superclass always receives a
        // CoverRequestOptions. The casts in that class depend on this.
        if (!(requestOptions instanceof CoverRequestOptions))
            requestOptions = new CoverRequestOptions().a(requestOptions);
        super.a(requestOptions);
    }

    @Override
    public <ResourceType> CoverRequestBuilder<ResourceType> a(Class<ResourceType> resourceType) {
        return new CoverRequestBuilder<>(a, this, resourceType, b);
    }

    @Override
    public CoverRequestBuilder<Bitmap> f() {
        return (CoverRequestBuilder<Bitmap>)super.f();
    }

    @Override
    public CoverRequestBuilder<Drawable> g() {
        return (CoverRequestBuilder<Drawable>)super.g();
    }

    @Override
    public CoverRequestBuilder<Drawable> a(Object o) {
        return (CoverRequestBuilder<Drawable>)super.a(o);
    }

    @Override
    public CoverRequestBuilder<Drawable> a(Bitmap bitmap) {
        return (CoverRequestBuilder<Drawable>)super.a(bitmap);
    }
}
