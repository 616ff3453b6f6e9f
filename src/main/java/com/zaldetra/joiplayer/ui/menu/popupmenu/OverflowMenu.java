/*
 * Inflates a menu resource, keeps the items the registered callbacks accept, and shows them as a
 * ListView inside a PopupWindow, either at a screen point or over a button. showMenu first
 * dismisses any open window, then builds the entries with buildEntries and measures the rows to
 * size the window. It clamps the position to the anchor's visible display frame and stores the
 * window, list and entries in fields. The touch listener's positionAt, highlight and select read
 * those fields while the menu is open, and the dismiss listener clears them. A list click and a
 * drag released on an item both end in select, which dismisses the window before handing the item
 * to the host.
 */
package com.zaldetra.joiplayer.ui.menu.popupmenu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.MenuRes;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.ui.menu.popupmenu.animation.FrameTimeMonitor;
import com.zaldetra.joiplayer.ui.menu.popupmenu.state.MenuState;
import com.zaldetra.joiplayer.util.AnimationInterpolators;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of a fragment or activity in a popup window. It has two forms: the long-press popup
 * at a screen point ({@link #show}), which lists the items the registered callbacks accept in
 * onPopupItemSelected, and the title-bar overflow opened by a button's touches
 * ({@link #getTouchListener}), which lists those they accept in isLayoutMenuItem. With no callback
 * registered every item is listed. An item with a sub-menu is a category: its title heads its
 * items. The chosen item goes to the host's onOptionsItemSelected.
 */
public class OverflowMenu {
    /**
     * The mode chooses the callback method that filters items and how the window is placed and
     * flipped near the bottom of the screen.
     */
    private static final int MODE_POPUP = 0;
    private static final int MODE_OVERFLOW = 1;
    /**
     * This is added per row index as a start delay: the fourth row (i = 3) starts 60 ms after the
     * first.
     */
    private static final int ENTER_STAGGER_MS = 20;
    /**
     * This is set on the outer AnimatorSet, so each row's fade and slide lasts this long after its
     * own stagger delay.
     */
    private static final int ENTER_DURATION_MS = 200;

    /**
     * Exactly one of fragment and activity is non-null. showMenu takes its context from whichever
     * is set, and select forwards the chosen item to it.
     */
    private final Fragment fragment;
    private final Activity activity;
    private final int menuRes;
    private final CallbackRegistry callbackRegistry = new CallbackRegistry();
    private final View.OnTouchListener touchListener = new ButtonTouchListener();
    /**
     * Only the button touch listener reads this, on each ACTION_DOWN; show() takes its theme as an
     * argument instead.
     */
    private boolean darkMode;

    /**
     * These describe the open menu and are null when none is shown. They are set together in
     * showMenu and cleared together by that window's dismiss listener.
     */
    private PopupWindow popupWindow;
    private ListView listView;
    private List<Entry> entries;

    /**
     * The menu of a media library page, R.menu.main_menu.
     */
    public OverflowMenu(Fragment host) {
        this.fragment = host;
        this.activity = null;
        this.menuRes = R.menu.main_menu;
    }

    public OverflowMenu(Activity host, @MenuRes int menuRes) {
        this.fragment = null;
        this.activity = host;
        this.menuRes = menuRes;
    }

    public CallbackRegistry getCallbackRegistry() {
        return callbackRegistry;
    }

    /**
     * The theme of the title-bar overflow; the long-press popup is told its own.
     */
    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public void setNightMode(boolean nightMode) {
        setDarkMode(nightMode);
    }

    /**
     * For the overflow button: a press opens the menu over the button; sliding onto an item and
     * lifting the finger there picks it, and a plain tap leaves the menu open for a tap on an
     * item.
     */
    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * The long-press popup with its top left corner at the screen point (x, y), moved to stay on
     * the screen; near the bottom it opens upwards.
     */
    public void show(View anchor, float x, float y, boolean dark) {
        showMenu(anchor, MODE_POPUP, dark, Math.round(x), Math.round(y));
    }

    /**
     * The same with a whole-pixel y, such as a view's screen top.
     */
    public void show(View anchor, float x, int y, boolean dark) {
        show(anchor, x, (float) y, dark);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * An empty registry accepts every item. Otherwise one accepting callback is enough, and the
     * mode picks whether onPopupItemSelected or isLayoutMenuItem is asked.
     */
    private boolean accepts(int mode, int itemId) {
        if (callbackRegistry.callbacks.isEmpty()) {
            return true;
        }
        for (PopupMenuCallback callback : callbackRegistry.callbacks) {
            if (mode == MODE_POPUP ? callback.onPopupItemSelected(itemId) : callback.isLayoutMenuItem(itemId)) {
                return true;
            }
        }
        return false;
    }

    private List<Entry> buildEntries(Context context, View anchor, int mode) {
        // The PopupMenu is never shown. It only supplies a Menu and an inflater, so the resource's
        // items can be read with their visibility, enabled state, titles and icons.
        PopupMenu holder = new PopupMenu(context, anchor);
        Menu menu = holder.getMenu();
        holder.getMenuInflater().inflate(menuRes, menu);
        List<Entry> result = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            // Only one level of sub-menu is flattened; a child that has its own sub-menu becomes a
            // plain entry. The header is added only when the category itself is accepted and at
            // least one visible child is accepted. The accepted children are listed even without
            // the header: children A (accepted) and B (rejected) give [header, A], or just [A] if
            // the category is rejected.
            if (item.hasSubMenu()) {
                List<Entry> children = new ArrayList<>();
                Menu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem child = subMenu.getItem(j);
                    if (child.isVisible() && accepts(mode, child.getItemId())) {
                        children.add(new Entry(child, false));
                    }
                }
                if (!children.isEmpty() && accepts(mode, item.getItemId())) {
                    result.add(new Entry(item, true));
                }
                result.addAll(children);
            } else if (accepts(mode, item.getItemId())) {
                result.add(new Entry(item, false));
            }
        }
        return result;
    }

    /**
     * Shows the menu; false when it has nothing to list or can't be shown.
     */
    private boolean showMenu(View anchor, int mode, boolean dark, int x, int y) {
        // Dismissing first keeps at most one window open. It also runs the old window's dismiss
        // listener, which clears the fields before the new ones are stored.
        dismiss();
        // Without a window token the anchor isn't attached, and showAtLocation would have no
        // window to attach the popup to.
        if (anchor.getWindowToken() == null) {
            return false;
        }
        Context hostContext = fragment != null ? fragment.getActivity() : activity;
        if (hostContext == null) {
            return false;
        }
        // The themed wrapper makes the inflated rows and the popupBackground lookup below follow
        // the dark or light menu style.
        Context context = new ContextThemeWrapper(hostContext,
                dark ? R.style.OverflowMenuDarkTheme : R.style.OverflowMenuTheme);
        final List<Entry> shown = buildEntries(context, anchor, mode);
        if (shown.isEmpty()) {
            return false;
        }

        final ListView list = new ListView(context);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setVerticalFadingEdgeEnabled(true);
        list.setFadingEdgeLength(context.getResources().getDimensionPixelSize(R.dimen.menu_vertical_fade_distance));
        list.setAdapter(new EntryAdapter(LayoutInflater.from(context), shown));
        list.setOnItemClickListener((parent, view, position, id) -> select(shown.get(position)));

        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        // Width and height are capped to the visible frame so that the clamping below always has a
        // valid range.
        int width = Math.min(context.getResources().getDimensionPixelSize(R.dimen.menu_width), frame.width());
        int height = Math.min(measureHeight(list, width), frame.height());

        int left;
        int top;
        boolean upwards = false;
        if (mode == MODE_OVERFLOW) {
            // Over the button, right edges aligned, as an overflow menu opens.
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            left = location[0] + anchor.getWidth() - width;
            top = location[1];
        } else {
            left = x;
            top = y;
        }
        // Example: frame.bottom 1000, top 900, height 300. The popup flips to top 600 and opens
        // upwards from the touch point. The overflow menu instead moves to top 700, flush with the
        // frame bottom.
        if (top + height > frame.bottom) {
            upwards = mode == MODE_POPUP;
            top = upwards ? top - height : frame.bottom - height;
        }
        // Both coordinates are clamped into the frame. Because width and height are already
        // capped, frame.right - width is never left of frame.left.
        left = Math.max(frame.left, Math.min(left, frame.right - width));
        top = Math.max(frame.top, Math.min(top, frame.bottom - height));

        // The background comes from the theme's popupBackground attribute, and the TypedArray is
        // recycled right after it is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.popupBackground});
        // A focusable window takes the touches and key events while it is open, and
        // setOutsideTouchable lets a touch outside it dismiss it.
        PopupWindow window = new PopupWindow(list, width, height, true);
        window.setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
        window.setOutsideTouchable(true);
        // The animation style matches the direction chosen above, so an upward popup animates from
        // its bottom.
        window.setAnimationStyle(upwards ? R.style.OverflowMenuAnimFromBottom : R.style.OverflowMenuAnim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setElevation(context.getResources().getDisplayMetrics().density * 8);
        }
        window.setOnDismissListener(() -> {
            // The identity check keeps a window from clearing fields that already describe a newer
            // window.
            if (popupWindow == window) {
                popupWindow = null;
                listView = null;
                entries = null;
            }
            MenuState.getInstance().dismiss();
        });
        popupWindow = window;
        listView = list;
        entries = shown;
        // The animation is registered before showAtLocation; its pre-draw listener fires when the
        // shown list first draws.
        animateItemsIn(list);
        window.showAtLocation(anchor, Gravity.TOP | Gravity.START, left, top);
        return true;
    }

    /**
     * Each row is inflated fresh, without recycling, and measured at the exact window width with
     * unlimited height. The row heights and the list padding are summed; no divider height is
     * added because the divider is null. Rows without layout params get MATCH_PARENT by
     * WRAP_CONTENT so measure has params to work with.
     */
    private static int measureHeight(ListView list, int width) {
        EntryAdapter adapter = (EntryAdapter) list.getAdapter();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = list.getPaddingTop() + list.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, heightSpec);
            height += row.getMeasuredHeight();
        }
        return height;
    }

    /**
     * The rows slide down into place and fade in one after another on the first frame.
     */
    private static void animateItemsIn(final ListView list) {
        // The distance is negative, so rows start one fade distance above their place and slide
        // down to 0.
        final float distance = -list.getResources().getDimensionPixelSize(R.dimen.menu_vertical_fade_distance);
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the animation runs only on the first frame.
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                List<Animator> animators = new ArrayList<>();
                // Only the rows already laid out as children animate; rows scrolled in later
                // appear without it.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    row.setAlpha(0f);
                    row.setTranslationY(distance);
                    AnimatorSet rowSet = new AnimatorSet();
                    rowSet.playTogether(ObjectAnimator.ofFloat(row, View.ALPHA, 0f, 1f),
                            ObjectAnimator.ofFloat(row, View.TRANSLATION_Y, distance, 0f));
                    rowSet.setStartDelay((long) i * ENTER_STAGGER_MS);
                    // The row's animator set is stored under this tag id; nothing in this class
                    // reads it back.
                    row.setTag(R.id.menu_item_enter_anim_id, rowSet);
                    animators.add(rowSet);
                }
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.setDuration(ENTER_DURATION_MS);
                set.setInterpolator(AnimationInterpolators.getStandard());
                set.addListener(FrameTimeMonitor.createListener("OverflowMenu.OpeningAnimationFrameTimes"));
                set.start();
                // Returning true lets this frame draw, with every row already at alpha 0 and
                // offset, so no row flashes at its final place.
                return true;
            }
        });
    }

    private void select(Entry entry) {
        // Category headers and disabled items do nothing and leave the menu open.
        if (entry.category || !entry.item.isEnabled()) {
            return;
        }
        // The window is dismissed before the host handles the item, so anything the host opens is
        // not covered by this menu.
        dismiss();
        if (fragment != null) {
            fragment.onOptionsItemSelected(entry.item);
        } else if (activity != null) {
            activity.onOptionsItemSelected(entry.item);
        }
    }

    /**
     * The list position under the screen point, or -1.
     */
    private int positionAt(float rawX, float rawY) {
        // The raw screen coordinates are made relative to the list's screen position. A point
        // outside the list, or on no row, gives -1, which is the value of
        // ListView.INVALID_POSITION.
        if (listView == null) {
            return -1;
        }
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int x = Math.round(rawX) - location[0];
        int y = Math.round(rawY) - location[1];
        if (x < 0 || y < 0 || x >= listView.getWidth() || y >= listView.getHeight()) {
            return -1;
        }
        return listView.pointToPosition(x, y);
    }

    private void highlight(int position) {
        if (listView == null) {
            return;
        }
        // A list position maps to a child through the first visible position. Any position not
        // shown, including -1, un-presses every row.
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).setPressed(first + i == position);
        }
    }

    /**
     * Holds the callbacks that decide which items the menu lists.
     */
    public static class CallbackRegistry {
        /**
         * Each callback is held at most once. Removing one that isn't registered changes nothing.
         */
        private final List<PopupMenuCallback> callbacks = new ArrayList<>();

        public void register(PopupMenuCallback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        public void unregister(PopupMenuCallback callback) {
            callbacks.remove(callback);
        }
    }

    /**
     * category marks a sub-menu header: it is drawn with the category layout and can't be chosen.
     */
    private static class Entry {
        final MenuItem item;
        final boolean category;

        Entry(MenuItem item, boolean category) {
            this.item = item;
            this.category = category;
        }
    }

    private static class EntryAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Entry> entries;

        EntryAdapter(LayoutInflater inflater, List<Entry> entries) {
            this.inflater = inflater;
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return entries.get(position).item.getItemId();
        }

        /**
         * Two view types keep a recycled header row from being reused for an item row; type 1 is
         * categories and type 0 is items.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return entries.get(position).category ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * ListView does not deliver clicks for a disabled position, so headers and disabled items
         * never reach select through onItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            Entry entry = entries.get(position);
            return !entry.category && entry.item.isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = entries.get(position);
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(entry.category ? R.layout.menu_item_category : R.layout.menu_item,
                        parent, false);
            }
            ((TextView) row.findViewById(R.id.menu_item_text)).setText(entry.item.getTitle());
            ImageView icon = (ImageView) row.findViewById(R.id.menu_item_icon);
            // A layout without an icon view skips this. An item without an icon hides the view,
            // which is GONE, so it takes no space.
            if (icon != null) {
                icon.setImageDrawable(entry.item.getIcon());
                icon.setVisibility(entry.item.getIcon() != null ? View.VISIBLE : View.GONE);
            }
            row.setEnabled(isEnabled(position));
            return row;
        }
    }

    /**
     * tracking is true only when ACTION_DOWN actually opened the menu. dragged becomes true once
     * the finger moves past the touch slop from the down point, and it stays true until the next
     * ACTION_DOWN.
     */
    private class ButtonTouchListener implements View.OnTouchListener {
        private boolean tracking;
        private boolean dragged;
        private float downX;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragged = false;
                    // The x and y arguments are ignored in overflow mode, which places the window
                    // from the button's own screen location.
                    tracking = showMenu(v, MODE_OVERFLOW, darkMode, 0, 0);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        // Example: with a slop of 8 px, a 10 px move on either axis sets dragged,
                        // and from then on every move highlights the row under the finger.
                        if (Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop) {
                            dragged = true;
                        }
                        if (dragged) {
                            highlight(positionAt(event.getRawX(), event.getRawY()));
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    // A tap without a drag selects nothing and leaves the menu open for a tap on
                    // an item. A drag released outside the list, or on no row, also leaves it
                    // open.
                    if (tracking && dragged) {
                        int position = positionAt(event.getRawX(), event.getRawY());
                        highlight(-1);
                        // The position is checked against the current entries before it is used as
                        // an index.
                        if (position >= 0 && entries != null && position < entries.size()) {
                            select(entries.get(position));
                        }
                    }
                    tracking = false;
                    return true;
                // A cancel clears the highlight and stops tracking, but it does not dismiss the
                // menu.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    highlight(-1);
                    tracking = false;
                    return true;
                default:
                    // Returning false for other actions, such as extra pointers, leaves them
                    // unconsumed.
                    return false;
            }
        }
    }
}
