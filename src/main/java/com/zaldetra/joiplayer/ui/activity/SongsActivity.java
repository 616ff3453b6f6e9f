/*
 * Shows a list of tracks under a parallax header image, where tracks can be dragged to reorder or
 * removed with an undo snackbar. onCreate reads the title and sortable flag from the intent, picks
 * the theme, finds the views and sets the system UI flags, then runs initTitleBar and initList.
 * The header's first pre-draw starts the entry animation, and the inset callback later pads the
 * list and sizes the status bar spacer. The drop, remove and drag-scroll listeners all use the
 * adapter field, which is only assigned in initList, so they work only after onCreate has run it.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.adapter.TrackListAdapter;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.ui.widget.ParallaxScrimageView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class SongsActivity extends Activity implements View.OnClickListener {

    private String title;
    private List<Track> tracks;
    private boolean sortable = false;
    private DragSortListView songList;
    private ContainerLayout containerLayout;
    private ColorDrawable scrimDrawable;
    private ColorDrawable backgroundDrawable;
    private ParallaxScrimageView headerImage;
    private boolean nightMode = false;
    private TextView titleView;
    private ImageButton backButton;
    private View headerView;
    private View titleBar;
    /**
     * Last insets delivered by the container; null until the first dispatch, in which case the
     * remove snackbar uses a bottom margin of 0.
     */
    ContainerLayout.WindowInsets insets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is read before setContentView because setTheme only affects views inflated
        // after it.
        nightMode = AppSettings.isNightModeEnabled(this);

        if (nightMode) {
            setTheme(R.style.Transparent_Night);
        }

        tracks= new ArrayList<>();
        // This flag only controls whether the adapter shows drag handles; initList enables sorting
        // and removal on the controller either way.
        sortable = getIntent().getBooleanExtra("extra_sortable", false);
        title = getIntent().getStringExtra("extra_title");
        setContentView(R.layout.activity_songs);

        containerLayout = (ContainerLayout) findViewById(R.id.container_layout);
        songList = (DragSortListView) findViewById(R.id.dragsort_list);
        titleBar = findViewById(R.id.title_bar);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.tv_title);

        //init list head view
        headerView = LayoutInflater.from(this).inflate(R.layout.songs_list_header,songList, false);
        headerImage = (ParallaxScrimageView) findViewById(R.id.iv_header);

        boolean isTranslucent = getResources().getBoolean(R.bool.isTranslucentNavBar);
        // System UI layout flags exist only from Lollipop on; older versions keep the default
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // lay the content out behind the status bar, and behind the navigation bar when it is translucent
            int systemUiFlags = containerLayout.getSystemUiVisibility();
            if (isTranslucent) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
            systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            containerLayout.setSystemUiVisibility(systemUiFlags);
        }

        StatusBarUtils.applyImmersive(this, containerLayout, nightMode, AppSettings.isCustomBg(this));
        initTitleBar();
        initList();

        // By the first pre-draw the header has been measured, so playEntryAnimation can read its
        // height; the listener removes itself so the animation plays once, and returning true lets
        // that frame draw.
        headerImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                headerImage.getViewTreeObserver().removeOnPreDrawListener(this);
                playEntryAnimation();
                return true;
            }
        });

        // For each inset dispatch, the list gets the bottom inset as padding so its last rows
        // clear the navigation bar, and the status bar spacer takes the top inset; the header's
        // minimum height becomes the top inset plus the title bar height, e.g. 24 + 56 = 80 px.
        containerLayout.setOnApplyWindowInsetsListener(new ContainerLayout.WindowInsetsListener() {
            @Override
            public void onApplyWindowInsets(ContainerLayout.WindowInsets windowInsets) {
                songList.setPadding(0,0,0,windowInsets.bottom);
                ((ViewGroup.MarginLayoutParams)findViewById(R.id.view_status_bar).getLayoutParams()).height = windowInsets.top;
                headerImage.setMinimumHeight(windowInsets.top + getResources().getDimensionPixelSize(R.dimen.title_bar_height));
                insets = windowInsets;
            }
        });
    }

    private void initTitleBar() {
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(nightMode? R.color.list_textview_primary_night : R.color.list_textview_primary));
        // The title starts hidden.
        titleView.setVisibility(View.GONE);
        AppResourcesLoader loader = AppResourcesLoader.getInstance();
        backButton.setImageDrawable(loader.createDrawable(this, R.drawable.ic_action_back, nightMode? Color.WHITE : Color.BLACK, true));
        backButton.setOnClickListener(this);
    }

    /**
     * Moves the dragged track within the adapter's list. Removing it first shifts later indices
     * down by one, so inserting at to lands it at the drop slot, e.g. from 1 to 3 in [A,B,C,D]
     * gives [A,C,D,B].
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            Track track = adapter.getTrack(from);
            adapter.notifyDataSetChanged();
            adapter.getTracks().remove(track);
            adapter.getTracks().add(to, track);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState) {
            // Passes true only while the list is flinging, and false for touch scrolling and idle.
            headerImage.setImmediatePin(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The offset is updated only when the list can scroll and row 0, the header, is still
            // the first visible row; its top is 0 or negative, e.g. scrolled up 120 px gives
            // setOffset(-120).
            if (songList.getMaxScrollAmount() > 0) {
                if (firstVisibleItem == 0) {
                    if (songList.getChildAt(0) != null) {
                        int headerTop = songList.getChildAt(0).getTop();
                        headerImage.setOffset(headerTop);
                    }
                }
            }
        }
    };

    /**
     * Speeds above 0.8 become the item count times 1000 (50 tracks gives 50000); lower speeds are
     * scaled by 10, e.g. 0.5 gives 5.
     */
    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float maxSpeed, long elapsedTime) {
            float rst;
            if (maxSpeed > 0.8f) {
                rst = adapter.getCount() / 0.001f;
            } else {
                rst = 10.0f * maxSpeed;
            }
            return rst;
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {

        // Shared by every removal through this listener: it is set on the first undo tap so
        // further taps don't insert the track again, and cleared when the snackbar is dismissed.
        boolean undoPending;

        @Override
        public void remove(final int position) {
            // The track is kept before removal so the undo action can put it back at the same
            // position.
            final Track track = adapter.getTrack(position);
            adapter.removeTrack(position);
            adapter.notifyDataSetChanged();
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(),
                    "已从列表移除", 0);
            ((ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams()).bottomMargin = insets == null ? 0 : insets.bottom;
            snackbar.setAction("撤销", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (undoPending) return;
                    undoPending = true;
                    adapter.getTracks().add(position, track);
                    adapter.notifyDataSetChanged();
                }
            });
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    undoPending = false;
                }
            });
            snackbar.show();

        }
    };

    /**
     * Registers the header before setAdapter, which older ListView versions require, then connects
     * the listeners, the drag controller and the adapter.
     */
    private void initList() {

        // 添加header
        songList.addHeaderView(headerView);
        songList.setOnScrollListener(scrollListener);
        songList.setDropListener(dropListener);
        songList.setRemoveListener(removeListener);
        songList.setDragScrollProfile(dragScrollProfile);

        // The controller serves both as float view manager and as touch listener, so it gets raw
        // touches and starts drags from the view with id drag_handle; the float view is tinted
        // translucent white in night mode and translucent black otherwise.
        DragSortController floatViewManager = new DragSortController(songList);
        floatViewManager.setDragHandleId(R.id.drag_handle);
        floatViewManager.setSortEnabled(true);
        floatViewManager.setRemoveEnabled(true);
        floatViewManager.setDragInitMode(1);
        floatViewManager.setRemoveMode(1);
        floatViewManager.setBackgroundColor(nightMode ? 0x36ffffff : 0x36000000);
        songList.setFloatViewManager(floatViewManager);
        songList.setOnTouchListener(floatViewManager);

        // Assigned here and read by the listener fields above.
        adapter = new TrackListAdapter(this, nightMode);
        if (sortable) {
            adapter.setHandleVisible(true);
        }
        songList.setAdapter(adapter);
        if (tracks != null) {
            adapter.setTracks(tracks);
        }
    }



    /**
     * Fades the container background from transparent to opaque over 400 ms. It also starts the
     * list twice the header's height below its place and slides it to 0 over 300 ms after a 200 ms
     * delay, e.g. a 300 px header gives a start offset of 600 px.
     */
    private void playEntryAnimation() {
        backgroundDrawable = new ColorDrawable(getResources().getColor(nightMode? R.color.window_background_night : android.R.color.white));
        containerLayout.setBackgroundDrawable(backgroundDrawable);
        // 背景透明度动画
        ObjectAnimator animator = ObjectAnimator.ofInt(backgroundDrawable,"alpha", 0, 255);
        animator.setDuration(400);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.start();

        // 遮罩颜色透明度动画
        ObjectAnimator animator1 = ObjectAnimator.ofInt(scrimDrawable, "alpha", 0, 255);
        animator1.setDuration(400);
        animator1.start();

        songList.setTranslationY(headerImage.getHeight() * 2);
        songList.animate().translationY(0).setDuration(300).setStartDelay(200L).setInterpolator(new FastOutSlowInInterpolator()).start();

    }

    TrackListAdapter adapter;

    /**
     * The back button is the only view registered with this listener, so every click closes the
     * screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

}
