/*
 * A Preference that shows its icon in an ImageView with id iv_pref_icon from its own layout; the
 * setIcon overrides never reach the base class. setIcon stores a resource id or a drawable and
 * calls notifyChanged, and onBindView applies it later. It prefers the resource id and tints it as
 * a vector when iconTint is nonzero.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zaldetra.joiplayer.R;

public class ColorfulIconPreference extends Preference {
    private ImageView iconView;
    private Drawable iconDrawable;
    private View.OnLongClickListener longClickListener;
    private int iconTint=0;
    private Integer iconResId=null;

    public ColorfulIconPreference(Context context) {
        super(context);
    }

    public ColorfulIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorfulIconPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Precondition: the bound layout contains an ImageView with id iv_pref_icon.
        iconView=(ImageView)view.findViewById(R.id.iv_pref_icon);

        // With neither icon set, the image view's visibility is left as the layout declares it.
        if(iconResId!=null){
            iconView.setVisibility(View.VISIBLE);
            VectorDrawableCompat drawable;
            if(iconTint!=0) {
                 // When create returns null, the code falls through to an untinted
                 // setImageResource with the same id.
                 drawable = VectorDrawableCompat.create(getContext().getResources(), iconResId, getContext().getTheme());
                if(drawable!=null) {
                    drawable.setTint(iconTint);
                    iconView.setImageDrawable(drawable);
                    return;
                }
            }
            iconView.setImageResource(iconResId);
        }else if(iconDrawable!=null){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(iconDrawable);
        }

    }

    @Override
    public void setIcon(int res) {
        // notifyChanged makes the list rebind, and onBindView then shows the new icon.
        iconResId=res;
        notifyChanged();
        if(iconView!=null) {
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        iconDrawable=icon;
        notifyChanged();
    }
}
