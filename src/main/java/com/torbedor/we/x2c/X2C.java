/*
 * Creates views for layout resources through generated classes, loaded by a name built from the
 * layout's package id and resource entry name, with one creator cached per layout id in a static
 * SparseArray shared by all calls. getView fills the cache on first use. If resolving, loading or
 * instantiating fails, a creator that returns null is cached instead, so that id is not retried.
 * setContentView then falls back to normal inflation of the layout id when no view comes back.
 */
package com.torbedor.we.x2c;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * 加载类
 */
public class X2C {
    private static final SparseArray<IViewCreator> viewCreators = new SparseArray<>();

    private static int getPackageId(int layoutId) {
        // The arithmetic shift keeps only the top byte; an id with its top bit set gives a
        // negative number.
        return layoutId >> 24;
    }

    public static View getView(Context context, int layoutId) {
        IViewCreator viewCreator = viewCreators.get(layoutId);
        if (viewCreator == null) {
            try {
                int packageId = getPackageId(layoutId);
                String resoucreName = context.getResources().getResourceName(layoutId);
                // "pkg:layout/main" gives "main". With id 0x7f0f0018 this loads
                // com.torbedor.we.x2c.X2C127_main.
                String resourceEntryName = resoucreName.substring(resoucreName.lastIndexOf("/") + 1);
                String x2CClassName = "com.torbedor.we.x2c.X2C" + packageId + "_" + resourceEntryName;
                final Class<?> viewBinderClass = context.getClassLoader().loadClass(x2CClassName);
                // Needs an accessible no-argument constructor; otherwise the exception leads to
                // the fallback creator below.
                viewCreator = (IViewCreator) viewBinderClass.newInstance();
                if (viewCreator == null) {
                    viewCreator = new FallbackCreator();
                }
                viewCreators.put(layoutId, viewCreator);
            } catch (Exception e) {
                e.printStackTrace();
                viewCreator = new FallbackCreator();
                viewCreators.put(layoutId, viewCreator);
            }
        }
        return viewCreator.createView(context);
    }

    public static void setContentView(Activity context, int layoutId) {
        if (null == context) {
            throw new IllegalArgumentException("Activity must not be null");
        }
        View mainView = getView(context, layoutId);
        if (mainView != null) {
            context.setContentView(mainView);
        } else {
            context.setContentView(layoutId);
        }
    }

    private static class FallbackCreator implements IViewCreator {

        @Override
        public View createView(Context ctx) {
            return null;
        }
    }
}
