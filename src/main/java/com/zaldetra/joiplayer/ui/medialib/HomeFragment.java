/*
 * Home screen of the media library: a list of nine menu entries under a search bar header, an
 * over-scroll header that fades in and shows a played-minutes tip, and a long-press gesture that
 * zooms the activity's window background. onCreate fetches the tint manager and the
 * custom-background flag, then onCreateView inflates the views, adds the search bar, applies
 * stored insets, wires the list listeners, builds the zoom animator and finally the adapter. A
 * long press calls startGestureScale, finger moves feed applyBackgroundScale, and lifting the
 * finger calls stopGestureScale to animate back to scale 1. Scan progress follows LibraryScanner
 * and EventBus events, and hideLibrary/showLibrary animate the whole content away and back.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.adapter.MenuAdapter;
import com.zaldetra.joiplayer.ui.widget.BgSurfaceView;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.ui.widget.FlexibleListView;
import com.zaldetra.joiplayer.ui.widget.GLBackgroundView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements View.OnClickListener{

    private View rootView;
    private FlexibleListView listView;
    private View headerView;

    private CardView searchBar;
    private ImageView searchIcon;
    private TextView searchSummary;
    private ProgressBar scanProgress;

    private TextView tipsView;

    private MenuAdapter adapter;
    private ThemeTintManager coverProvider;
    /**
     * interactive is false from the start of hideContent until the end of the showContent
     * animation and gates both item and search-bar clicks; searchExpanded is set by a search-bar
     * click and cleared when showContent finishes.
     */
    private boolean interactive = true, searchExpanded;
    /**
     * True between a long press and the next ACTION_UP or ACTION_CANCEL; while it holds, the touch
     * listener drives the background scale instead of tracking the touch point.
     */
    private boolean gestureScaling;

    private ContainerLayout.WindowInsets insets;
    /**
     * Maps cachedBounds onto the wallpaper's intrinsic rectangle; set at gesture start and
     * inverted in applyBackgroundScale to get from intrinsic coordinates back to on-screen bounds.
     */
    private Matrix backgroundMatrix = new Matrix();
    /**
     * Wallpaper bounds captured at gesture start; the release animation in stopGestureScale
     * interpolates the current bounds back to these.
     */
    private Rect cachedBounds;
    /**
     * Updated on every non-final touch event while not scaling and frozen once scaling starts, so
     * the zoom pivots on the last touch point seen before the long press fired.
     */
    private float touchDownX, touchDownY;
    /**
     * 0 until the first touch event after a gesture starts, then 2 if the finger is below the
     * press point and 1 otherwise.
     */
    private int gestureDirection;
    private int headerHeight;
    private boolean headerPinned, tipsHiding;
    private ValueAnimator scaleAnimator;
    /**
     * Last value produced by scaleAnimator (1 to 1.1); finger-driven scaling adds currentScale-1
     * so a drag continues from the zoom the long press already reached.
     */
    private float currentScale = 1f;
    /**
     * Root view height taken at gesture start; converts touch Y into bitmap and drawable
     * coordinates and sets the drag distance that yields full extra zoom.
     */
    private int viewHeight;

    /**
     * The callback consumes every message without acting on it; showTips queues message 0 two
     * seconds out and hideTips clears the queue.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

    private boolean nightMode;

    /**
     * Always returns false, so the list still gets every event for scrolling, clicks and
     * long-press detection; this listener only watches the touch stream.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Lifting or cancelling the touch ends a running gesture, which animates the
            // background back to its resting size.
            if (event.getAction()==MotionEvent.ACTION_CANCEL||event.getAction()==MotionEvent.ACTION_UP){
                if (gestureScaling){
                    stopGestureScale();
                }
            }else {
                if (!gestureScaling){
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }else if (gestureScaling){
                    float x = event.getX();
                    float y = event.getY();

                    if (gestureDirection==0){
                        if (y-touchDownY>0){
                            gestureDirection = 2;
                        }else {
                            gestureDirection = 1;
                        }

                    }
                    if (gestureDirection==0) return false;

                    // Extra zoom grows with vertical distance from the press point, reaching +0.5
                    // at half the view height; e.g. viewHeight 1000 and a 250px drag give 1 +
                    // 250/500*0.5 = 1.25.
                    float addedScale = 1+Math.abs(y-touchDownY)/(viewHeight/2)*0.5f;

                    // Cancelling the long-press zoom-in stops its update listener from overwriting
                    // the finger-driven scale on the next frame.
                    if (scaleAnimator!=null&&scaleAnimator.isRunning())
                        scaleAnimator.cancel();

                    // With the zoom-in finished at 1.1, the 1.25 above becomes 1.35.
                    applyBackgroundScale(addedScale+(currentScale-1f),touchDownY);

                    Log.d(HomeFragment.class.getSimpleName(),"gsm: x "+touchDownX+" y "+touchDownY);
                }
            }
            return false;
        }
    };

    /**
     * Returns null when the host is not a PlayerActivity, and callers then skip the GL background.
     */
    private GLBackgroundView getGLBackground() {
        if (getActivity() instanceof PlayerActivity)
            return ((PlayerActivity) getActivity()).getBackgroundView();
        return null;
    }

    private Drawable getWallpaperDrawable() {
        if (getActivity() instanceof PlayerActivity)
            return ((PlayerActivity) getActivity()).getWindowDrawable();
        return null;
    }

    /**
     * Theme and insets are only stored here, as no views exist yet; setWindowInsets applies them
     * later from onCreateView.
     */
    public static HomeFragment newInstance(boolean darkTheme, ContainerLayout.WindowInsets insets){
        HomeFragment fragment = new HomeFragment();
        fragment.setDarkTheme(darkTheme);
        fragment.setWindowInsets(insets);

        Log.d("alpha","newInstance");

        return fragment;
    }

    /**
     * Scales whichever background the activity exposes: the surface view if present, otherwise
     * both the GL background view and the wallpaper drawable's bounds. gestureY is in root-view
     * pixels.
     */
    private void applyBackgroundScale(float scale,float gestureY) {
        Log.d(HomeFragment.class.getSimpleName(),"gsm: scale "+scale);

        BgSurfaceView surfaceView = getBackgroundSurface();
        if (surfaceView != null)
            surfaceView.setWindowBgScale(scale, -1, gestureY);
        else {

            GLBackgroundView backgroundView = getGLBackground();
            if (backgroundView!=null){

                Bitmap bitmap = coverProvider.getBitmap();
                float bmpHeight = bitmap.getHeight();

                // The ratio pivotY/bmpHeight reduces to 0.5 - gestureY/viewHeight, running from
                // 0.5 at the top to -0.5 at the bottom; a touch at 250 of 1000 gives 0.25.
                float pivotY = bmpHeight/2 - bmpHeight/viewHeight * gestureY;

                backgroundView.setWindowBackgroundScale(scale,pivotY/bmpHeight);
            }

            Drawable drawable = getWallpaperDrawable();
            // cachedBounds is set only by startGestureScale, so the drawable path stays idle until
            // a gesture has begun.
            if (drawable != null && cachedBounds!=null) {
                RectF src = new RectF(0,0,drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                Matrix resizeMatrix = new Matrix();
                // The inverse maps the intrinsic rectangle back onto the on-screen bounds cached
                // at gesture start; if those bounds equal the intrinsic rectangle, it is the
                // identity.
                backgroundMatrix.invert(resizeMatrix);

                // Converts the touch Y from view pixels to drawable pixels; viewHeight 1000,
                // intrinsic height 2000 and gestureY 300 give 600.
                float y = gestureY * ((float) drawable.getIntrinsicHeight() / viewHeight);

                // Scales around the horizontal centre and the converted touch row; with identity
                // mapping, a 1000x2000 drawable at scale 1.2 around (500,1000) becomes
                // (-100,-200,1100,2200).
                resizeMatrix.postScale(scale, scale,
                        drawable.getIntrinsicWidth() /2,
                        y);
                resizeMatrix.mapRect(src);

                drawable.setBounds(
                        Math.round(src.left),
                        Math.round(src.top),
                        Math.round(src.right),
                        Math.round(src.bottom)
                );
            }
        }
    }

    /**
     * Builds the search bar as a non-selectable list header, so it scrolls with the list and item
     * click positions have to skip it; the card is translucent (alpha 24) in dark or
     * custom-background mode and opaque white otherwise.
     */
    private void addSearchBar(){
        int alpha = 255;
        if (isDarkTheme()||nightMode) alpha = 24;
        Log.d("alpha","alpha:"+alpha);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.search_bar, listView, false);

        searchBar = (CardView) header.findViewById(R.id.search_bar);
        searchIcon =  (ImageView) header.findViewById(R.id.iv_searchbar_icon);
        searchSummary =  (TextView) header.findViewById(R.id.tv_searchbar_summary);
        scanProgress = (ProgressBar) header.findViewById(R.id.pb_scanning);

        searchBar.setCardBackgroundColor(Color.argb(alpha,0xff,0xff,0xff));
        // A light theme over a custom background drops the card shadow, since the card is
        // translucent there.
        if (!isDarkTheme()&&nightMode) searchBar.setCardElevation(0);


        AppResourcesLoader resourcesLoader = AppResourcesLoader.getInstance();
        int color = isDarkTheme()||nightMode ? Color.WHITE : Color.BLACK;
        searchIcon.setImageDrawable(resourcesLoader.createDrawable(getActivity(), R.drawable.ic_search, color, true));
        int summaryColor = getActivity().getResources().getColor(isDarkTheme() ?
                R.color.title_text_secondary_night : nightMode ? R.color.text_color_summary_night : R.color.title_text_secondary);

        searchSummary.setTextColor(summaryColor);

        searchBar.setOnClickListener(this);

        listView.addHeaderView(header, null, false);
    }

    /**
     * The played-minutes total is read on a background thread and the view is updated on the UI
     * thread with a 250ms fade-in.
     */
    private void showTips() {
        Log.d("flexible","show tips");
        // Taken here, as the worker may run after the fragment has left its activity.
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final int playedMinutes = LibraryManager.getInstance(activity).getTotalDuration();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs even if the view has since been destroyed; tipsView is the
                        // field set by the last onCreateView.
                        tipsView.setText(String.format(activity.getResources().getString(R.string._has_played_minutes),
                                playedMinutes));
                        tipsView.setVisibility(View.VISIBLE);
                        tipsView.setAlpha(0f);
                        tipsView.animate().alpha(1f).setDuration(250).withEndAction(null).start();
                        handler.sendEmptyMessageDelayed(0,2000);
                    }
                });
            }
        });


    }
    /**
     * tipsHiding stops the over-scroll listener from restarting this fade on every frame while it
     * runs; the fade-in is cancelled first so the two animations don't fight over alpha.
     */
    private void hideTips() {
        Log.d("flexible","hide tips");
        tipsHiding = true;
        tipsView.animate().cancel();
        tipsView.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                tipsView.setVisibility(View.GONE);

                tipsHiding = false;
            }
        }).start();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The gesture runs only in a light, high-contrast theme with a tinted cover bitmap available;
     * otherwise the long press does nothing.
     */
    private void startGestureScale() {
        if (isDarkTheme())return;
        if (!isHighContrast())return;
        if (!coverProvider.isTinted())return;
        if (coverProvider.getBitmap()==null) return;
        // The wallpaper drawable itself, whose bounds the gesture moves.
        Drawable drawable = getWallpaperDrawable();
        // Without a wallpaper drawable, a bitmap drawable of the cover only supplies bounds and
        // size so the setup below still runs; applyBackgroundScale looks up the wallpaper again
        // and skips it when absent.
        if (drawable == null) drawable = new BitmapDrawable(getResources(),coverProvider.getBitmap());
        Log.d(HomeFragment.class.getSimpleName(), "start gesture scale mode, x:" + touchDownX + " y:" + touchDownY);
        gestureScaling = true;
        // Must be set before any scaling, since applyBackgroundScale and the touch listener divide
        // by it.
        viewHeight = rootView.getHeight();


        cachedBounds = new Rect(drawable.getBounds());

        // Maps the cached bounds onto the drawable's intrinsic size
        RectF source = new RectF(cachedBounds.left, cachedBounds.top, cachedBounds.right, cachedBounds.bottom);
        RectF dest = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // CENTER keeps the aspect ratio, so when bounds and intrinsic size differ in shape the
        // mapping letterboxes instead of stretching.
        this.backgroundMatrix.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);

        this.gestureDirection = 0;

        // scaleAnimator is built in onCreateView, so this needs the view to exist; it zooms from 1
        // to 1.1 over 300ms around touchDownY.
        scaleAnimator.start();
    }

    /**
     * Each available background target gets its own 500ms decelerating animation back to its
     * resting state, so the surface view, GL view and wallpaper can all return together.
     */
    private void stopGestureScale() {
        Log.d(HomeFragment.class.getSimpleName(),"stop gesture scale mode");
        gestureScaling = false;
        final BgSurfaceView surfaceView = getBackgroundSurface();
        if (surfaceView != null) {
            ValueAnimator animator = ValueAnimator.ofFloat(surfaceView.getWindowBgScale(), 1);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    surfaceView.setWindowBgScale(value);
                }
            });
            animator.start();
        }

        final GLBackgroundView backgroundView = getGLBackground();
        if (backgroundView!=null){

            Bitmap bitmap = coverProvider.getBitmap();
            final float bmpHeight = bitmap.getHeight();

            // Uses the frozen touchDownY so the release pivots on the same row as the zoom; the
            // bias formula matches applyBackgroundScale.
            float pivotY = bmpHeight/2 - bmpHeight/viewHeight * touchDownY;

            final float bias = pivotY/bmpHeight;
            ValueAnimator animator = ValueAnimator.ofFloat(backgroundView.getWindowBackgroundScale(), 1);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    backgroundView.setWindowBackgroundScale(value,bias);
                }
            });
            animator.start();
        }

        final Drawable drawable = getWallpaperDrawable();
        if (drawable != null  && cachedBounds!=null) {
            final Rect bds = drawable.getBounds();
            // The deltas record how far each edge moved from the cached bounds; the animator runs
            // 1 to 0, so each frame sits at cached + delta*value, e.g. top delta -200 gives -100
            // halfway and the cached top at the end.
            final int deltaX = bds.left - cachedBounds.left;
            final int deltaY = bds.top - cachedBounds.top;
            final int deltaR = bds.right - cachedBounds.right;
            final int deltaB = bds.bottom - cachedBounds.bottom;

            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();

                    // The wallpaper is looked up again on every frame rather than kept in the
                    // captured drawable.
                    Drawable windowDrawable = getWallpaperDrawable();

                    int l = cachedBounds.left + (int)(deltaX * value);
                    int t = cachedBounds.top + (int)(deltaY * value);
                    int r = cachedBounds.right + (int)(deltaR * value);
                    int b = cachedBounds.bottom + (int)(deltaB * value);

                    windowDrawable.setBounds(l,t,r,b);
                    windowDrawable.invalidateSelf();
                }
            });
            animator.start();
        }
    }

    /**
     * Returns null when the host is not a PlayerActivity; applyBackgroundScale then falls back to
     * the GL view and the wallpaper.
     */
    private BgSurfaceView getBackgroundSurface() {
        if (getActivity() instanceof PlayerActivity)
            return ((PlayerActivity) getActivity()).getSurfaceView();
        return null;
    }

    /**
     * Blocks clicks at once, then slides the search bar up and left and zooms the list to double
     * size while fading it left over 700ms; the root becomes GONE only when the list animation
     * ends.
     */
    private void hideContent(){

        interactive = false;
        int height = searchBar.getBottom();
        // When the search screen is open, the search bar is left alone, since that transition
        // already owns it.
        if (!searchExpanded)
            searchBar.animate().alpha(0f)
                .translationX(-listView.getWidth()).translationY(-height)
                .setDuration(700)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();

        // The hardware layer is kept only while animating and dropped at the end; scrolling and
        // over-scroll stay off until showContent re-enables them.
        listView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        listView.setScrollable(false);
        listView.setFlexibleEnabled(false);
        listView.animate().alpha(0f).scaleX(2f).scaleY(2f).translationX(-listView.getWidth())
                .setDuration(700)
                .setInterpolator(new FastOutSlowInInterpolator()).withEndAction(new Runnable() {

            @Override
            public void run() {
                listView.setLayerType(View.LAYER_TYPE_NONE, null);
                rootView.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Reverses hideContent over 500ms; interactive, scrolling and over-scroll come back only at
     * the end, so taps during the animation are ignored.
     */
    private void showContent(){

        rootView.setVisibility(View.VISIBLE);

        if (!searchExpanded)
            searchBar.animate().alpha(1f)
                .translationX(0).translationY(0)
                .setDuration(500)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();

        listView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        listView.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0)
                .setDuration(500)
                .setInterpolator(new FastOutSlowInInterpolator()).withEndAction(new Runnable() {

            @Override
            public void run() {
                listView.setLayerType(View.LAYER_TYPE_NONE, null);
                listView.setScrollable(true);
                listView.setFlexibleEnabled(true);
                interactive = true;
                // Clearing the flag here means the next hide animates the search bar again.
                if (searchExpanded) searchExpanded = false;
            }
        }).start();

    }

    public void hideLibrary(){
        hideContent();
    }

    public void showLibrary(){
        showContent();
    }

    @Override
    public void showEmptyView() {

    }

    /**
     * A null argument keeps the previously stored insets. If the view exists, the search bar's top
     * margin becomes 16dp plus the top inset (e.g. 48px at density 3 plus 24 gives 72), and the
     * list's bottom padding clears both the inset and the bottom bar.
     */
    @Override
    public void setWindowInsets(ContainerLayout.WindowInsets windowInsets) {
        Log.d("alpha","setInsets "+windowInsets+" "+(windowInsets==null?-1:windowInsets.top));
        if (windowInsets!=null)insets = windowInsets;
        if (listView != null) {
            Log.d("alpha","setListView Insets "+(windowInsets==null?-1:windowInsets.top));

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
            lp.topMargin = DisplayUtils.dpToPx(getActivity(),16) + insets.top;
            searchBar.requestLayout();

            listView.setPadding(insets.left, 0, insets.right, insets.bottom
                    + getActivity().getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));

            listView.requestLayout();
        }
    }

    /**
     * Before the view exists only the base state changes; afterwards the card alpha is 0x09 for
     * dark, 0x24 for a custom background and opaque otherwise, and the icon turns white in dark or
     * high-contrast mode.
     */
    @Override
    public void setDarkTheme(boolean darkTheme) {
        super.setDarkTheme(darkTheme);
        if (adapter != null)
            adapter.setNightMode(darkTheme||nightMode);
        if (searchBar!=null){
            searchBar.setCardBackgroundColor(darkTheme ? 0x09FFFFFF :
                                    nightMode ? 0x24FFFFFF : Color.WHITE);

            AppResourcesLoader resourcesLoader = AppResourcesLoader.getInstance();
            int color = isDarkTheme()||isHighContrast() ? Color.WHITE : Color.BLACK;
            searchIcon.setImageDrawable(resourcesLoader.createDrawable(getActivity(), R.drawable.ic_search, color, true));
            int summaryColor = getActivity().getResources().getColor(isDarkTheme() ?
                    R.color.title_text_secondary_night : nightMode ? R.color.text_color_summary_night : R.color.title_text_secondary);

            searchSummary.setTextColor(summaryColor);
        }
    }

    @Override
    public void loadFolders() {

    }

    @Override
    public void updateFastScroll(boolean animate) {

    }

    @Override
    public boolean hasSongsPanel() {
        return false;
    }

    @Override
    public void refreshSongs() {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void hideSongsPanel() {

    }

    /**
     * High contrast drops the card shadow; before the search bar exists, only the base state is
     * updated.
     */
    @Override
    public void setHighContrast(boolean highContrast) {
        super.setHighContrast(highContrast);
        if (searchBar==null)return;
        searchBar.setCardElevation(highContrast ? 0 : 1);

    }

    @Override
    public void animateOut() {

    }

    /**
     * The nine menu entries and the adapter are built once per fragment; a recreated view reuses
     * the same adapter, so icon tints keep the theme that was active when it was first built.
     */
    private void setupMediaLibrary() {
        if (adapter == null) {
            if (DisplayUtils.isLollipop()){
                // The progress tint API needs Lollipop, so older devices keep the default colour.
                int colorStateList = isDarkTheme()||nightMode ? R.color.progressbar_white : R.color.progressbar_black;
                scanProgress.setIndeterminateTintList(getActivity().getResources().getColorStateList(colorStateList));
            }
            AppResourcesLoader resourcesLoader = AppResourcesLoader.getInstance();

            int tint = isDarkTheme()||isHighContrast() ? Color.WHITE : Color.BLACK;
            boolean tintIcons = resourcesLoader.getSkinBoolean(getActivity(),R.bool.tint_media_library_icons);
            List<MenuAdapter.MenuItem2> items = new ArrayList<>();
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_songs, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_songs, tint, tintIcons),
                    getResources().getString(R.string.songs)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_albums, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_albums, tint, tintIcons),
                    getResources().getString(R.string.albums)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_artists, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_artists, tint, tintIcons),
                    getResources().getString(R.string.artists)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_folders, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_folders, tint, tintIcons),
                    getResources().getString(R.string.folders)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_hierarchical_folders, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_h_folders, tint, tintIcons),
                    getResources().getString(R.string.hierarchical_folders)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_playlists, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_playlists, tint, tintIcons),
                    getResources().getString(R.string.playlists)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_mostplayed, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_most_played, tint, tintIcons),
                    getResources().getString(R.string.most_played)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_recentlyadded, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_medialib_recently_added, tint, tintIcons),
                    getResources().getString(R.string.recently_added)));
            items.add(new MenuAdapter.MenuItem2(R.id.menu_item_settings, resourcesLoader.createDrawable(getActivity(), R.drawable.ic_settings, tint, tintIcons),
                    getResources().getString(R.string.settings)));

            adapter = new MenuAdapter(R.layout.item_media_library, getActivity(), items, isDarkTheme()||nightMode);
        listView.setAdapter(adapter);
        } else {
            listView.setAdapter(adapter);

        }
        // A scan already running before the view existed would otherwise show no progress until
        // its next event.
        if(LibraryScanner.getInstance().isScanning()) {
            showProgress();
        }
    }


    public void showProgress(){
        if (scanProgress==null)return;
        scanProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress(){
        if (scanProgress==null)return;
        scanProgress.setVisibility(View.GONE);
    }

    /**
     * Checks again on resume; this only shows the bar, and hiding is left to the finish event.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(LibraryScanner.getInstance().isScanning()) {
            showProgress();
        }
    }

    @Override
    public boolean isLayoutMenuItem(int id) {
        return false;
    }

    @Override
    public boolean onPopupItemSelected(int itemId) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context lets the shared tint manager outlive this fragment's activity.
        coverProvider = ThemeTintManager.getInstance(getActivity().getApplicationContext());
        nightMode = AppSettings.isCustomBg(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: setWindowInsets uses searchBar, so addSearchBar runs first, and
        // the over-scroll listener uses tipsView, so it is looked up before that.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Registered with each view and unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        listView = (FlexibleListView) rootView.findViewById(R.id.list_media_library);
        headerView = rootView.findViewById(R.id.header);
        tipsView = (TextView) rootView.findViewById(R.id.tv_hold_header_tips);
        addSearchBar();

        headerHeight = getResources().getDimensionPixelOffset(R.dimen.home_header_height);

        if (insets!=null)
            setWindowInsets(insets);

        // Over-scroll is capped at the header height, so fraction 1 means the header is fully
        // pulled into view.
        listView.setMaxYOverScrollDistance(getResources().getDimensionPixelOffset(R.dimen.home_header_height));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!interactive)return;

                // Positions count the search bar header, so the header count is subtracted to
                // index the adapter's items.
                ElementTransition transition = new ElementTransition(adapter.getIconView(view), adapter.getTitleView(view));
                ((PlayerActivity)getActivity()).onDrawerItemSelected(adapter.getMenuItem(position-listView.getHeaderViewsCount()),transition );
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows when the finger
                // lifts.
                startGestureScale();
                return true;
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastItemCount=0,lastFirstItem = -1,scrollState;
            FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!listView.isOverScrolling())
                    return;

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!listView.isOverScrolling())
                    return;

            }
        });

        listView.setOverScrollListener(new FlexibleListView.OverScrollListener() {
            @Override
            public void onOverScrollStart() {
                // The header starts transparent and fades in only past half the pull distance.
                if (!headerPinned){
                    headerView.setVisibility(View.VISIBLE);
                    headerView.setAlpha(0f);
                }
            }

            @Override
            public void onOverScrollChanged(int y, float fraction) {

                if (headerPinned) {
                    // A pinned header follows the over-scroll offset below the top inset.
                    headerView.setTranslationY((insets!=null?insets.top:0)+y);
                } else {
                    // Alpha stays 0 up to half the pull, then rises linearly: fraction 0.75 gives
                    // 0.5 and 1 gives 1; the header slides down by the top inset in step.
                    float alpha = Math.max((fraction - 0.5f) / 0.5f, 0);
                    headerView.setAlpha(alpha);
                    headerView.setTranslationY((insets!=null?insets.top:0) * alpha);
                    // The tip appears on a full pull and starts hiding as soon as the pull eases,
                    // with the visibility and tipsHiding checks keeping each from firing again
                    // every frame.
                    if (fraction==1f&&tipsView.getVisibility()!=View.VISIBLE){
                        showTips();
                    }else if (fraction<1&&tipsView.getVisibility()!=View.GONE&&!tipsHiding)
                        hideTips();

                }
            }

            @Override
            public void onOverScrollEnd() {
                if(!headerPinned){
                    headerView.setVisibility(View.GONE);
                }
            }
        });

        listView.setOnTouchListener(touchListener);

        // Built once per view and reused by every long press; its listener keeps currentScale up
        // to date for the touch listener.
        scaleAnimator = ValueAnimator.ofFloat(1,1.1f);
        scaleAnimator.setDuration(300);
        scaleAnimator.setInterpolator(new DecelerateInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentScale = (float) animation.getAnimatedValue();
                applyBackgroundScale(currentScale,touchDownY);
            }
        });

        setupMediaLibrary();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so progress events reach this fragment
        // only while its view exists.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Opening search keeps the search bar in place for the shared-element transition, then
        // fades the list out and shrinks it to 70%; showContent brings it back.
        if (v.getId()==R.id.search_bar){
            if (!interactive)return;
            searchExpanded = true;
            ElementTransition transition = new ElementTransition(searchIcon, searchSummary);

            ((PlayerActivity)getActivity()).showSearchFragment(transition);

                listView.animate().alpha(0).scaleX(0.7f).scaleY(0.7f).setDuration(500)
                        .setInterpolator(new FastOutSlowInInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();

        }
    }

    /**
     * Delivered on the main thread since it touches views; type 50 shows the scan progress bar, 52
     * hides it, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(event.getType() == 50)
            showProgress();
        else if (event.getType() == 52) {
            hideProgress();
        }
    }
}
