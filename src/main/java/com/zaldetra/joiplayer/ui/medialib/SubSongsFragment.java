/*
 * Shows the tracks of one album, artist, folder or playlist under a large cover header that grows
 * out of the tapped list item and shrinks back into it. A factory stores the source and the item's
 * screen geometry. onCreateView then builds the header (setupHeader), wraps SongsAdapter for
 * dragging and swiping, runs animateIn on the first pre-draw and starts loadFolders. Tracks that
 * arrive while the enter animation runs are held in the tracks field and handed to the adapter
 * when it ends. A playlist view can reorder rows by dragging and remove them by swiping with undo;
 * each change is saved through LibraryManager and announced with event 100. animateOut3 plays the
 * reverse transition, and event bus messages reload the list or leave the screen when the source
 * disappears.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.PathEntry;
import com.zaldetra.joiplayer.library.Playlist;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.adapter.SongsAdapter;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.ui.widget.NoAnimationFrameLayout;
import com.zaldetra.joiplayer.ui.widget.TransitionImageView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.BitmapPalette;
import com.zaldetra.joiplayer.util.BitmapUtils;
import com.zaldetra.joiplayer.util.ColorUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Each factory sets exactly one of album, artist, folder or playlist; most methods branch on which
 * of them is non-null, checking album, then artist, then folder, then playlist.
 */
public class SubSongsFragment extends BaseFragment {
    public interface SubSongsCallback {
        void onEnterStart();

        void onExitStart();

        void onExitEnd();
    }

    private String selectedLabel;
    /**
     * Text colors are read from resources once in onCreate and then picked by setDarkTheme and by
     * the cover palette step in setupHeader.
     */
    private int textPrimaryNight;
    private int textPrimary;
    private int textSecondaryNight;
    private int textSecondary;

    /**
     * The source of the list; the factory chooses which one is set, and onMessageEvent may replace
     * it with a fresh lookup or leave when that lookup returns null.
     */
    private NamedItem album;
    private NameSortItem artist;
    private PathEntry folder;
    private Playlist playlist;

    /**
     * Latest list from a loadFolders callback; while entering is true it is only stored here, and
     * the enter animation's end action passes it to setTracks.
     */
    private List<Track> tracks;

    private NoAnimationFrameLayout headerContainer;
    private CardView headerCard;
    private ImageButton backButton;
    private ImageButton moreButton;
    private View textWrapper;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView extraLineView;
    private TransitionImageView headerImage;
    /**
     * Started at the end of animateIn to raise the card; animateOut3 cancels it so it cannot push
     * the elevation back up after the exit sets it to 0.
     */
    private ObjectAnimator elevationAnimator;

    /**
     * Starts as the drawable of the tapped item and may later be replaced by a Glide result;
     * whether it is a BitmapDrawable decides the paths taken in loadHeaderImage, setupHeader and
     * animateIn.
     */
    private Drawable coverDrawable;
    /**
     * Set only for an album whose cover is a BitmapDrawable; when non-null, the card background is
     * not animated and the full cover is loaded through Glide.
     */
    private CoverModel coverArt;

    /**
     * True from the start of animateIn until its end action, and setTracks defers adapter updates
     * while it is set.
     */
    private boolean entering;
    /**
     * Set once by animateOut3; it blocks a second exit and makes late Glide results and swipe
     * snackbars do nothing.
     */
    private boolean exiting;
    /**
     * dragging is true while a pull-down is stretching the header; it tells ACTION_UP to start the
     * spring-back.
     */
    private boolean dragging;
    private int dragOffset;

    private FastScrollRecyclerView recyclerView;
    /**
     * Wrapper chain built in onCreateView: the swipe wrapper around the drag wrapper around
     * songsAdapter; this outer adapter is the one set on the RecyclerView and released in
     * onDestroy.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private SongsAdapter songsAdapter;
    private LinearLayoutManager layoutManager;
    private ThemeTintManager tintManager;
    private LibraryManager libraryManager;

    // drag to reorder and swipe to remove playlist entries
    private com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager dragManager;
    /**
     * Each of these managers is attached to recyclerView in onCreateView and released and cleared
     * in onDestroy.
     */
    private com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager swipeManager;
    private com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager touchActionGuard;

    private SubSongsCallback listener;
    /**
     * Screen geometry of the tapped item: itemTop is where the header starts and ends its slide,
     * and originX, originY and originWidth feed setOriginalInfo on both header images.
     */
    private int itemTop;
    private int itemHeight;
    private int originX;
    private int originY;
    private int originWidth;
    private int headerMargin;
    /**
     * Measured once in setupHeader's global layout listener: collapsed is the header's laid-out
     * height and expanded is the most a pull-down may stretch it.
     */
    private int collapsedHeight;
    private int expandedHeight;
    /**
     * Raw coordinates of the latest touch on the list, recorded in handleHeaderTouch so the
     * long-press popup opens where the finger is.
     */
    private float touchRawX;
    private float touchRawY;
    /**
     * Set on long-press; selectedIndex is the adapter row position minus 1 for the header, so it
     * indexes songsAdapter.getItems().
     */
    private Track selectedTrack;
    private int selectedIndex;

    private ContainerLayout.WindowInsets insets;


    /**
     * Blocks a second tap on Undo from reinserting the removed track again; it is cleared when the
     * snackbar is dismissed.
     */
    private boolean undoPending;

    private View rootView;
    private View backgroundView;

    private Snackbar snackbar;

    /**
     * A value of -1 means no ACTION_DOWN has been seen since the last release, so ACTION_MOVE
     * cannot start a stretch.
     */
    private float touchStartY = -1;

