/*
 * Shared behaviour for media-library list screens: subclasses supply the content view, empty-view
 * stub, title and icon, and this class wires the title bar, window insets, theme tint, layout
 * switching and enter/exit animations around them. Setters such as setWindowInsets and
 * setDarkTheme may run before the view exists, so their values are kept in fields and applied
 * again in onActivityCreated. Choosing a layout item in onOptionsItemSelected goes through
 * setLayoutType, which resizes the grid, reattaches the adapter and saves the choice in the
 * background. The fragment is registered on the EventBus from onCreate to onDestroy and reloads or
 * redraws its content for certain message types.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.ui.adapter.BaseCoverAdapter;
import com.zaldetra.joiplayer.ui.drawable.TintedBitmapDrawable;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout.WindowInsets;
import com.zaldetra.joiplayer.util.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An abstract base class for common fragment functionality
 */
public abstract class BaseContentFragment extends BaseFragment {

    private ImageView backArrow;
    private TextView titleText;
    private ImageButton menuButton;
    private View titleViewBack;
    private View titleBar;
    private ImageView backButton;
    /**
     * Kept so that insets given before the view exists can be applied again in onActivityCreated.
     */
    private WindowInsets windowInsets;
    /**
     * Optional partner animation; when it is null, only this fragment's own views animate.
     */
    private ElementTransition transitionListener;
    /**
     * Created by showEmptyView from the empty-view stub the first time the empty state is shown;
     * null until then.
     */
    protected TextView emptyTextView;
    protected int primaryTextColorNight;
    protected int primaryTextColor;
    /**
     * Black only when neither dark theme nor high contrast is on, white otherwise; used for the
     * title text and the title icon.
     */
    protected int tintColor;

    public abstract int getTitleResId();

    public abstract int getIconResId();

    public abstract View getContentView();

    public abstract ViewStub getEmptyViewStub();

    public abstract int getEmptyTextResId();

    public void setTransitionListener(ElementTransition transitionListener) {
        this.transitionListener = transitionListener;
    }

