/*
 * Shows a full-screen player menu that opens with a colored circular reveal from the close button,
 * a fading shadow backdrop and a list of options sliding down, and can swap that list for a
 * scrolling lyrics list. open() stores theme and listeners and waits for the first pre-draw to run
 * animateIn, so measured sizes and positions are available; dismiss() plays the reverse hide. The
 * opening, open, closing and expanded flags track these phases, and while expanded both the close
 * button and dismiss() return to the menu instead of closing. Portrait and landscape use different
 * swaps: in portrait the reveal view is resized and shifted between the list height and the full
 * height.
 */
package com.zaldetra.joiplayer.ui.menu.revealmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.lyrics.Lyrics;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.ui.adapter.LyricsAdapter;
import com.zaldetra.joiplayer.ui.adapter.PlayerMenuAdapter;
import com.zaldetra.joiplayer.ui.widget.RevealColorView;
import com.zaldetra.joiplayer.ui.widget.ShadowButton;
import com.zaldetra.joiplayer.util.AnimationInterpolators;
import com.zaldetra.joiplayer.util.ColorUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the backdrop and close button and as the item listener of
 * the menu list.
 */
public class PlayerMenuView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;
    private View menuRoot;
    private RevealColorView revealView;
    private ListView menuList;
    private PlayerMenuAdapter menuAdapter;
    private ShadowButton closeButton;
    private PlayerMenuActionListener actionListener;
    private PlayerMenuStateListener stateListener;

    /**
     * Theme color shared by the reveal, the close button and the menu adapter.
     */
    private int color;
    private boolean nightMode;
    /**
     * When false, the open animations run with zero duration.
     */
    private boolean animated;
    /**
     * True while the lyrics list is shown in place of the menu.
     */
    private boolean expanded;
    /**
     * Set once in initViews from the current configuration.
     */
    private boolean portrait;
    /**
     * opening is true from open() until the reveal ends; open turns true only at that end and
     * false again when the hide ends.
     */
    private boolean opening;
    private boolean closing;
    private boolean open;

    /**
     * Height of the menu list, captured in animateIn; portrait transitions use it as the reveal
     * view's collapsed height and for the shift between list height and root height.
     */
    private int listHeight;
    private LyricsAdapter lyricsAdapter;
    /**
     * Last line index passed to scrollToLine, kept even while the lyrics are hidden so showLyrics
     * can start there.
     */
    private int position;
    private Lyrics lyrics;
    private ListView lyricsList;

    public PlayerMenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Measuring with UNSPECIFIED on both axes makes the view report its natural height,
     * independent of any parent limit; used to center a lyrics row.
     */
    private int measureHeight(View view){
        view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)
                ,View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Override
    public void onClick(View view) {
        // In lyrics mode a tap on the backdrop or close button returns to the menu; otherwise it
        // closes the menu.
        if (expanded) {
            backToMenu();
            return;
        }
        dismiss();
    }

    /**
     * size receives the title bar height from open() and is used as the close button's size to
     * find its center; for a button at (16, 24) with size 56 the reveal starts at (44, 52).
     */
    private void animateIn(boolean night, int size) {
        // White shadow (255) in day mode, black (0) at night; the backdrop alpha ramps from 0 to
        // 150.
        final int shadow = !night ? 255 : 0;
        final int centerX = (int)this.closeButton.getX() + size / 2;
        final int centerY = (int)this.closeButton.getY() + size / 2;
        // Read here because animateIn runs from a pre-draw callback, after the list has been laid
        // out.
        this.listHeight = this.menuList.getHeight();
        if(this.portrait){
            // In portrait the reveal covers only the list's height, not the whole screen.
            this.revealView.getLayoutParams().height=this.listHeight;
            this.revealView.requestLayout();
        }
        // Posted so the reveal starts after the layout pass that applies the new height.
        this.revealView.post(new Runnable() {
            @Override
            public void run() {
                PlayerMenuView.this.revealView.reveal(centerX, centerY, PlayerMenuView.this.color, 0,
                        animated?400L:0L, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                opening = false;
                                open = true;
                            }
                        });
            }
        });
        float[] values = new float[]{0.0F, 1.0F};
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(!this.animated?0:400);
        animator.setInterpolator(AnimationInterpolators.getStandard());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private int offset = -100;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // At an animated value of 0.5 the backdrop alpha is (int)(150 * 0.5) = 75.
                int alpha = (int)(150.0F * ((Float)animation.getAnimatedValue()).floatValue());
                int argb = Color.argb(alpha, shadow, shadow, shadow);
                rootView.setBackgroundColor(argb);
            }
        });
        animator.start();
        // The list starts 32dp above its place and slides down while fading in; the 150 ms start
        // delay applies even when animated is false.
        menuList.setTranslationY(-DisplayUtils.dpToPx(this.getContext(), 32.0F));
        this.menuList.animate().alpha(1.0F).translationY(0.0F).setDuration(!this.animated?0:400).setStartDelay(150L).setInterpolator(AnimationInterpolators.getStandard()).start();
    }

    private void initViews() {
        this.portrait = this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        this.rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.player_menu, this, true);
        // -1 is MATCH_PARENT for both width and height.
        this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.menuRoot = this.rootView.findViewById(R.id.player_menu_root);
        this.menuList = (ListView)this.rootView.findViewById(R.id.list_player_menu);
        this.lyricsList = (ListView) this.rootView.findViewById(R.id.list_lyrics);
        this.revealView = (RevealColorView)this.rootView.findViewById(R.id.reveal_view_player_menu);
        this.closeButton = (ShadowButton)this.rootView.findViewById(R.id.btn_close_player_menu);
        this.menuRoot.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        AppResourcesLoader loader = AppResourcesLoader.getInstance();
        this.closeButton.setImageDrawable(loader.getDrawableOrDefault(this.getContext(), R.drawable.ic_player_back));
        // Mirroring horizontally flips the back icon to point the other way.
        this.closeButton.setRotationY(180.0F);
        this.menuAdapter = new PlayerMenuAdapter(this.getContext());
        this.menuList.setAdapter(this.menuAdapter);
        this.menuList.setOnItemClickListener(this);

        this.lyricsAdapter = new LyricsAdapter(getContext());
        // If the lyrics list already has a header, the header, footer, adapter and transparent
        // background steps are all skipped.
        if (this.lyricsList.getHeaderViewsCount() > 0)
            return;

        final View header = LayoutInflater.from(getContext()).inflate(R.layout.header,lyricsList,false);
        final View footer = LayoutInflater.from(getContext()).inflate(R.layout.footer,lyricsList,false);
        // Posted until the root has a height; header and footer each get half of it so the first
        // and last lyric lines can scroll to the vertical middle, e.g. a 1600px root gives 800px
        // each.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                int height = rootView.getHeight();
                int headerHeid = height /2;
                header.getLayoutParams().height = headerHeid;
                header.requestLayout();
                footer.getLayoutParams().height = headerHeid;
                footer.requestLayout();
            }
        });
        // Header and footer are added before setAdapter, as ListView requires on older platform
        // versions.
        lyricsList.addHeaderView(header,null,false);
        footer.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        lyricsList.addFooterView(footer,null,false);
        lyricsList.setAdapter(lyricsAdapter);
        menuRoot.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Clears expanded and notifies the state listener before any animation starts, so the flag
     * changes even while the transition is still running.
     */
    private void backToMenu() {
        this.expanded = false;
        if (this.stateListener != null) {
            this.stateListener.onLyricsHidden();
        }

        this.lyricsList.setVisibility(View.GONE);
        if(this.portrait){
            // In portrait, showLyrics hid the list's parent and moved it down; here it is shown at
            // alpha 0 and slid back to 0 while fading in.
            final View parent = (View) this.menuList.getParent();
            parent.setVisibility(View.VISIBLE);
            parent.setAlpha(0.0F);

            parent.animate()
                    .alpha(1.0F)
                    .translationY(0.0F)
                    .setDuration(400L)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();

            // The reveal view, still at full height, slides up by the root height minus the list
            // height and ends at alpha 1 (showLyrics left it at 0.9); then it shrinks to
            // listHeight with its translation reset, so its bottom edge stays in place. With a
            // 1600px root and a 900px list it moves up 700px.
            this.revealView.animate().translationY(-(rootView.getHeight() - listHeight)).alpha(1.0F).setDuration(400).withEndAction(new Runnable() {
                @Override
                public void run() {
                    revealView.getLayoutParams().height = listHeight;
                    revealView.requestLayout();
                    revealView.setTranslationY(0);
                }
            }).start();

            // showLyrics removed the backdrop, so the shadow fades back in from alpha 0 to 150
            // over 400 ms.
            final int shadow = nightMode?0:255;
            ValueAnimator alphaAnimation = ValueAnimator.ofFloat(0,1);
            alphaAnimation.setDuration(400);
            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = animation.getAnimatedFraction();
                    int alphaValue = (int) (150*alpha);
                    rootView.setBackgroundColor(Color.argb(alphaValue,shadow,shadow,shadow));
                }
            });
            alphaAnimation.start();
        }else {
            // In landscape the lyrics list is hidden at once and the menu list just fades back in
            // over 300 ms.
            this.menuList.setVisibility(View.VISIBLE);
            this.menuList.setAlpha(0.0F);
            this.menuList.animate().alpha(1.0F).setDuration(300L).start();
        }
    }

    public void dismiss() {
        // In lyrics mode this only returns to the menu; a second call closes it.
        if(this.expanded){
            backToMenu();
            return;
        }
        if(this.stateListener != null){
            this.stateListener.onCloseStart();
        }

        // The menu list and the backdrop fade together from 1 to 0 over 300 ms.
        final int shadow = !this.nightMode?255:0;
        float[] values = new float[]{1.0F, 0.0F};
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(300L);
        animator.setInterpolator(AnimationInterpolators.getStandard());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private int count = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float)animation.getAnimatedValue()).floatValue();
                PlayerMenuView.this.menuList.setAlpha(value);
                int alpha = (int)(150.0F * value);
                int argb = Color.argb(alpha, shadow, shadow, shadow);
                rootView.setBackgroundColor(argb);
            }
        });
        animator.start();
        // The hide centers on the close button's real width and height, while animateIn uses the
        // size argument.
        int centerX = (int)this.closeButton.getX() + this.closeButton.getWidth() / 2;
        int centerY = (int)this.closeButton.getY() + this.closeButton.getHeight() / 2;
        // onCloseEnd fires, and closing and open are cleared, only when the hide animation ends.
        this.revealView.hide(centerX, centerY, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(PlayerMenuView.this.stateListener != null){
                    PlayerMenuView.this.stateListener.onCloseEnd();
                }
                closing = false;
                open = false;
            }
        });
        // closing is set after the hide has been started and is cleared by its end listener.
        this.closing = true;
    }

    public void scrollToLine(int pos){
        // The position is stored even when not expanded, so showLyrics can use it later; negative
        // positions are stored but never scrolled to.
        this.position = pos;
        if(this.expanded){
            if(this.position<0){
                return;
            }
            int index = this.lyricsList.getHeaderViewsCount() + this.position;
            // getChildAt takes an index among the visible children, so the first visible position
            // is subtracted.
            int currentPosition = index - this.lyricsList.getFirstVisiblePosition();
            View lineView = this.lyricsList.getChildAt(currentPosition);
            // Scrolls only if a child view exists for the line, the first/last visible checks
            // pass, and the row's top is below the list's middle; the offset centers the row, e.g.
            // a 1000px list with a 60px row puts its top at 470px, over 400 ms.
            if (lineView!=null &&
                    (this.position>this.lyricsList.getFirstVisiblePosition() && this.position<=this.lyricsList.getLastVisiblePosition())
                    && lineView.getTop()>this.lyricsList.getHeight()/2){
                    this.lyricsList.smoothScrollToPositionFromTop(index,this.lyricsList.getHeight()/2 - lineView.getHeight()/2,400);
            }
            // The highlight moves to the new line whether or not a scroll happened.
            this.lyricsAdapter.setCurrentIndex(pos);
        }
    }

    /**
     * Stores theme and listeners, places the list and the close button, and defers animateIn to
     * the first pre-draw so sizes and positions are known.
     */
    public void open(int marginStart, int closeButtonMarginTop, int winWidth, int winHeight,
                     boolean nightMode ,int color, boolean animated,
                     PlayerMenuActionListener actionListener, PlayerMenuStateListener stateListener) {
        this.nightMode = nightMode;
        this.animated = animated;
        this.actionListener = actionListener;
        this.stateListener = stateListener;
        this.color = color;
        this.menuAdapter.applyTheme(color);
        if(this.stateListener!=null) {
            this.stateListener.onOpen();
        }
        final int titleBarHeight = this.getContext().getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        // The top padding of title bar height plus close button margin starts the first item below
        // the button; the bottom padding is 16dp.
        this.menuList.setPadding(0
                ,titleBarHeight + closeButtonMarginTop, 0
                , DisplayUtils.dpToPx(this.getContext(),16.0F));

        // The list stays invisible until animateIn fades it in.
        this.menuList.setAlpha(0.0F);
        ((ViewGroup.MarginLayoutParams)this.closeButton.getLayoutParams()).topMargin = closeButtonMarginTop;
        this.closeButton.requestLayout();
        this.closeButton.setColor(this.color);
        this.closeButton.setShadowEnabled(false);
        this.rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so animateIn runs only once per open().
                PlayerMenuView.this.rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                animateIn(PlayerMenuView.this.nightMode, titleBarHeight);
                return true;
            }
        });
        // Set once the listener is registered; the reveal's end listener clears it.
        this.opening = true;
    }

    /**
     * Rebuilds all five items in a fixed order: sleep timer, night mode, repeat, shuffle, lyrics;
     * the lyrics item is checked only when lyrics are set.
     */
    public void setMenuItems(String sleepTimerText, boolean nightModeChecked, boolean repeatChecked, String repeatModeText, boolean shuffleChecked) {
        List items = new ArrayList<>();
        // The timer text is appended to the label, and the item is checked whenever that text is
        // not empty.
        items.add(new PlayerMenuAdapter.PlayerMenuItem(R.id.player_menu_sleep_timer, this.getContext().getResources().getString(R.string.sleep_timer) + sleepTimerText, !"".equals(sleepTimerText)));
        items.add(new PlayerMenuAdapter.PlayerMenuItem(R.id.player_menu_night_mode, this.getContext().getResources().getString(R.string.night_mode), nightModeChecked));
        items.add(new PlayerMenuAdapter.PlayerMenuItem(R.id.player_menu_repeat_mode, repeatModeText, repeatChecked));
        items.add(new PlayerMenuAdapter.PlayerMenuItem(R.id.player_menu_shuffle_mode, this.getContext().getResources().getString(shuffleChecked?R.string.shuffle_on:R.string.shuffle_off), shuffleChecked));
        items.add(new PlayerMenuAdapter.PlayerMenuItem(R.id.player_menu_show_lyrics,this.getContext().
                getResources().getString(R.string.display_lyrics),this.lyrics != null));
        this.menuAdapter.setItems(items);
    }

    /**
     * Requires lyrics to be non-null, since both branches read lyrics.lines; onItemClick checks
     * this before calling.
     */
    public void showLyrics(){
        ViewPropertyAnimator anim;
        if(this.stateListener != null){
            this.stateListener.onLyricsShown();
        }
        this.expanded = true;

        if(this.portrait){
            // In portrait the reveal view grows to full root height but is shifted up by the root
            // height minus the list height, so it first looks unchanged and then slides down to
            // cover the screen; with a 1600px root and a 900px list it starts at -700px.
            this.revealView.getLayoutParams().height = rootView.getHeight();
            this.revealView.requestLayout();
            this.revealView.setTranslationY(-(this.rootView.getHeight() - this.listHeight));
            this.revealView.animate()
                    .translationY(0)
                    .setDuration(300)
                    .alpha(0.9f)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .start();
            final int shadow = nightMode?0:255;
            ValueAnimator myAnimation = ValueAnimator.ofFloat(1,0);
            myAnimation.setDuration(300);
            myAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = animation.getAnimatedFraction();
                    int alphaValue = (int) (150*alpha);
                    rootView.setBackgroundColor(Color.argb(alphaValue,shadow,shadow,shadow));
                }
            });
            // The menu list's parent slides down by the same distance and fades out; only after
            // that does the end action swap in the lyrics.
            anim = ((View) this.menuList.getParent()).animate()
                    .translationY(this.rootView.getHeight() - listHeight)
                    .setDuration(300)
                    .alpha(0.0f)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The shadow backdrop is removed, and the parent's alpha is reset while it is
                    // hidden, ready for backToMenu.
                    rootView.setBackground(null);
                    View parent = (View) menuList.getParent();
                    parent.setAlpha(1.0F);
                    parent.setVisibility(View.GONE);
                    lyricsList.setVisibility(View.VISIBLE);
                    // Lines are taken in the iteration order of the lyrics map's values.
                    lyricsAdapter.setLines(new ArrayList(lyrics.lines.values()));
                    lyricsAdapter.setCurrentIndex(position);
                    // Posted so the selection is applied after the list has laid out the new
                    // lines.
                    lyricsList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Past the last line, the row is selected with no centering; otherwise
                            // a negative position is clamped to 0 and offset by height/2 minus 1.5
                            // row heights, e.g. 500 - 60 - 30 = 410 for a 1000px list and 60px
                            // rows.
                            if(position>=lyrics.lines.size()){
                                lyricsList.setSelectionFromTop(position,0);
                            }else {
                                int newPosition = position > 0 ? position : 0;
                                View lineView = lyricsAdapter.getView(newPosition,null,lyricsList);
                                int height = measureHeight(lineView);
                                lyricsList.setSelectionFromTop(newPosition
                                        ,lyricsList.getHeight() / 2 - height - height /2);
                            }
                        }
                    });
                    lyricsList.setAlpha(0.0F);
                    lyricsList.animate()
                            .alpha(1.0F)
                            .setDuration(300)
                            .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                            .start();
                }
            });
        }else {
            // In landscape the lists are swapped at once and only the lyrics fade in.
            this.menuList.setVisibility(View.GONE);
            this.lyricsList.setVisibility(View.VISIBLE);
            this.lyricsAdapter.setLines(new ArrayList(this.lyrics.lines.values()));
            this.lyricsAdapter.setCurrentIndex(this.position);
            lyricsList.post(new Runnable() {
                @Override
                public void run() {
                    final int newPosition = position > 0 ? position : 0;
                    View v = lyricsAdapter.getView(newPosition,null,lyricsList);
                    int height = measureHeight(v);
                    lyricsList.setSelectionFromTop(newPosition,
                            lyricsList.getHeight()/2 - height -height/2);
                }
            });
            this.lyricsList.setAlpha(0.0f);
            anim = this.lyricsList.animate()
                    .alpha(1.0F)
                    .setDuration(300)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        }
            // Starts the menu slide-out in portrait or the lyrics fade-in in landscape.
            anim.start();
    }

    public boolean isOpening() {
        return this.opening;
    }

    public boolean isClosing() {
        return this.closing;
    }

    public boolean isOpen() {
        return this.open;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Clicks are ignored until open() has supplied an action listener.
        if (this.actionListener == null) {
            return;
        }
        PlayerMenuAdapter.PlayerMenuItem item = this.menuAdapter.getMenuItem(index);
        // Dispatch uses the item's id, not its row index, so reordering items in setMenuItems
        // keeps actions correct.
        switch(item.id){
            case R.id.player_menu_sleep_timer:
                this.actionListener.onSleepTimerClick();
                break;
            case R.id.player_menu_night_mode:
                this.actionListener.onNightModeClick();
                break;
            case R.id.player_menu_repeat_mode:
                this.actionListener.onRepeatModeClick();
                break;
            case R.id.player_menu_shuffle_mode:
                // The inverted checked state is passed as the requested new shuffle value.
                this.actionListener.onShuffleChanged(!item.checked);
                break;
                case R.id.player_menu_show_lyrics:
                    // Without lyrics the lyrics item does nothing; when lyrics exist, the view
                    // switches before the listener is told.
                    if(lyrics!=null){
                        this.showLyrics();
                        actionListener.onLyricsClick();
                    }
                    break;
        }

    }

    /**
     * Retints every colored part at once; a reveal already shown is not replayed.
     */
    public void setColor(int color) {
        this.color = color;
        this.closeButton.setColor(this.color);
        this.revealView.setBackgroundColor(this.color);
        this.revealView.setRevealColor(this.color);
        this.menuAdapter.applyTheme(this.color);
    }

    public void setLyrics(Lyrics lyrics) {
        this.lyrics = lyrics;
        // The adapter is told whether the lyrics entry is available, which follows whether lyrics
        // are non-null.
        menuAdapter.setShowLyrics(this.lyrics!=null);
        Log.d("menuview","isEnabled:"+(this.lyrics!=null));
        // The highlight is left unchanged for a black theme; otherwise dark theme colors get the
        // accent color and light ones get black.
        if(this.color != Color.BLACK){
            this.lyricsAdapter.setHighlightColor(ColorUtils.isDarkColor(this.color)?getResources().getColor(R.color.accent):Color.BLACK);
        }
        if(this.expanded && lyrics == null){
            this.lyricsAdapter.setLines(new ArrayList());
            backToMenu();
        }else if(this.expanded){
            this.lyricsAdapter.setLines(new ArrayList(lyrics.lines.values()));
            this.lyricsAdapter.setCurrentIndex(0);
            this.lyricsList.setSelectionFromTop(this.lyricsList.getHeaderViewsCount(),this.lyricsList.getHeight()/2);
        }

    }

    /**
     * The backdrop gray animates from 255 to 0 when night mode turns on, and from 0 to 255 when it
     * turns off, at a fixed alpha of 150 over 400 ms; at value 0.5 the gray is 127.
     */
    public void setNightModeEnabled(boolean enabled) {
        this.nightMode = enabled;
        float[] values = new float[]{0.0F, 1.0F};
        if(this.nightMode) {
            values[0] = 1.0F;
            values[1] = 0.0F;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(400L);
        animator.setInterpolator(AnimationInterpolators.getStandard());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int gray = (int)(255.0F * ((Float)animation.getAnimatedValue()).floatValue());
                int argb = Color.argb(150, gray, gray, gray);
                rootView.setBackgroundColor(argb);
            }
        });
        animator.start();
    }

    /**
     * Called from onItemClick, one method per menu item.
     */
    public interface PlayerMenuActionListener {
        void onShuffleChanged(boolean enabled);

        void onSleepTimerClick();

        void onNightModeClick();

        void onRepeatModeClick();

        void onLyricsClick();
    }

    /**
     * onOpen fires at the start of open(), onCloseStart and onCloseEnd frame the hide, and
     * onLyricsShown and onLyricsHidden mark the lyrics swaps.
     */
    public interface PlayerMenuStateListener {
        void onOpen();

        void onCloseStart();

        void onCloseEnd();

        void onLyricsShown();

        void onLyricsHidden();
    }
}