    /**
     * Only stores fields; the views are built later in onCreateView. The folder and playlist
     * factories take insets before coverDrawable, while the album and artist ones take
     * coverDrawable first.
     */
    public static SubSongsFragment newInstance(NamedItem album,
                                               Drawable coverDrawable,
                                               ContainerLayout.WindowInsets insets,
                                               int originX,
                                               int originY,
                                               int originWidth,
                                               int itemTop,
                                               int itemHeight,
                                               SubSongsCallback listener) {
        SubSongsFragment fragment = new SubSongsFragment();
        fragment.album = album;
        fragment.coverDrawable = coverDrawable;

        fragment.insets = insets;
        fragment.originX = originX;
        fragment.originY = originY;
        fragment.originWidth = originWidth;
        fragment.itemTop = itemTop;
        fragment.itemHeight = itemHeight;

        fragment.listener = listener;

        return fragment;
    }

    /**
     * Same as the album factory, but the source is an artist, which adds a Glide artist image load
     * at the end of animateIn.
     */
    public static SubSongsFragment newInstance(NameSortItem artist,
                                               Drawable coverDrawable,
                                               ContainerLayout.WindowInsets insets,
                                               int originX,
                                               int originY,
                                               int originWidth,
                                               int itemTop,
                                               int itemHeight,
                                               SubSongsCallback listener) {
        SubSongsFragment fragment = new SubSongsFragment();
        fragment.artist = artist;
        fragment.coverDrawable = coverDrawable;

        fragment.insets = insets;
        fragment.originX = originX;
        fragment.originY = originY;
        fragment.originWidth = originWidth;
        fragment.itemTop = itemTop;
        fragment.itemHeight = itemHeight;

        fragment.listener = listener;

        return fragment;
    }

    /**
     * Folder variant; its extra line shows the count taken from folder.position and keeps the
     * primary color in setDarkTheme.
     */
    public static SubSongsFragment newInstance(PathEntry folder,
                                               ContainerLayout.WindowInsets insets,
                                               Drawable coverDrawable,
                                               int originX,
                                               int originY,
                                               int originWidth,
                                               int itemTop,
                                               int itemHeight,
                                               SubSongsCallback listener) {
        SubSongsFragment fragment = new SubSongsFragment();

        fragment.folder = folder;
        fragment.coverDrawable = coverDrawable;

        fragment.insets = insets;
        fragment.originX = originX;
        fragment.originY = originY;
        fragment.originWidth = originWidth;
        fragment.itemTop = itemTop;
        fragment.itemHeight = itemHeight;

        fragment.listener = listener;

        return fragment;
    }

    /**
     * Playlist variant; only this source turns on playlist mode in the adapter at the end of
     * animateIn, which enables the drag and swipe editing of playlist.tracks.
     */
    public static SubSongsFragment newInstance(Playlist playlist,
                                               ContainerLayout.WindowInsets insets,
                                               Drawable coverDrawable,
                                               int originX,
                                               int originY,
                                               int originWidth,
                                               int itemTop,
                                               int itemHeight,
                                               SubSongsCallback listener) {
        SubSongsFragment fragment = new SubSongsFragment();

        fragment.playlist = playlist;
        fragment.coverDrawable = coverDrawable;

        fragment.insets = insets;
        fragment.originX = originX;
        fragment.originY = originY;
        fragment.originWidth = originWidth;
        fragment.itemTop = itemTop;
        fragment.itemHeight = itemHeight;

        fragment.listener = listener;

        return fragment;
    }

    // buttons and texts fade out while the header is stretched
    private void fadeHeader(float ty) {
        // Alpha runs from 1 at collapsedHeight to 0 at expandedHeight; with collapsed 600 and
        // expanded 1080, a height of 840 gives 1 - 240/480 = 0.5.
        float progress = 1f - (ty - collapsedHeight) / (float) (
                expandedHeight - collapsedHeight);
        backButton.setAlpha(progress);
        moreButton.setAlpha(progress);
        textWrapper.setAlpha(progress);
    }

    @Override
    public boolean isLayoutMenuItem(int id) {
        if (album != null) {
            switch (id) {
                case R.id.menu_item_sort_category:
                case R.id.overflow_item_sort_by_default:
                case R.id.overflow_item_sort_by_track_number:
                    return true;
            }
        }

        return false;
    }

    /**
     * This screen has no selection mode or songs panel, so these overrides do nothing and
     * hasSongsPanel returns false.
     */
    @Override
    public void setSelectionMode(boolean enable) {
    }

    @Override
    public boolean hasSongsPanel() {
        return false;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void showEmptyView() {
    }

    @Override
    public void refreshSongs() {
    }

    @Override
    public void hideSongsPanel() {
    }

    /**
     * Outside the enter animation the adapter gets the list at once and the row layout animation
     * is scheduled; during it the list is only stored, and animateIn's end action calls this
     * method again once entering is false.
     */
    private void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        if (!entering) {
            songsAdapter.setItems(tracks);
            headerContainer.clearAnimation();
            recyclerView.scheduleLayoutAnimation();
        }
    }

