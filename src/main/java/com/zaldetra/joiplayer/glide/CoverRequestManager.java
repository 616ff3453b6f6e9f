/*
 * RequestManager subtype that makes each request it starts a CoverRequestBuilder and stores its
 * default options as CoverRequestOptions.
 */
package com.zaldetra.joiplayer.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;

public class CoverRequestManager extends com.bumptech.glide.RequestManager {

    public CoverRequestManager(Glide loader, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(loader, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Plain options are copied into a new CoverRequestOptions through apply, so the stored
        // options always carry the cover type.
        if (!(requestOptions instanceof CoverRequestOptions))
            requestOptions = new CoverRequestOptions().apply(requestOptions);
        super.setRequestOptions(requestOptions);
    }

    @Override
    public <ResourceType> CoverRequestBuilder<ResourceType> as(Class<ResourceType> resourceType) {
        // In the superclass, asBitmap, asDrawable and both load methods go through as(), which is
        // why their casts below hold.
        return new CoverRequestBuilder<>(glide, this, resourceType, context);
    }

    @Override
    public CoverRequestBuilder<Bitmap> asBitmap() {
        return (CoverRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    public CoverRequestBuilder<Drawable> asDrawable() {
        return (CoverRequestBuilder<Drawable>)super.asDrawable();
    }

    @Override
    public CoverRequestBuilder<Drawable> load(Object o) {
        return (CoverRequestBuilder<Drawable>)super.load(o);
    }

    @Override
    public CoverRequestBuilder<Drawable> load(Bitmap bitmap) {
        return (CoverRequestBuilder<Drawable>)super.load(bitmap);
    }
}
