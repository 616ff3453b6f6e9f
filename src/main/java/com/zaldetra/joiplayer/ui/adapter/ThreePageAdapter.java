/*
 * Backs a ViewPager with three blank views created once in the constructor. Each page adds and
 * removes the same view object, and that view itself is returned as the page key.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class ThreePageAdapter extends PagerAdapter {
    private View[] pages = new View[3];

    public ThreePageAdapter(Context context) {
        for (int i = 0; i < 3; i++) {
            pages[i] = new View(context);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages[position];
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages[position]);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the page view itself as the
        // key.
        return object == view;
    }
}