    @Override
    public void setWindowInsets(ContainerLayout.WindowInsets insets) {
        this.insets = insets;

        if (recyclerView != null) {
            recyclerView.setPadding(this.insets.left,
                    isTablet() ? this.insets.top : 0,
                    this.insets.right,
                    this.insets.bottom + (isTablet() ? getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) : 0));
            recyclerView.requestLayout();
        }
    }

    @Override
    public void setDarkTheme(boolean dark) {
        super.setDarkTheme(dark);

        titleView.setTextColor(dark ? textPrimaryNight : textPrimary);
        subtitleView.setTextColor(dark ? textSecondaryNight : textSecondary);

        if (extraLineView != null) {
            extraLineView.setTextColor(folder == null ?
                    dark ? textSecondaryNight : textSecondary : dark ? textPrimaryNight : textPrimary);
        }

        if (dark) {
            if (playlist != null) {
                iconView.setImageResource(R.drawable.ic_queue_music_white_48dp);
            } else if (folder != null) {
                iconView.setImageResource(R.drawable.ic_medialib_folders);
            }
            backgroundView.setBackgroundColor(0xff363636);
            rootView.setBackgroundColor(getResources().getColor(R.color.window_background_night));
        } else {
            if (playlist != null) {
                iconView.setImageResource(R.drawable.ic_queue_music_black_48dp);
            } else if (folder != null) {
                iconView.setImageResource(R.drawable.ic_folder_black_48dp);
            }
            backgroundView.setBackgroundColor(0xffeeeeee);
            rootView.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void animateOut() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppSettings.isNightModeEnabled(getActivity()) != isDarkTheme()) {
            setDarkTheme(!isDarkTheme());
        }
    }

    public void onReset() {
    }

    @Override
    public void refreshSongs2() {

    }

    @Override
    public boolean onPopupItemSelected(int itemId) {
        return SongsFragment.saveViewType(itemId);
    }

    /**
     * Returns at once when there is no cover. A drawable that is not a bitmap is drawn into a new
     * bitmap from a fresh mutated copy, scaled so its width becomes 300 px; an intrinsic width of
     * 150 gives a multiplier of 2. It also returns if the drawable has no constant state to copy
     * from.
     */
    private void loadHeaderImage() {
        if (coverDrawable == null) {
            return;
        }

        Bitmap bitmap;
        TransitionImageView target;

        if (!(coverDrawable instanceof BitmapDrawable)) {
            coverDrawable.mutate();

            float multiplier = 300f / (float) coverDrawable.getIntrinsicWidth();

            if (coverDrawable.getConstantState() != null) {
                bitmap = BitmapUtils.drawableToBitmap(coverDrawable.getConstantState().newDrawable().mutate(), multiplier);
                target = headerImage;
            } else {
                return;
            }
        } else {
            // A bitmap cover is copied only when the header has no image yet, so an image already
            // in place, such as one set by a Glide result, is kept.
            if (headerImage.getDrawable() != null) {
                return;
            }

            if (coverDrawable instanceof BitmapDrawable) {
                // The header gets its own mutable RGB_565 copy of the bitmap rather than the
                // pixels held by the list item's drawable.
                bitmap = ((BitmapDrawable) coverDrawable).getBitmap().copy(Bitmap.Config.RGB_565, true);
                target = headerImage;
            } else {
                return;
            }
        }

        target.setImageBitmap(bitmap);
    }

    private void savePlaylist() {
        // The application context is passed so the save does not depend on the activity. Other
        // views are told through event 100 that the playlist changed, after it has been saved.
        LibraryManager.getInstance(getActivity().getApplicationContext()).updatePlaylist(playlist, new LibraryManager.ResultCallback<Playlist>() {
            @Override
            public void onResult(List<Playlist> result) {
                // Posted from the save callback, so other screens hear about the change only after
                // updatePlaylist has delivered its result.
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(100));
            }
        });
    }

    /**
     * The header starts where the tapped item was and slides up to its resting place in 400 ms.
     * The end action enables editing, flushes pending tracks, raises the card and loads the full
     * cover. Text and buttons fade in after 100 ms.
     */
    private void animateIn() {
        if (listener != null) listener.onEnterStart();

        entering = true;

        final int delay = 100;
        final int duration = 400;

        final int itemHeight = SubSongsFragment.this.itemHeight;
        final int itemTop = SubSongsFragment.this.itemTop;

        final int screenHeight = backgroundView.getHeight();

        // Computed here and in animateOut3, but neither method reads it later.
        final boolean coloredChrome = !tintManager.isNightMode() && tintManager.isTinted();

        final android.support.v4.view.animation.FastOutSlowInInterpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

        final int backgroundColor;
        if (coverArt == null) {
            // Order of choice: a dark theme gives black, then high contrast gives the night window
            // background, and otherwise the normal window background is used.
            backgroundColor = getResources().getColor(isDarkTheme() ? android.R.color.black : isHighContrast() ? R.color.window_background_night : R.color.window_background);

            // Without a loaded cover model the card fills in from transparent to the background
            // color over 300 ms, after the 100 ms delay.
            ValueAnimator bgColorAnimator = ValueAnimator.ofFloat(0f, 1f);
            bgColorAnimator.setDuration(duration - delay);
            bgColorAnimator.setStartDelay(delay);
            bgColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    headerCard.setCardBackgroundColor(ColorUtils.withAlpha(backgroundColor, animation.getAnimatedFraction()));
                }
            });
            bgColorAnimator.start();
        } else {
            backgroundColor = 0;
        }

        // A hardware layer keeps the sliding header cheap to redraw; the end action switches it
        // back to LAYER_TYPE_NONE.
        headerContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Start offset is the item's top minus the top inset and the header margin; with itemTop
        // 900, inset 72 and margin 16 the header starts 812 px down and animates to 0.
        headerContainer.setTranslationY(itemTop - (insets != null ? insets.top : 0) - headerMargin);
        headerContainer.animate().translationY(0).setDuration(
                duration).setInterpolator(interpolator).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that the setTracks call below reaches the adapter instead of
                // only storing the list again.
                entering = false;
                headerContainer.setLayerType(View.LAYER_TYPE_NONE, null);

                // Rows become draggable and swipeable only in a pure playlist view that has a
                // paths list. The drag and swipe callbacks below index into playlist.tracks.
                if (album == null && artist == null && folder == null && playlist != null && playlist.tracks != null) {
                    songsAdapter.setPlaylistMode(true);
                }

                // Null means loadFolders has not answered yet; its callback will then call
                // setTracks directly, since entering is now false.
                if (tracks != null) {
                    setTracks(tracks);
                }

                // The card rises from 0 to 6 dp only after the slide, so no shadow shows during
                // the transition.
                elevationAnimator = ObjectAnimator.ofFloat(headerCard, "cardElevation", new float[]{0, DisplayUtils.dpToPx(getActivity(), 6)});
                elevationAnimator.setDuration(300);
                elevationAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                elevationAnimator.start();
                // An artist cover that is not a bitmap is first drawn at the header's width as a
                // placeholder and then replaced with the image Glide finds under the key "artist_"
                // plus the name.
                if (artist != null && !(coverDrawable instanceof BitmapDrawable)) {
                    Log.d("TransitionImage", "not bitmap artist cover");
                    if (coverDrawable != null) {
                    coverDrawable.mutate();
                    float multiplier = (float) headerContainer.getWidth() / (float) coverDrawable.getIntrinsicWidth();
                    if (coverDrawable.getConstantState() != null) {
                        Bitmap b = BitmapUtils.drawableToBitmap(
                                coverDrawable.getConstantState().newDrawable().mutate(), multiplier);
                        headerImage.setImageBitmap(b);
                    }
                    }
                    int dlMode = AppSettings.getDownloadCover(getActivity());
                    // cacheOnly is false when the setting is 2, or when it is 1 and Wi-Fi is
                    // connected; otherwise Glide may only use its cache. For example, setting 1
                    // without Wi-Fi gives true.
                    boolean cacheOnly = dlMode != 2 &&
                            (dlMode != 1 || !NetworkUtils.isWifiConnected(getActivity()));

                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().onlyRetrieveFromCache(cacheOnly);

                    Glide.with(getActivity())
                            .asBitmap()
                            .load("artist_" + artist.name)
                            .apply(options)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    // A result that arrives after the exit began is dropped;
                                    // otherwise it becomes coverDrawable so later steps use the
                                    // loaded image.
                                    if (exiting) return;
                                    headerImage.setImageBitmap(bitmap);
                                    headerImage.refreshImage();
                                    coverDrawable = headerImage.getDrawable();
                                }
                            });
                } else {
                    if (coverArt != null) {
                        Log.d("TransitionImage", "glide cover not null");
                        // The album cover model is loaded with override(1024) and then scaled to
                        // the header width the same way as the placeholder.
                        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                                .override(1024);

                        Glide.with(getActivity())
                                .load(coverArt)
                                .apply(options)
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                        if (exiting) return;
                                        coverDrawable = drawable;
                                        coverDrawable.mutate();
                                        float multiplier = (float) headerContainer.getWidth() / (float) coverDrawable.getIntrinsicWidth();
                                        if (coverDrawable.getConstantState() != null) {
                                            Bitmap b = BitmapUtils.drawableToBitmap(
                                                    coverDrawable.getConstantState().newDrawable().mutate(), multiplier);
                                            headerImage.setImageBitmap(b);
                                        }
                                    }
                                });
                    } else if (coverArt == null && coverDrawable != null) {
                        Log.d("TransitionImage", "glide cover is null");
                        coverDrawable.mutate();
                        float multiplier = (float) headerContainer.getWidth() / (float) coverDrawable.getIntrinsicWidth();
                        if (coverDrawable.getConstantState() != null) {
                            Bitmap b = BitmapUtils.drawableToBitmap(
                                    coverDrawable.getConstantState().newDrawable().mutate(), multiplier);
                            headerImage.setImageBitmap(b);
                        }
                    }
                }
            }
        });

        // Each element starts fully transparent and fades to opaque over 300 ms after the shared
        // delay; the more button appears only for albums, where the sort menu applies.
        if (headerImage != null) {
            textWrapper.setVisibility(View.VISIBLE);
            textWrapper.setAlpha(0.0f);

            textWrapper.animate().alpha(1.0f).setDuration(300).setStartDelay(delay).setInterpolator(interpolator).start();

            backButton.setVisibility(View.VISIBLE);
            backButton.setAlpha(0.0f);
            backButton.animate().alpha(1.0f).setDuration(300).setStartDelay(delay).setInterpolator(interpolator).start();

            if (album != null) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setAlpha(0.0f);
                moreButton.animate().alpha(1.0f).setDuration(300).setStartDelay(delay).setInterpolator(interpolator).start();
            }

            // Starts the header image's own enter effect, using the origin set in setupHeader.
            headerImage.startEnterAnimation();
        }
    }

    public void animateOut3() {
        if (exiting) {
            return;
        }
        exiting = true;

        if (listener != null) listener.onExitStart();

        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
        // The container's animations are turned on again for the exit transition.
        headerContainer.setAnimationEnabled(true);

        final int duration = 400;

        final int itemHeight = SubSongsFragment.this.itemHeight;
        final int itemTop = SubSongsFragment.this.itemTop;

        final int screenHeight = backgroundView.getHeight();

        if (elevationAnimator != null) elevationAnimator.cancel();

        final int backgroundColor;
        if (coverArt == null) {
            backgroundColor = getResources().getColor(isDarkTheme() ? android.R.color.black : isHighContrast() ? R.color.window_background_night : R.color.window_background);

            // The card color fades out over 150 ms, the reverse of the fade in animateIn.
            ValueAnimator bgColorAnimator = ValueAnimator.ofFloat(0f, 1f);
            bgColorAnimator.setDuration(150);
            bgColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    headerCard.setCardBackgroundColor(ColorUtils.withAlpha(backgroundColor, 1f - animation.getAnimatedFraction()));
                }
            });
            bgColorAnimator.start();
            // With no cover model the header image is rebuilt from coverDrawable; with one, the
            // drawable last loaded by Glide is shown again.
            loadHeaderImage();
        } else {
            backgroundColor = 0;
            headerImage.setImageDrawable(coverDrawable);
            headerImage.refreshImage();
        }

        headerCard.setCardElevation(0);

        final android.support.v4.view.animation.FastOutSlowInInterpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

        if (headerImage != null) {
            textWrapper.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);

            final TransitionImageView fake = (TransitionImageView) rootView.findViewById(R.id.iv_header_bg_fake);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fake.getLayoutParams();

            params.height = collapsedHeight;
            params.setMargins(headerMargin, 0, headerMargin, 0);
            fake.requestLayout();
            fake.setImageDrawable(headerImage.getDrawable());
            fake.setVisibility(View.VISIBLE);
            // It gets the same origin geometry as the real header, so startExitAnimation shrinks
            // it toward the tapped item.
            fake.setOriginalInfo(originX, originY, originWidth - headerMargin, 0);

            int headerTy;
            // When row 0, the header, is on screen, the slide starts at its real screen y; if the
            // list is scrolled past it, the slide starts one collapsed header height above the
            // top.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                int[] fakeLocation = new int[2];
                headerImage.getLocationOnScreen(fakeLocation);
                headerTy = fakeLocation[1];
            } else {
                headerTy = -collapsedHeight;
            }

            fake.setTranslationY(headerTy);
            fake.startExitAnimation();
            fake.animate()
                    .translationY(itemTop)
                    .setDuration(duration)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onExitEnd();
                        }
                    })
                    .start();

            recyclerView.setVisibility(View.GONE);
            headerImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedLabel = getResources().getString(R.string._selected);
        textPrimaryNight = getResources().getColor(R.color.list_textview_primary_night);
        textPrimary = getResources().getColor(R.color.list_textview_primary);
        textSecondaryNight = getResources().getColor(R.color.list_textview_secondary_night);
        textSecondary = getResources().getColor(R.color.list_textview_secondary);

        libraryManager = LibraryManager.getInstance(getActivity().getApplicationContext());
        tintManager = ThemeTintManager.getInstance(getActivity().getApplicationContext());

        org.greenrobot.eventbus.EventBus.getDefault().register(this); //注册事件
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sub_songs, container, false);

        backgroundView = rootView.findViewById(R.id.view_background);
        recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.rv_sub_songs);
        // Reports predictive item animations as supported, and scrolling returns the distance the
        // base class scrolled.
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }

            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int scrolled = super.scrollVerticallyBy(dy, recycler, state);

                int overscroll = dy - scrolled;

                return scrolled;
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        setupHeader();

        // Rows use dark styling when either the dark theme or high contrast is on.
        songsAdapter = new SongsAdapter(getActivity(), isDarkTheme() || isHighContrast(), headerContainer);

        touchActionGuard = new com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager();
        touchActionGuard.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchActionGuard.setEnabled(true);

        dragManager = new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager();
        swipeManager = new com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager();
        // Swipe wraps drag, which wraps songsAdapter; the outermost wrapper is the one set on the
        // list.
        wrappedAdapter = dragManager.createWrappedAdapter(songsAdapter);      // wrap for dragging
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);      // wrap for swiping

        final com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator animator = new com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator();
        // Change animations are off, so rebinding a row that stays in place does not cross-fade.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setTrackVisible(true);
        recyclerView.setBubbleColor(getResources().getColor(R.color.accent));
        // Translucent black scroll track and handle on light themes, translucent white on dark or
        // high contrast.
        if (!isDarkTheme() && !isHighContrast()) {
            recyclerView.setTrackColor(0x28000000);
            recyclerView.setHandleColor(0x79000000);
        } else {
            recyclerView.setTrackColor(0x28ffffff);
            recyclerView.setHandleColor(0x79ffffff);
        }
        touchActionGuard.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragManager.attachRecyclerView(recyclerView);
        // Applies insets that arrived before the view existed, now that recyclerView can take
        // padding.
        if (insets != null) {
            setWindowInsets(insets);
        }

        final Playlist currentPlaylist = playlist;

        // Every touch on the list first goes to handleHeaderTouch; it returns true and consumes
        // the event only while a pull-down is stretching the header.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleHeaderTouch(event);
            }
        });

        songsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // position 0 is the header
                if (position < 1) {
                    animateOut3();
                    return;
                }

                // The adapter list is copied so the queue that starts playing is not changed by
                // later edits to the rows.
                if (songsAdapter.getItems() == null) return;

                // 复制一份新的
                ArrayList<Track> tracks = new ArrayList<>(songsAdapter.getItems());

                Queue queue = null;

                // Queue type 1 to 4 follows the source, keyed by album name, artist name, folder
                // path or playlist creation time; row position 3 starts playback at track index 2.
                if (album != null) {
                    queue = new Queue(1, album.name);
                } else if (artist != null) {
                    queue = new Queue(2, artist.name);
                } else if (folder != null) {
                    queue = new Queue(3, folder.path);
                } else if (playlist != null) {
                    queue = new Queue(4, String.valueOf(playlist.createdAt));
                }

                if (queue != null) {
                    AudioPlaybackController.playQueue(queue, tracks, position - 1);
                }
            }
        });

        songsAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                // A long-press on the header or on an empty list is consumed without opening a
                // menu.
                if (position == 0 || songsAdapter.getItems() == null) return true;

                selectedIndex = position - 1;
                selectedTrack = (Track) songsAdapter.getItems().get(selectedIndex);

                // The popup opens at the last raw touch point recorded by handleHeaderTouch.
                getPopupMenuHelper().show(v, touchRawX, touchRawY,
                        AppSettings.isDarkModeActive(getActivity()));

                return true;
            }
        });

        dragManager.setOnItemDragEventListener(new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int result) {
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                // Positions include the header row, so 1 is subtracted. Dragging from 2 to 5
                // removes the path at index 1 and inserts it at index 4, then the new order is
                // saved.
                if (fromPosition != toPosition) {
                    String path = playlist.tracks.get(fromPosition - 1);
                    playlist.tracks.remove(fromPosition - 1);
                    playlist.tracks.add(toPosition - 1, path);
                    savePlaylist();
                }
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int fromPosition, int toPosition) {

            }
        });

        swipeManager.setOnItemSwipeEventListener(new com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager.OnItemSwipeEventListener() {
            @Override
            public void onItemSwipeStarted(int position) {

            }

            @Override
            public void onItemSwipeFinished(int position, int result, int reaction) {
                // Only result code 2 is handled, and only when the adapter has recorded the
                // removed track.
                if (result == 2) {
                    if (songsAdapter.getRemovedTrack() == null) return;

                    // index is captured here so that undo reinserts at the same place in both the
                    // adapter items and playlist.tracks.
                    final int index = position - 1;
                    playlist.tracks.remove(index);
                    songsAdapter.notifyDataChanged();
                    subtitleView.setText(String.format(getResources().getString(R.string._songs), playlist.tracks.size()));
                    savePlaylist();

                    // No snackbar once exiting, since the exit has already dismissed the old one.
                    if (exiting) return;

                    snackbar = Snackbar.make(rootView, R.string.removed_from_playlist, 0);
                    ((ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams()).bottomMargin = insets == null ? 0 : insets.bottom;
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo puts the removed track back at the captured index in both the
                            // adapter items and playlist.tracks, then refreshes the count and
                            // saves again.
                            if (!undoPending && songsAdapter.getItems() != null &&
                                    songsAdapter.getRemovedTrack() != null) {
                                undoPending = true;
                                songsAdapter.getItems().add(index, songsAdapter.getRemovedTrack());
                                playlist.tracks.add(index, songsAdapter.getRemovedTrack().path);
                                songsAdapter.notifyDataChanged();
                                subtitleView.setText(String.format(getResources().getString(R.string._songs), playlist.tracks.size()));
                                savePlaylist();
                            }
                        }
                    });
                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Any dismissal, including one after an undo, clears the flag for the
                            // next removal.
                            undoPending = false;
                        }
                    });
                    snackbar.show();
                }
            }
        });

        // The item animator's completion callbacks all do nothing.
        animator.setListener(new com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator.ItemAnimatorListener() {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onAddFinished(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onMoveFinished(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onChangeFinished(RecyclerView.ViewHolder holder) {

            }
        });

        // Runs animateIn once, just before the first frame, when backgroundView and the header
        // have been measured. The listener removes itself, and returning true lets that frame
        // draw.
        backgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animateIn();

                backgroundView.getViewTreeObserver().removeOnPreDrawListener(this);

                return true;
            }
        });

        // Starts the track query at once; results that arrive during the enter animation wait in
        // the tracks field.
        loadFolders();

        return rootView;
    }

    // pulling down at the top of the list stretches the header; releasing springs it back
    private boolean handleHeaderTouch(MotionEvent event) {
        touchRawX = event.getRawX();
        touchRawY = event.getRawY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
            dragOffset = 0;
            dragging = false;
            // Back to the -1 sentinel, so a new stretch needs a fresh ACTION_DOWN.
            touchStartY = -1;
            // Animates from the current stretched height back to collapsedHeight, fading the
            // buttons and text back in through fadeHeader on each frame.
            ValueAnimator dragBackAnimator = ValueAnimator.ofFloat(headerContainer.getHeight(), collapsedHeight);
            dragBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float newValue = (Float) animation.getAnimatedValue();
                    headerContainer.getLayoutParams().height = (int) newValue;
                    headerContainer.requestLayout();
                    fadeHeader(newValue);
                }
            });
            dragBackAnimator.setInterpolator(new OvershootInterpolator());
            dragBackAnimator.setDuration(350);
            dragBackAnimator.start();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchStartY != -1
                && event.getRawY() > touchStartY && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {

            if (headerContainer != null) {
                dragging = true;
                float offset = Math.max(0, event.getRawY() - touchStartY);
                int newHeight = (int) (collapsedHeight + offset / 3f);
                if (newHeight > expandedHeight) newHeight = expandedHeight;

                ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
                lp.height = newHeight;
                headerContainer.setLayoutParams(lp);
                headerContainer.requestLayout();
                fadeHeader(newHeight);
            }

            // Consuming the move stops the list from scrolling while the header grows.
            return true;
        }

        return false;
    }

    /**
     * Inflates the header with the night theme when dark or tinted, sizes it, wires its views and
     * fills the text for the current source. It then picks text and button colors, from the
     * cover's palette when the cover is a bitmap and from a fixed black backing otherwise.
     */
    private void setupHeader() {
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                isDarkTheme() || tintManager.isTinted() ?
                        R.style.AppTheme_Night : R.style.AppTheme);

        headerMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.header_pic_margin);

        // The list is given as parent only for layout params; attachToRoot is false, and the
        // adapter shows the header as its first row.
        headerContainer = (NoAnimationFrameLayout) LayoutInflater.from(context).inflate(R.layout.header_sub_songs, recyclerView, false);

        float minScreenSize = Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);

        // The header is 75% of the shorter screen side; a 1080 by 1920 screen gives 810 px.
        headerContainer.getLayoutParams().height = (int) (minScreenSize * 0.75f);
        headerContainer.requestLayout();

        headerCard = (CardView) headerContainer.findViewById(R.id.header_card_view);
        backButton = (ImageButton) headerContainer.findViewById(R.id.btn_header_back);
        moreButton = (ImageButton) headerContainer.findViewById(R.id.btn_header_more);
        textWrapper = headerContainer.findViewById(R.id.header_text_wrapper);
        titleView = (TextView) headerContainer.findViewById(R.id.tv_title);
        subtitleView = (TextView) headerContainer.findViewById(R.id.tv_line_two);
        extraLineView = (TextView) headerContainer.findViewById(R.id.tv_line_three);
        headerImage = (TransitionImageView) headerContainer.findViewById(R.id.iv_header_bg);

        // Width is reduced by one header margin to match the inset card.
        headerImage.setOriginalInfo(originX, originY, originWidth - headerMargin, 0);
        loadHeaderImage();

        // Posted so it runs after layout: the list's top margin is 56 dp plus the header margin
        // plus the top inset, for example 168 + 16 + 72 = 256 px at density 3.
        moreButton.post(new Runnable() {
            @Override
            public void run() {

                recyclerView.setTopMargin(DisplayUtils.dpToPx(getActivity(), 56) + headerMargin +
                        (insets != null ? insets.top : 0));
            }
        });

        // Measures once after the first layout. The collapsed height is the laid-out header, and
        // the stretch limit is the header width (making it square) or, if the width is still 0,
        // twice the collapsed height. With 1080 by 810 the header can stretch to 1080.
        headerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int h = 0;
                if (headerImage.getDrawable() != null) {
                    h = headerImage.getDrawable().getIntrinsicHeight();
                }
                collapsedHeight = headerContainer.getHeight();
                expandedHeight = headerContainer.getWidth() != 0 ?
                        headerContainer.getWidth() :
                        (collapsedHeight > 0 ? collapsedHeight * 2 : 0);
            }
        });

        String cachePath = MediaUtils.getCoversDirectory(getActivity()).getAbsolutePath();

        // Album title and artist line fall back to the unknown strings when empty; the artist line
        // comes from album.sortKey and the count from album.count.
        if (album != null) {
            String albumTitle = TextUtils.isEmpty(album.name) ?
                    getResources().getString(R.string.unknown_album) : album.name;
            String albumSubtitle = TextUtils.isEmpty(album.sortKey) ?
                    getResources().getString(R.string.unknown_artist) : album.sortKey;
            String albumExtraLine = String.format(getResources().getString(R.string._songs), album.count);

            titleView.setText(albumTitle);
            subtitleView.setText(albumSubtitle);
            extraLineView.setText(albumExtraLine);
            // The text block stays hidden until animateIn fades it in.
            textWrapper.setVisibility(View.GONE);

            if (coverDrawable instanceof BitmapDrawable) {
                // Looks up a cover model by album.label only for bitmap covers; a non-null result
                // changes the enter and exit paths.
                coverArt = CoverPathCache.getInstance(getActivity()).getCover(album.label);
            }
        } else if (artist != null) {
            // Artist header: name or the unknown-artist string, then a song count taken from
            // artist.position, with the third line hidden.
            String artistTitle = TextUtils.isEmpty(artist.name) ?
                    getResources().getString(R.string.unknown_artist) :
                    artist.name;
            String artistSubtitleAlt = String.format(getResources().getString(R.string._songs), artist.position);

            titleView.setText(artistTitle);
            subtitleView.setText(artistSubtitleAlt);

            extraLineView.setVisibility(View.GONE);
            textWrapper.setVisibility(View.GONE);
        } else if (folder != null) {
            // Folder header: name, full path, and a count taken from folder.position.
            String folderTitle = folder.name;
            String folderSubtitle = folder.path;
            String folderExtraLine = String.format(getResources().getString(R.string._songs), folder.position);

            titleView.setText(folderTitle);
            subtitleView.setText(folderSubtitle);
            extraLineView.setText(folderExtraLine);
            textWrapper.setVisibility(View.GONE);
        } else if (playlist != null) {
            // Playlist header: the count is the number of entries in playlist.tracks, the same
            // value the swipe and undo handlers rewrite.
            String playlistTitle = playlist.name;
            String playlistSubtitle = String.format(getResources().getString(R.string._songs), playlist.tracks.size());

            titleView.setText(playlistTitle);
            subtitleView.setText(playlistSubtitle);
            extraLineView.setVisibility(View.GONE);
            textWrapper.setVisibility(View.GONE);
        }

        backButton.setImageResource(R.drawable.ic_action_back);
        moreButton.setImageResource(R.drawable.ic_more_white);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself first so a quick second tap cannot send a second
                // back press.
                backButton.setOnClickListener(null);

                getActivity().onBackPressed();
            }
        });
        // Touches on the more button are handed to the popup helper's touch listener, which
        // handles the overflow menu.
        moreButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return getPopupMenuHelper().getTouchListener().onTouch(v, event);
            }
        });

        // Hidden here and faded in by animateIn; the more button is shown only for albums.
        backButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        // Light night-theme text by default; the palette step below may switch it to textPrimary
        // when the cover's contrast color is light.
        titleView.setTextColor(textPrimaryNight);
        subtitleView.setTextColor(textPrimaryNight);
        extraLineView.setTextColor(textPrimaryNight);

        // Runs off the main thread. It copies the cover to RGB_565 and takes a contrast color from
        // it. On the UI thread it then sets that color as the background of the buttons and behind
        // each text line, with dark text on a light color and light icons on a dark one.
        if (coverDrawable instanceof BitmapDrawable) {
            // pick header text and button colors from the cover off the main thread
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // coverDrawable can change or be cleared before this task runs, so it is
                    // checked again here.
                    if (coverDrawable == null) {
                        return;
                    }
                    int color;

                    Bitmap bitmap = ((BitmapDrawable) coverDrawable).getBitmap();

                    // A recycled bitmap cannot be copied, so the colors are left as they are.
                    if (bitmap == null || bitmap.isRecycled()) {
                        return;
                    }

                    Bitmap dupe = bitmap.copy(Bitmap.Config.RGB_565, true);

                    BitmapPalette palette = new BitmapPalette(dupe, dupe.hashCode());

                    color = palette.getContrastColor();

                    final boolean isDark = ColorUtils.isDark(color);

                    if (!isDark) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                titleView.setTextColor(textPrimary);
                                subtitleView.setTextColor(textPrimary);
                                extraLineView.setTextColor(textPrimary);
                            }
                        });
                    }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backButton.setImageDrawable(AppResourcesLoader.getInstance().createDrawable(getActivity(), R.drawable.ic_action_back, isDark ? 0xffffffff : 0xff000000, true));
                                    moreButton.setImageDrawable(AppResourcesLoader.getInstance().createDrawable(getActivity(), R.drawable.ic_more_white, !isDark ? 0xff000000 : 0xffffffff, true));
                                }
                            });

                    // One span with the palette color is applied to the whole of each of the three
                    // lines, built from the text set above.
                    BackgroundColorSpan span = new BackgroundColorSpan(color);
                    final Spannable titleSpannable = new SpannableString(titleView.getText());
                    titleSpannable.setSpan(span, 0, titleView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    final Spannable subtitleSpannable = new SpannableString(subtitleView.getText());
                    subtitleSpannable.setSpan(span, 0, subtitleView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    final Spannable extraSpannable = new SpannableString(extraLineView.getText());
                    extraSpannable.setSpan(span, 0, extraLineView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            backButton.setBackgroundColor(color);
                            moreButton.setBackgroundColor(color);
                            titleView.setText(titleSpannable);
                            subtitleView.setText(subtitleSpannable);
                            extraLineView.setText(extraSpannable);
                        }
                    });
                }
            });
        } else {
            // Without a bitmap cover there is no palette, so the text and buttons get an opaque
            // black backing and the text keeps the light default color.
            BackgroundColorSpan span = new BackgroundColorSpan(0xff000000);
            Spannable t = new SpannableString(titleView.getText());
            t.setSpan(span, 0, titleView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable s = new SpannableString(subtitleView.getText());
            s.setSpan(span, 0, subtitleView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable e = new SpannableString(extraLineView.getText());
            e.setSpan(span, 0, extraLineView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            backButton.setBackgroundColor(0xff000000);
            moreButton.setBackgroundColor(0xff000000);
            titleView.setText(t);
            subtitleView.setText(s);
            extraLineView.setText(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dragManager != null) {
            dragManager.release();
            dragManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchActionGuard != null) {
            touchActionGuard.release();
            touchActionGuard = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        songsAdapter = null;
        layoutManager = null;
        if (getActivity() != null) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
            return;
        }
        headerContainer = null;
        headerCard = null;
        headerImage = null;
        tintManager = null;
        libraryManager = null;
        recyclerView.setAdapter(null);
        songsAdapter = null;
        coverDrawable = null;
        listener = null;
        selectedTrack = null;
    }

    @Override
    public void loadFolders() {
        if (album != null) {
            boolean sort = AppSettings.getInAlbumSort(getActivity()) == 1;
            libraryManager.getAlbumTracksSorted(album,
                    new LibraryManager.ResultCallback<Track>() {
                        @Override
                        public void onResult(List<Track> tracks) {
                            setTracks(tracks);
                        }
                    }, sort);
        } else if (artist != null) {
            libraryManager.getArtistTracks(artist, new LibraryManager.ResultCallback<Track>() {
                @Override
                public void onResult(List<Track> tracks) {
                    setTracks(tracks);
                }
            });
        } else if (folder != null) {
            libraryManager.getFolderTracksAsync(folder,
                    new LibraryManager.ResultCallback<Track>() {
                        @Override
                        public void onResult(List<Track> tracks) {
                            setTracks(tracks);
                        }
                    });
        } else if (playlist != null) {
            libraryManager.getPlaylistTracks(playlist,
                    new LibraryManager.ResultCallback<Track>() {
                        @Override
                        public void onResult(List<Track> tracks) {
                            setTracks(tracks);
                        }
                    });
        }
    }


    /**
     * Delivered on the main thread. Codes 63 and 64 look the source up again by name or path: if
     * it is gone the screen backs out, otherwise the list reloads, and playlist views ignore these
     * codes. Code 6 only refreshes the rows.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getCode() == 63
                || event.getCode() == 64) {
            LibraryManager libraryManager = LibraryManager.getInstance(getActivity().getApplicationContext());
            if (album != null) {
                album = libraryManager.findAlbum(album.name);
                if (album == null) {
                    getActivity().onBackPressed();
                    return;
                }
            } else if (artist != null) {
                artist = libraryManager.findArtist(artist.name);
                if (artist == null) {
                    getActivity().onBackPressed();
                    return;
                }
            } else if (folder != null) {
                folder = libraryManager.findFolder(folder.path);
                if (folder == null) {
                    getActivity().onBackPressed();
                    return;
                }
            } else {
                return;
            }

            loadFolders();
        } else if (event.getCode() == 6) {
            songsAdapter.notifyDataChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (selectedTrack == null && album == null) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.popupmenu_item_next_play:
            case R.id.popupmenu_item_addtoqueue:
            case R.id.popupmenu_item_addtoplaylist:
            case R.id.popupmenu_item_play:
            case R.id.popupmenu_item_share:
            case R.id.popupmenu_item_setasringtone:
            case R.id.popupmenu_item_delete:
            case R.id.popupmenu_item_select_cover:
            case R.id.popupmenu_item_edit_tags: {
                // Builds the same type and key as the row click, so menu actions that play or
                // queue use the same queue identity.
                Queue queue = null;

                if (album != null) {
                    queue = new Queue(1, album.name);
                } else if (artist != null) {
                    queue = new Queue(2, artist.name);
                } else if (folder != null) {
                    queue = new Queue(3, folder.path);
                } else if (playlist != null) {
                    queue = new Queue(4, String.valueOf(playlist.createdAt));
                }

                // The action itself is handled by SongsFragment with the current rows, the
                // long-pressed index and track.
                SongsFragment.handleMenuItem(item, getActivity(), isDarkTheme(), songsAdapter.getItems(), queue, selectedIndex, selectedTrack);
                break;
            }
            case R.id.overflow_item_sort_by_track_number:
            case R.id.overflow_item_sort_by_default: {
                int sort = item.getItemId() == R.id.overflow_item_sort_by_track_number ? 1 : 0;
                AppSettings.setInAlbumSort(getActivity(), sort);
                Log.d("SubSongsFragment", "in-album sort:" + sort);
                LibraryManager.getInstance(getActivity()).getAlbumTracksSorted(album, new LibraryManager.ResultCallback<Track>() {
                    @Override
                    public void onResult(List<Track> tracks) {
                        songsAdapter.setItems(tracks);
                        Log.d("SubSongsFragment", "update list");
                    }
                }, sort == 1);

                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