    @Override
    public void setWindowInsets(WindowInsets windowInsets) {
        this.windowInsets = windowInsets;

        // titleBar is null until onActivityCreated, so an early call only stores the insets and
        // this method runs again from there.
        if (titleBar != null) {
            View statusBarScrim = titleBar.findViewById(R.id.view_status_bar);
            // The scrim view inside the title bar is set to exactly the top inset.
            statusBarScrim.getLayoutParams().height = windowInsets.top;
            statusBarScrim.requestLayout();
        }

        if (getContentView() != null) {
            // Example: with a bottom inset of 48 px and isTablet() true, the list gets 48 plus
            // bottom_bar_height of bottom padding; otherwise it gets only the 48. Top padding
            // stays 0 because the title bar's scrim takes the top inset.
            int bottomPadding = isTablet() ? getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) : 0;
            getContentView().setPadding(windowInsets.left, 0, windowInsets.right, windowInsets.bottom + bottomPadding);
        }
    }

    @Override
    public void setDarkTheme(boolean darkTheme) {
        // High contrast forces the white tint even when darkTheme is false.
        this.tintColor = (!darkTheme && !isHighContrast()) ? Color.BLACK : Color.WHITE;

        if (emptyTextView != null) {
            // Uses the new flag passed in, as tintColor above does.
            emptyTextView.setTextColor((darkTheme || isHighContrast()) ? primaryTextColorNight : primaryTextColor);
        }

        if (backButton != null) {
            // The tint is passed when the drawable is built, so a new drawable is needed for the
            // new colour.
            backButton.setImageDrawable(new TintedBitmapDrawable(getResources(), getIconResId(), tintColor));
        }

        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        // The flag is stored last, so an override that compares isDarkTheme() with the argument
        // before calling super still sees the previous value.
        super.setDarkTheme(darkTheme);
    }

    @Override
    public void updateFastScroll(boolean immediate) {
        View contentView = getContentView();

        // Only a fast-scroll recycler view is affected; any other content view ignores the call.
        if (contentView instanceof FastScrollRecyclerView) {
            FastScrollRecyclerView recyclerView = (FastScrollRecyclerView) contentView;
            // immediate stops any fling and turns the fast-scroll thumb off; false turns it back
            // on without touching the scroll position.
            if (immediate) {
                recyclerView.stopScroll();
            }
            recyclerView.setFastScrollEnabled(!immediate);
        }
    }

    public void setLayoutType(int type) {
        if (getContentView() instanceof FastScrollRecyclerView) {
            Log.d("basefragment","setLayoutType"+type);
            final FastScrollRecyclerView recyclerView = (FastScrollRecyclerView) getContentView();
            // Layout switching needs an adapter that knows view modes; with any other adapter the
            // layout is left as it is.
            if (!(recyclerView.getAdapter() instanceof BaseCoverAdapter))
                return;
            BaseCoverAdapter baseCoverAdapter=((BaseCoverAdapter) recyclerView.getAdapter());
            // Choosing the mode already in use does nothing and saves nothing.
            if (baseCoverAdapter.getViewMode() != type) {

                int spanCount;
                // Modes 3 and 2 take their column counts from the large_grid_columns and
                // grid_columns resources. Any other value, such as 0 or 1 from the list items,
                // gives one column; for example, switching from mode 2 to mode 1 drops the span
                // count to 1.
                switch (type) {
                    case 3:
                        spanCount = getResources().getInteger(R.integer.large_grid_columns);
                        break;
                    case 2:
                        spanCount = getResources().getInteger(R.integer.grid_columns);
                        break;
                    default:
                        spanCount = 1;
                        break;
                }

                // Subclasses must install a GridLayoutManager, as FolderFragment does with a
                // single span. When the manager is null, the mode is neither applied nor saved.
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                Log.d("basefragment","setLayoutType 01 "+type);
                if (gridLayoutManager != null){
                    Log.d("basefragment","setLayoutType 02 "+type);
                    gridLayoutManager.setSpanCount(spanCount);
                    baseCoverAdapter.setViewMode(type);
                    baseCoverAdapter.notifyDataSetChanged();

                    // Reattach so the new span count and view mode take effect
                    recyclerView.setAdapter(null);
                    recyclerView.setLayoutManager(null);
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setAdapter(baseCoverAdapter);
                    // The mode is saved only after it has been applied, so the stored setting
                    // matches what the list shows.
                    saveViewType(type);
                }

            }
        }
    }

    private void saveViewType(final int type){
        // AsyncTask.execute runs the write on the shared background executor, which keeps the
        // settings write off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time the task runs; without an activity
                // there is no context to write the setting with.
                if (getActivity() == null)
                    return;
                // The setting to write is chosen by the concrete subclass, so each screen keeps
                // its own layout. A subclass not listed here is only logged, and its choice is not
                // kept.
                if (BaseContentFragment.this instanceof SongsFragment) {
                    AppSettings.setAllSongsLayout(getActivity(), type);
                } else if (BaseContentFragment.this instanceof AlbumsFragment) {
                    AppSettings.setAlbumsLayout(getActivity(), type);
                } else if (BaseContentFragment.this instanceof ArtistsFragment) {
                    AppSettings.setArtistsLayout(getActivity(), type);
                } else if (BaseContentFragment.this instanceof FolderFragment) {
                    AppSettings.setFoldersLayout(getActivity(), type);
                } else if (BaseContentFragment.this instanceof HierarchicalFoldersFragment) {
                    AppSettings.setHierarchicalFoldersLayout(getActivity(), type);
                } else if (BaseContentFragment.this instanceof MostPlayedFragment) {
                    AppSettings.setMostPlayedLayout(getActivity(), type);
                } else if (BaseContentFragment.this instanceof RecentlyAddedFragment) {
                    AppSettings.setRecentlyAddedLayout(getActivity(), type);
                }else {
                    Log.d("saveViewType","??????");
                }
            }
        });
    }

    @Override
    public boolean isLayoutMenuItem(int itemId) {
        // The category item counts as a layout item, together with the four concrete layout
        // choices.
        switch (itemId) {
            case R.id.menu_item_layout_category:
            case R.id.overflow_item_list:
            case R.id.overflow_item_small_list:
            case R.id.overflow_item_grid:
            case R.id.overflow_item_large_grid:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a view, none of the title-bar lookups below can succeed, so setup is skipped.
        if (getView() == null)
            return;

        titleBar = getView().findViewById(R.id.title_bar);
        titleViewBack = getView().findViewById(R.id.title_view_back);
        backArrow = (ImageView) getView().findViewById(R.id.iv_arrow_back);
        backButton = (ImageView) getView().findViewById(R.id.btn_back);
        titleText = (TextView) getView().findViewById(R.id.tv_choose_menu_title);
        menuButton = (ImageButton) getView().findViewById(R.id.btn_menu_two);

        // Applies insets that arrived before the view existed, now that titleBar and the content
        // view can be found.
        if (windowInsets != null)
            setWindowInsets(windowInsets);
        AppResourcesLoader appResourcesLoader = AppResourcesLoader.getInstance();
        backButton.setImageDrawable(appResourcesLoader.createDrawable(getActivity(), getIconResId(), tintColor, false));

        titleViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener on the first tap means a second quick tap cannot trigger
                // another back press.
                titleViewBack.setOnClickListener(null);
                getActivity().onBackPressed();
            }

        });

        menuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches go to the popup helper that BaseFragment creates in onCreate; that
                // helper exists from onCreate until onDestroy.
                return getPopupMenuHelper().getTouchListener().onTouch(view, motionEvent);
            }
        });
        menuButton.setImageResource((isDarkTheme()||isHighContrast()) ? R.drawable.ic_more_white : R.drawable.ic_more_black);
        // Kept hidden until the end action of animateEnter fades it in.
        menuButton.setVisibility(View.GONE);

        titleText.setText(getTitleResId());
        titleText.setTextColor(tintColor);
        backArrow.setImageResource((isDarkTheme()||isHighContrast()) ? R.drawable.ic_holo_back_white : R.drawable.ic_holo_back_black);
        // Hands the icon and the title to the transition so it can animate them together with this
        // fragment.
        if (transitionListener != null) {
            transitionListener.setSecondaryImage(backButton);
            transitionListener.setSecondaryText(titleText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primaryTextColorNight = getResources().getColor(R.color.list_textview_primary_night);
        primaryTextColor = getResources().getColor(R.color.list_textview_primary);
        // super.onCreate has already read the theme flags from settings, so this tint reflects the
        // stored theme.
        tintColor = (isDarkTheme()||isHighContrast())? Color.WHITE:Color.BLACK;
        // Registration lasts until onDestroy; the register and unregister calls must stay paired,
        // or the bus would keep a reference to a destroyed fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery keeps the adapter and view updates below on the UI thread, whichever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventCommon(MessageEvent messageEvent) {
        Log.d("BaseContentFragment", "msg:" + messageEvent.getType());
        // Types 52, 63 and 64 reload the whole list through the subclass's loadFolders.
        if (messageEvent.getType() == 52
                || messageEvent.getType() == 63
                || messageEvent.getType() == 64) {
            loadFolders();
        } else if (messageEvent.getType() == 6
                && getContentView() != null){
            View contentView=getContentView();
            if (contentView instanceof RecyclerView){
                RecyclerView recyclerView = (RecyclerView) contentView;
                recyclerView.getAdapter().notifyDataSetChanged();
            }else if (contentView instanceof ListView){
                ListView listView = (ListView) contentView;
                BaseAdapter baseAdapter = (BaseAdapter) listView.getAdapter();
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps the four layout items to modes: list 1, small list 0, grid 2, large grid 3. The
        // return value always comes from the superclass.
        switch (item.getItemId()) {
            case R.id.overflow_item_list:
                setLayoutType(1);
                break;
            case R.id.overflow_item_small_list:
                setLayoutType(0);
                break;
            case R.id.overflow_item_grid:
                setLayoutType(2);
                break;
            case R.id.overflow_item_large_grid:
                setLayoutType(3);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void animateEnter() {
        final View contentView = getContentView();
        // With no content view there is nothing to animate, and the back arrow and menu button
        // keep their current state.
        if (contentView == null)
            return;
        backArrow.setVisibility(View.INVISIBLE);
        backArrow.setAlpha(0.0f);
        // The pivot sits at the right edge, halfway down, so the content grows out from its right
        // side as it scales from 0.5 to 1.
        contentView.setPivotX(contentView.getWidth());
        contentView.setPivotY(contentView.getHeight() / 2f);
        contentView.setAlpha(0.0f);
        contentView.setScaleX(0.5f);
        contentView.setScaleY(0.5f);
        if (transitionListener != null) {
            // Runs the partner transition with the same 400 ms duration so that both finish
            // together.
            transitionListener.animateEnter(400L);
        }
        // A hardware layer is used only while alpha and scale animate; the end action drops it.
        contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        contentView.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(400)
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        contentView.setLayerType(View.LAYER_TYPE_NONE, null);
                        backArrow.setVisibility(View.VISIBLE);
                        backArrow.animate().
                                alpha(1.0f)
                                .setDuration(250)
                                .start();
                        // A subclass that returns false from shouldShowMenuButton keeps the menu
                        // button hidden after the entry.
                        if (shouldShowMenuButton()) {
                            menuButton.setAlpha(0.0f);
                            menuButton.setVisibility(View.VISIBLE);
                            menuButton.animate().
                                    alpha(1.0f)
                                    .setDuration(250)
                                    .start();
                        }
                    }
                })
                .start();

    }

    /**
     * Overridable hook; the base class always shows the menu button at the end of animateEnter.
     */
    public boolean shouldShowMenuButton() {
        return true;
    }

    protected void animateExit() {
        final View contentView = getContentView();
        if (contentView == null)
            return;

        // The back arrow and menu button are hidden at once rather than faded, before the content
        // starts to shrink.
        backArrow.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.GONE);

        titleViewBack.setBackground(null);

        contentView.setPivotX(contentView.getWidth());
        contentView.setPivotY(contentView.getHeight() / 2f);

        if (transitionListener != null) {
            // The 500 ms matches the duration of both animations below.
            transitionListener.animateExit(500L);
        }

        ViewPropertyAnimator animator;
        // When the empty text is showing, it shrinks away instead of the content view. Once a
        // subclass has cleared its stub, this check fails and the content view is animated
        // instead.
        if (emptyTextView != null && emptyTextView.getVisibility() == View.VISIBLE && getEmptyViewStub() != null) {
            Log.d("fragment", "animating viewstub");
            animator = emptyTextView.animate()
                    .alpha(0.0f)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .setDuration(500)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Both branches pop the back stack only when the animation ends, so
                            // the fragment stays visible until it has shrunk. A failed pop is
                            // logged and ignored.
                            if (getActivity() != null && getActivity().getFragmentManager() != null) {
                                try {
                                    getActivity().getFragmentManager().popBackStack();
                                }catch (Exception e){
                                    Log.e("ERROR",e.toString());
                                }
                            }
                        }
                    });
        } else {
            contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            animator = contentView
                    .animate()
                    .alpha(0.0f)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .setDuration(500)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setLayerType(View.LAYER_TYPE_NONE, null);
                            if (getActivity() != null && getActivity().getFragmentManager() != null) {
                                try {
                                    getActivity().getFragmentManager().popBackStack();
                                }catch (Exception e){
                                    Log.e("ERROR",e.toString());
                                }
                            }
                        }
                    });
        }
        animator.start();
    }

    @Override
    public void showEmptyView() {
            // A subclass returns null here once it has content, which turns this method into a
            // no-op.
            if (getEmptyViewStub() == null)
                return;

            // A ViewStub can be inflated only once, so the inflated text view is cached and reused
            // on later calls.
            if (emptyTextView == null) {
                ViewStub stub = getEmptyViewStub();
                View inflatedView = stub.inflate();
                emptyTextView = (TextView) inflatedView.findViewById(R.id.tv_no_content);
            }
            emptyTextView.setText(getEmptyTextResId());
            emptyTextView.setTextColor((isDarkTheme() || isHighContrast()) ? primaryTextColorNight : primaryTextColor);

            // Starts transparent at half size and grows to full size over 400 ms, like the content
            // in animateEnter.
            emptyTextView.setAlpha(0);
            emptyTextView.setScaleX(0.5f);
            emptyTextView.setScaleY(0.5f);
            emptyTextView.animate()
                    .alpha(1)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(400)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .start();
    }

    /**
     * Subclasses use this to pivot and offset their transitions around the title bar.
     */
    public View getTitleBar() {
        return titleBar;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public TextView getTitleTextView() {
        return titleText;
    }

    public TextView getEmptyTextView() {

        return emptyTextView;
    }

    public WindowInsets getWindowInsets() {
        return windowInsets;
    }

    public ElementTransition getTransitionListener() {
        return transitionListener;
    }
}
