/*
 * Shared base for the cover adapters. At construction it resolves the skin corner radius, the
 * cover cache and a placeholder drawable, and it keeps the display mode that subclasses read to
 * choose layouts and cover sizes. onCreateViewHolder wraps the subclass's newViewHolder, tags each
 * item view with its holder, and registers the adapter itself for click, long-click and touch. The
 * click callbacks read the tag back to turn a view into an adapter position for the registered
 * listeners, and the touch callback records the last raw X.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.util.DisplayUtils;

public abstract class BaseCoverAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
        implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Defaults to 0, which subclasses treat as the plain list layout and getCoverSize maps to 100
     * px. setViewMode affects only holders created and binds done after the call.
     */
    private int displayMode;
    private float lastTouchX;
    private int cornerRadius;
    private Drawable placeholder;
    private CoverPathCache imageLoader;

    public BaseCoverAdapter(Context context, int defaultId) {
        float floatValue = AppResourcesLoader.getInstance().getSkinDimension(context, R.dimen.cover_corner_radius);
        // Truncated to whole pixels, so 8.7 becomes 8.
        cornerRadius = (int) floatValue;
        imageLoader = CoverPathCache.getInstance(context);
        placeholder = loadPlaceholder(context, defaultId);
    }

    private Drawable loadPlaceholder(Context context, int defaultId) {
        // Lollipop and newer resolve the drawable against the theme. Older releases try the plain
        // call and, if it throws, build the drawable with VectorDrawableCompat. That fallback runs
        // because the placeholder field is still null during construction.
        if (DisplayUtils.isLollipop()) {
            return context.getResources().getDrawable(defaultId, context.getTheme());
        } else {
            try {
                return context.getResources().getDrawable(defaultId);
            } catch (Exception ex) {
                return placeholder == null
                        ? VectorDrawableCompat.create(context.getResources(), defaultId, context.getTheme())
                        : null;
            }
        }
    }

    @Override
    public final T onCreateViewHolder(ViewGroup parent, int viewType) {
        T viewHolder = newViewHolder(parent, viewType);
        // The tag links the item view back to its holder, so onClick and onLongClick can find the
        // position without a separate view-to-holder map.
        viewHolder.itemView.setTag(R.id.tag_view_holder, viewHolder);
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.itemView.setOnLongClickListener(this);
        viewHolder.itemView.setOnTouchListener(this);
        return viewHolder;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public abstract T newViewHolder(final ViewGroup parent, int viewType);

    public float getLastTouchX() {
        return lastTouchX;
    }

    public int getViewMode() {
        return displayMode;
    }

    public void setViewMode(int mode) {
        displayMode = mode;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public CoverPathCache getImageLoader() {
        return imageLoader;
    }

    /**
     * The cover size in pixels: 200 for modes 1 and 2, 300 for mode 3 and 100 for any other mode.
     * Subclasses may override this.
     */
    int getCoverSize() {
        switch (displayMode) {
            case 1:
            case 2:
                return 200;
            case 3:
                return 300;
            default:
                return 100;
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            Object tag = v.getTag(R.id.tag_view_holder);
            if (tag != null) {
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) tag;
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the item has been
                // removed, and the listener receives that value unchanged.
                itemClickListener.onItemClick(v, viewHolder.getAdapterPosition());
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (itemLongClickListener != null) {
            Object tag = view.getTag(R.id.tag_view_holder);
            if (tag != null) {
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) tag;
                return itemLongClickListener.onItemLongClick(view, viewHolder.getAdapterPosition());
            }
        }
        // Returns false when there is no listener or no tag, so the long press is not consumed.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw X is in screen coordinates. Returning false lets click and long-click handling
        // continue.
        lastTouchX = event.getRawX();
        return false;
    }
}
