/*
 * Shows a context menu as an overlay view added to the activity's content view rather than a popup
 * window. show builds five fixed items, inflates the layout and attaches it; on the first
 * pre-draw, animateIn grows the card out of the touch point and fades in a black scrim. The host
 * forwards touch events to handleMotionEvent, so one press can drag onto an item and release to
 * choose it. An item click, a tap on the overlay or a release outside all end in dismiss, which
 * animates out, removes the overlay and only then reports the chosen id to the listener.
 */
package com.zaldetra.joiplayer.ui.menu.context;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Context menu not implemented based on PopupWindow.
 */
public class ContextMenu implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * True from the start of animateIn until the dismiss fade-out ends; isShowing reports it.
     */
    private boolean open;
    private ValueAnimator scrimAnimator;
    /**
     * Scrim alpha last set by the opening fade, used as the start of the closing fade so the
     * colour does not jump.
     */
    private int scrimAlpha;
    /**
     * Whether touch moves and releases may highlight or click items. It is false after show until
     * the finger moves 20 px vertically or is first lifted.
     */
    private boolean selectPending;
    /**
     * Raw screen coordinates of the touch that opened the menu, used as the card's growth origin
     * and for the drag threshold.
     */
    private float touchY;
    private float touchX;
    private boolean night;
    private boolean dismissing;
    private boolean animatingIn;
    private ListView listView;
    private Activity activity;
    private List<MenuItem2> items;

    public interface OnMenuItemSelectedListener{
        void onItemSelected(int id);
    }

    private View menuView;
    private OnMenuItemSelectedListener listener;
    private CardView card;
    private View contentView;

    public ContextMenu(Activity activity){
        this.activity = activity;
    }

    static class MenuItem2{
        int id;
        Drawable icon;
        String title;

        public MenuItem2(int id,Drawable icon,String title){
            this.id = id;
            this.icon = icon;
            this.title = title;
        }
    }

    /**
     * Only the first visible list row containing the point is used, and every other row is
     * unpressed. With performClick the row is clicked and reported to the list's item listener;
     * otherwise it is only shown pressed while the finger drags.
     */
    private void selectItemAt(float rawX,float rawY,boolean performClick){
        boolean selected = false;
        for(int i=0;i<listView.getChildCount();i++) {
            View child = listView.getChildAt(i);
            if(!selected && isTouchInside(child,rawX,rawY)){
                if(performClick){
                    child.performClick();
                    child.setPressed(false);
                    listView.performItemClick(child,i,0);
                }else {
                    child.setPressed(true);
                }
                selected = true;
            }else {
                child.setPressed(false);
            }
        }
    }

    /**
     * Bounds are inclusive and in screen coordinates: a view at (100, 200) that is 300 × 50
     * matches x from 100 to 400 and y from 200 to 250.
     */
    private boolean isTouchInside(View view,float rawX,float rawY){
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return rawX >= (float)loc[0]
                && rawX <= (float)(loc[0]+view.getWidth())
                && rawY >= (float)loc[1]
                && rawY <= (float)(loc[1]+view.getHeight());
    }

    private void animateIn(){
        animatingIn = true;
        open = true;
        // The black scrim's alpha rises from 0 to 178 of 255 over 400 ms.
        scrimAnimator = ValueAnimator.ofInt(0, 178);
        scrimAnimator.setInterpolator(new FastOutSlowInInterpolator());
        scrimAnimator.setDuration(400L);
        scrimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrimAlpha = (Integer) animation.getAnimatedValue();
                menuView.setBackgroundColor(Color.argb(scrimAlpha, 0, 0, 0));
            }
        });
        scrimAnimator.start();

        int[] loc = new int[2];
        card.getLocationOnScreen(loc);

        card.setScaleX(0f);
        card.setScaleY(0f);

        // If the touch is above the card's top, the card starts shifted up by the gap and slides
        // down while growing from its top edge; otherwise it grows from the touch height inside
        // the card. Example: card top at 600 and touch at 400 give translationY −200 and pivot 0;
        // a touch at 700 gives pivot 100.
        if(touchY < loc[1]) {
            card.setTranslationY(touchY-loc[1]);
            card.setPivotY(0f);
            card.animate()
                    .translationY(0f)
                    .setDuration(500L)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .start();
        }else {
            card.setPivotY((int)(touchY - loc[1]));
        }
        card.setPivotX((int)(touchX - loc[0]));

        card.setAlpha(0f);
        card.animate()
                .scaleX(1f)
                .alpha(1f)
                .scaleY(1f)
                .setDuration(250L)
                .setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Until this runs, any release dismisses the menu instead of selecting.
                        animatingIn = false;
                    }
                })
                .start();
        // scaleY is requested again at 400 ms, so vertical growth runs longer than the 250 ms
        // width and fade.
        card.animate()
                .scaleY(1f)
                .setDuration(400L)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();

        // Items fade in after a 300 ms delay, once the card has mostly grown.
        contentView.setAlpha(0f);
        contentView.animate()
                .alpha(1f)
                .setDuration(400L)
                .setStartDelay(300L)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }

    /**
     * Raw coordinates are used because every hit test compares them with getLocationOnScreen
     * results.
     */
    public void handleMotionEvent(MotionEvent event) {
        float eventRawY = event.getRawY();
        float eventRawX = event.getRawX();
        if(event.getAction() == MotionEvent.ACTION_UP){
            Log.d("context menu","event action up");
            // A release while opening, or outside the content once selection is enabled, closes
            // with no item; a release inside clicks the row under the finger.
            if(animatingIn || (selectPending && !isTouchInside(contentView,eventRawX,eventRawY))){
                dismiss(null);
            }else {
                if(selectPending){
                    selectItemAt(eventRawX,eventRawY,true);
                }
            }
            // After any release, later moves and releases may select even without the 20 px drag.
            selectPending = true;
        }else if(event.getAction() == MotionEvent.ACTION_MOVE){
            if(selectPending) {
                selectItemAt(eventRawX,eventRawY,false);
            }
        }
        // Selection is enabled once the finger has moved far enough from the initial touch point
        if(!selectPending && Math.abs(touchY-eventRawY)>=20){
            selectPending = true;
        }
    }

    public void dismiss(final MenuItem2 item){
        if(dismissing){
            return;
        }
        dismissing = true;
        // The card fades and shrinks over 250 ms while the scrim fades over 300 ms, so the overlay
        // is removed only after both finish.
        card.animate()
                .alpha(0f)
                .scaleX(0.2f)
                .scaleY(0.3f)
                .setDuration(250L)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
        // Stops the opening fade so its updates cannot overwrite the closing fade's colour.
        if(scrimAnimator.isRunning()){
            scrimAnimator.cancel();
        }
        ValueAnimator scrimAnim = ValueAnimator.ofInt(scrimAlpha, 0);
        scrimAnim.setInterpolator(new FastOutSlowInInterpolator());
        scrimAnim.setDuration(300L);
        scrimAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (Integer) animation.getAnimatedValue();
                menuView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }
        });
        scrimAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                open = false;
                dismissing = false;
                // Views are released only after the overlay leaves its parent; the null and parent
                // checks skip a second removal.
                if(menuView != null && menuView.getParent() != null) {
                    ((ViewGroup) menuView.getParent()).removeView(menuView);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    card = null;
                    contentView = null;
                    listView = null;
                }
                // The listener hears the chosen id only after the menu is gone, and never for a
                // null item.
                if(item != null && listener != null) {
                    listener.onItemSelected(item.id);
                }
            }
        });
        scrimAnim.start();
    }

    public void setOnItemSelectedListener(OnMenuItemSelectedListener onItemSelectedListener){
        listener = onItemSelectedListener;
    }

    /**
     * Touch coordinates must be raw screen coordinates. The method returns without showing
     * anything if the activity has no content view.
     */
    public void show(String title,boolean night,float touchLocationX,float touchLocationY){
        ViewGroup parent = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if(parent == null){
            return;
        }
        this.night = night;
        this.touchX = touchLocationX;
        this.touchY = touchLocationY;
        // Reset so the release that ends the opening press does not click an item.
        selectPending = false;
        AppResourcesLoader rl = AppResourcesLoader.getInstance();
        // Opaque white on night and opaque black on day, passed with the skin's tint flag to build
        // each icon.
        final int defaultIconTint = night?0xFFFFFFFF:0xFF000000;
        final boolean hasCustomIconTint = rl.getSkinBoolean(activity,R.bool.tint_context_menu_icons);
        items = new ArrayList<>();

        items.add(new MenuItem2(R.id.ctxmenu_add_to_playlist,rl.createDrawable(activity,R.drawable.ic_ctx_menu_addtopls,defaultIconTint,hasCustomIconTint),activity.getString(R.string.add_to_playlist)));
        items.add(new MenuItem2(R.id.ctxmenu_select_cover,rl.createDrawable(activity,R.drawable.ic_ctx_menu_selectcover,defaultIconTint,hasCustomIconTint),activity.getString(R.string.select_cover)));
        items.add(new MenuItem2(R.id.ctxmenu_info_and_tags,rl.createDrawable(activity,R.drawable.ic_ctx_menu_taginfo,defaultIconTint,hasCustomIconTint),activity.getString(R.string.info_and_tags)));
        items.add(new MenuItem2(R.id.ctxmenu_share,rl.createDrawable(activity,R.drawable.ic_ctx_menu_share,defaultIconTint,hasCustomIconTint),activity.getString(R.string.share)));
        items.add(new MenuItem2(R.id.ctxmenu_delete,rl.createDrawable(activity,R.drawable.ic_ctx_menu_delete,defaultIconTint,hasCustomIconTint),activity.getString(R.string.delete)));
        menuView = LayoutInflater
                .from(new ContextThemeWrapper(activity, night ?R.style.AppTheme_Night: R.style.AppTheme))
                .inflate(R.layout.context_menu, null, true);
        // Clicks that reach the overlay root close the menu without an item.
        menuView.setOnClickListener(this);

        card = (CardView) menuView.findViewById(R.id.ctx_container);
        float radius = AppResourcesLoader.getInstance().getSkinDimension(activity,R.dimen.dialog_corner_radius);
        card.setRadius(radius);
        if(night){
            card.setCardBackgroundColor(activity.getResources().getColor(R.color.dialog_background_night));
        }
        contentView = menuView.findViewById(R.id.view_ctx_content);
        TextView tvTitle = (TextView) menuView.findViewById(R.id.tv_ctx_menu_title);
        tvTitle.setText(title);
        listView = (ListView) menuView.findViewById(R.id.list_ctx_menu);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new MenuAdapter());

        /**
         * Add menu to decor view, manually perform "animateIn()" (wait for children view be measured), before the window get drawn
         */
        menuView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the animation runs once per show rather than on later redraws.
                // Returning false skips this frame, so the card is never drawn at full size before
                // animateIn sets scale 0.
                menuView.getViewTreeObserver().removeOnPreDrawListener(this);
                animateIn();
                return false;
            }
        });
        parent.addView(menuView);

    }

    public boolean isShowing(){
        return open;
    }

    /**
     * Drops references to the activity, listener, items and views without removing an attached
     * overlay. show needs the activity, so this instance cannot be shown again afterwards.
     */
    public void release(){
        activity = null;
        listener = null;
        if(items != null){
            items.clear();
            items = null;
        }
        menuView = null;
        card = null;
        contentView = null;
    }

    @Override
    public void onClick(View v) {
        dismiss(null);
    }

    class MenuAdapter extends BaseAdapter{

        class ViewHolder{
            ImageView iconView;
            TextView titleView;
        }

        public MenuItem2 getItemAt(int pos){
            return items.get(pos);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; the menu id is read from the MenuItem2 at the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row caches its icon and title views in its tag, and a
            // reused row reads them back.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ctx_menu,parent,false);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_menu_item_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_menu_item_title);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            MenuItem2 item = getItemAt(position);
            holder.iconView.setImageDrawable(item.icon);
            holder.titleView.setText(item.title);

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tapped item so its id reaches the listener once the close animation ends.
        dismiss(((MenuAdapter)listView.getAdapter()).getItemAt(position));
    }
}
