package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.c.n;
import com.a.a.i_2;

/**
 * Every override only casts the superclass result, so a chain started on this class stays typed as
 * CoverRequestOptions. The superclass must return an instance of this class, or the cast throws
 * ClassCastException. CoverRequestManager wraps other option types so that it receives this class.
 */
public final class CoverRequestOptions extends com.a.a.g.g implements Cloneable {

    @Override
    public final CoverRequestOptions a() {
        return (CoverRequestOptions) super.a();
    }

    @Override
    public final CoverRequestOptions a(float f) {
        return (CoverRequestOptions) super.a(f);
    }

    @Override
    public final CoverRequestOptions a(int i) {
        return (CoverRequestOptions) super.a(i);
    }

    @Override
    public final CoverRequestOptions a(int i, int i1) {
        return (CoverRequestOptions) super.a(i, i1);
    }

    @Override
    public final CoverRequestOptions a(Drawable drawable) {
        return (CoverRequestOptions) super.a(drawable);
    }

    @Override
    public final CoverRequestOptions a(com.a.a.c.d.a.j mode) {
        return (CoverRequestOptions) super.a(mode);
    }

    @Override
    public final <T> CoverRequestOptions a(com.a.a.c.j<T> option, T value) {
        return (CoverRequestOptions) super.a(option, value);
    }

    @Override
    public final CoverRequestOptions a(n<Bitmap> transformation) {
        return (CoverRequestOptions) super.a(transformation);
    }

    @Override
    public final CoverRequestOptions a(com.a.a.g.g options) {
        return (CoverRequestOptions) super.a(options);
    }

    @Override
    public final CoverRequestOptions a(i_2 priority) {
        return (CoverRequestOptions) super.a(priority);
    }

    @Override
    public final CoverRequestOptions a(boolean b) {
        return (CoverRequestOptions) super.a(b);
    }

    @SafeVarargs
    @Override
    public final CoverRequestOptions a(n<Bitmap>... transformations) {
        return (CoverRequestOptions) super.a(transformations);
    }

    @Override
    public final CoverRequestOptions b(int i) {
        return (CoverRequestOptions) super.b(i);
    }

    @Override
    public final CoverRequestOptions b(Drawable drawable) {
        return (CoverRequestOptions) super.b(drawable);
    }

    @Override
    public final CoverRequestOptions b(com.a.a.c.b.i setting) {
        return (CoverRequestOptions) super.b(setting);
    }

    @Override
    public final CoverRequestOptions b(com.a.a.c.h key) {
        return (CoverRequestOptions) super.b(key);
    }

    @Override
    public final CoverRequestOptions b(Class<?> type) {
        return (CoverRequestOptions) super.b(type);
    }

    @Override
    public final CoverRequestOptions b(boolean b) {
        return (CoverRequestOptions) super.b(b);
    }

    @Override
    public final CoverRequestOptions c(int i) {
        return (CoverRequestOptions) super.c(i);
    }

    @Override
    public final CoverRequestOptions c(boolean b) {
        return (CoverRequestOptions) super.c(b);
    }

    @Override
    public Object clone() {
        // clone returns the result of a() instead of a field-by-field Object copy.
        return a();
    }

    @Override
    public final CoverRequestOptions d() {
        return (CoverRequestOptions) super.d();
    }

    @Override
    public final CoverRequestOptions e() {
        return (CoverRequestOptions) super.e();
    }

    @Override
    public final CoverRequestOptions f() {
        return (CoverRequestOptions) super.f();
    }

    @Override
    public final CoverRequestOptions g() {
        return (CoverRequestOptions) super.g();
    }

    @Override
    public final CoverRequestOptions h() {
        return (CoverRequestOptions) super.h();
    }

    @Override
    public final CoverRequestOptions i() {
        return (CoverRequestOptions) super.i();
    }

    @Override
    public final CoverRequestOptions j() {
        return (CoverRequestOptions) super.j();
    }
}
