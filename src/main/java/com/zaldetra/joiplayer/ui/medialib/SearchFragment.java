/*
 * Full-screen library search that grows out of a search card elsewhere in the UI and shrinks back
 * into it. An ElementTransition passed to newInstance carries the card's icon and summary text.
 * onCreateView registers this fragment's icon and summary as its targets, and on the first
 * pre-draw animateIn moves the search bar from the card's position to the top while the transition
 * runs. Typed text triggers a library search whose three result lists fill a mixed adapter.
 * Tapping an album or artist opens a SubSongsFragment that calls back through the SubSongsCallback
 * methods, and animateOut2 reverses the entry and pops the back stack.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.ui.adapter.MixedLibraryAdapter;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.KeyboardUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends BaseFragment implements SubSongsFragment.SubSongsCallback{

    /**
     * Position and adapter view type of the last long-pressed row; the type picks the handler in
     * onPopupItemSelected and onOptionsItemSelected (3 track, 4 album, 5 artist).
     */
    private int longPressPosition;
    private int pressedItemType;
    /**
     * Raw screen coordinates of the latest touch on the list, used to place the long-press popup.
     */
    private float touchX, touchY;
    private View views,clickedView;
    private ListView resultList;
    private MixedLibraryAdapter adapter;
    private View emptyView;
    private ElementTransition transition;
    private ViewStub emptyStub;
    private CardView searchBar;
    private View searchView;
    private EditText searchInput;
    private ImageView searchIcon;
    private TextView summaryText;

    /**
     * Offset that moves the search bar from its laid-out position onto the source card; it is set
     * in animateIn and used as the end value in animateOut2.
     */
    private int translationY;
    /**
     * Non-null only while an album or artist detail is open; cleared in onExitEnd.
     */
    private SubSongsFragment detailFragment;
    private int horizontalMargin,cornerRadius;
    private ContainerLayout.WindowInsets insets;
    /**
     * Background alpha of the search bar at rest: 24 in dark or high-contrast mode, 255 otherwise.
     * Any value other than 255 also turns on the colour animation in both directions.
     */
    private int searchAlpha;

    /**
     * The transition must be supplied here, because onCreateView and both animations use it
     * without a null check. Insets are stored before any view exists, so setWindowInsets only
     * records them at this point.
     */
    public static SearchFragment newInstance(boolean isNight,ContainerLayout.WindowInsets insets,ElementTransition transition){
        SearchFragment fragment = new SearchFragment();
        fragment.setWindowInsets(insets);
        fragment.setDarkTheme(isNight);
        fragment.transition = transition;
        return fragment;
    }

    /**
     * Runs once from the first pre-draw, when the bar has its size and screen position. The bar is
     * first translated onto the source card (parent top minus bar top). It is then animated up to
     * minus the top inset minus 16 dp, which together with the top margin set in setWindowInsets
     * brings its top to the edge of its container. Over the same 500 ms the side margins go from
     * 16 dp to 0, the corner radius goes from 25 dp to 0, and the height grows by 8 dp plus the
     * top inset.
     */
    private void animateIn() {
        transition.animateEnter(500);
        final ViewGroup.MarginLayoutParams layoutParams= (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
        final int startAlpha = searchAlpha;
        final int deltaAlpha = 72 - startAlpha;
        final boolean animateColor = startAlpha != 255;
        final int startHeight = searchBar.getHeight();
        final int startPadding = DisplayUtils.dpToPx(getActivity(),8) + (insets == null ? 0:insets.top );
        // The source card is taken as the grandparent of the transition's image and hidden, so
        // that only the moving bar is seen.
        final CardView parent = (CardView) transition.getImage().getParent().getParent();
        parent.setVisibility(View.INVISIBLE);

        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int parentTop = location[1];
        searchBar.getLocationOnScreen(location);
        int cardTop = location[1];

        translationY = parentTop - cardTop;

        searchBar.setTranslationY(translationY);
        ValueAnimator va = ValueAnimator.ofFloat(translationY,-(insets==null ? 0:insets.top) - DisplayUtils.dpToPx(getActivity(),16));
        va.setDuration(500);
        va.setInterpolator(new FastOutSlowInInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float)animation.getAnimatedValue()).floatValue();
                searchBar.setTranslationY(value);
                float progress = 1 - animation.getAnimatedFraction();
                int margin = (int) (horizontalMargin * progress);
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                layoutParams.height = startHeight + (int)(startPadding * animation.getAnimatedFraction());
                searchBar.setRadius(cornerRadius * progress);
                searchBar.requestLayout();
                // In dark themes the alpha moves from 24 to 72 while the grey level falls from 255
                // to 0; at the halfway point that gives alpha 48 and grey 127.
                if(animateColor) {
                    int c = (int) (255 * progress);
                    searchBar.setCardBackgroundColor(Color.argb(startAlpha + (int) (deltaAlpha * animation.getAnimatedFraction()), c, c, c));
                }
            }
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the bar is in place the input fades in, takes focus and opens the keyboard,
                // and the icon becomes a back arrow that the click listener in onCreateView
                // handles.
                searchInput.setVisibility(View.VISIBLE);
                searchInput.animate().alphaBy(0).alpha(1).setDuration(300).setInterpolator(new FastOutSlowInInterpolator()).start();
                searchInput.requestFocus();
                KeyboardUtils.showKeyboard(searchInput);
                AppResourcesLoader loader = AppResourcesLoader.getInstance();
                searchIcon.setImageDrawable(loader.createDrawable(getActivity(),R.drawable.ic_action_back,isDarkTheme()||isHighContrast() ? Color.WHITE : Color.BLACK,true));
            }
        });
        va.start();

    }

    /**
     * Starts one library query with three callbacks, one per result kind. Each callback stores its
     * list in the adapter and hides the empty view when it has results. The adapter null check
     * drops results that arrive after onDestroyView has released the adapter.
     */
    private void search(String query){
        LibraryManager.getInstance(getActivity().getApplicationContext()).search(query, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> list) {
                Log.d("query","track result:"+list.size());
                if(adapter==null)
                    return;
                adapter.setTracks(list);
                if(list.size()>0)
                    hideEmptyView();
            }
        }, new LibraryManager.ResultCallback<NamedItem>() {
            @Override
            public void onResult(List<NamedItem> list) {
                Log.d("query","album result:"+list.size());
                if(adapter==null)
                    return;
                adapter.setAlbums(list);
                if(list.size()>0)
                    hideEmptyView();
            }
        }, new LibraryManager.ResultCallback<NameSortItem>() {
            @Override
            public void onResult(List<NameSortItem> list) {
                Log.d("query","artist result:"+list.size());
                if(adapter==null)
                    return;
                adapter.setArtists(list);
                // The empty view is shown only from the artist callback, and only when the track
                // and album lists the adapter already holds are empty too.
                if(list.size()==0&&adapter.getTracks().size()==0&&adapter.getAlbums().size()==0)
                    showEmptyView();
            }
        });
    }

    /**
     * Reverse of animateIn over 500 ms: the transition plays back and the keyboard closes. The
     * results or the empty view shrink to 0.6, fade out and shift right by half the list width.
     * The bar returns to translationY while the margins grow back to 16 dp, the radius grows back
     * to 25 dp and the height shrinks by the 8 dp plus top inset it gained. When the animation
     * ends the bar is removed from view, the source card is shown again and the activity's back
     * stack is popped.
     */
    private void animateOut2(){
        transition.animateExit(500);
        final ViewGroup.MarginLayoutParams layoutParams= (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
        final int startAlpha = searchAlpha;
        final int deltaAlpha = 72 - startAlpha;
        boolean animateColor = startAlpha != 255;
        // startHeight is here the expanded height left by animateIn, so subtracting the full
        // heightDelta at the end undoes that growth.
        final int startHeight = searchBar.getHeight();
        final int heightDelta = DisplayUtils.dpToPx(getActivity(),8) + (insets == null ? 0:insets.top);
        final boolean darkMode = animateColor;

        KeyboardUtils.hideKeyboard(searchInput);
        searchInput.animate().alpha(0).setDuration(300).setInterpolator(new FastOutSlowInInterpolator()).start();

        ViewPropertyAnimator viewPropertyAnimator;
        if(emptyView!=null&&emptyView.getVisibility() == View.VISIBLE) {
            viewPropertyAnimator = emptyView.animate().alpha(0).scaleX(0.6f).scaleY(0.6f).translationX(resultList.getWidth() / 2).setDuration(500).setInterpolator(new FastOutSlowInInterpolator());
        }else {
            resultList.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            viewPropertyAnimator = resultList.animate().alpha(0).scaleX(0.6f).scaleY(0.6f).translationX(resultList.getWidth() / 2).setDuration(500).setInterpolator(new FastOutSlowInInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The list may already have been released by onDestroyView when this end
                    // action runs.
                    if(resultList!=null)
                        resultList.setLayerType(View.LAYER_TYPE_NONE,null);
                }
            });
        }
        viewPropertyAnimator.start();

        AppResourcesLoader loader = AppResourcesLoader.getInstance();
        searchIcon.setImageDrawable(loader.createDrawable(getActivity(),R.drawable.ic_search,isDarkTheme()||isHighContrast() ? Color.WHITE : Color.BLACK,true));

        ValueAnimator va = ValueAnimator.ofFloat(searchBar.getTranslationY(),translationY);
        va.setDuration(500);
        va.setInterpolator(new FastOutSlowInInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float)animation.getAnimatedValue()).floatValue();
                searchBar.setTranslationY(value);
                float progress = animation.getAnimatedFraction();
                int margin = (int) (horizontalMargin * progress);
                // The colour runs the other way: alpha goes from 72 back to the rest alpha and
                // grey from 0 to 255. With rest alpha 24 at progress 0.25, for example, the alpha
                // is 24 + 36 = 60 and the grey is 63.
                int alphaIncrement = (int) (deltaAlpha * (1-progress));
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                layoutParams.height = startHeight - (int)(heightDelta * animation.getAnimatedFraction());
                int c = (int) (255 * progress);

                if(darkMode)
                    searchBar.setCardBackgroundColor(Color.argb(startAlpha + alphaIncrement,c,c,c));
                searchBar.setRadius(cornerRadius * progress);

                searchBar.requestLayout();
            }
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchBar.setVisibility(View.GONE);
                ((CardView)transition.getImage().getParent().getParent()).setVisibility(View.VISIBLE);
                if(getActivity()!=null&&getActivity().getFragmentManager()!=null)
                    getActivity().getFragmentManager().popBackStack();
            }
        });
        va.start();

    }

    /**
     * After the stub has been inflated, setting its visibility applies to the inflated empty view;
     * before inflation it only marks the stub itself as gone.
     */
    private void hideEmptyView() {
        emptyStub.setVisibility(View.GONE);
    }

    /**
     * Records the insets and, once the view exists, applies them. The bar sits 16 dp below the top
     * inset and the result wrapper 56 dp below it. The list is padded by the side insets and by
     * the bottom inset plus the bottom bar height. When called from newInstance nothing is laid
     * out yet, so onCreateView calls it again.
     */
    @Override
    public void setWindowInsets(ContainerLayout.WindowInsets windowInsets) {
        insets = windowInsets;

        if(searchBar!=null) {
            int padding = DisplayUtils.dpToPx(getActivity(), 16);
            ((ViewGroup.MarginLayoutParams) searchBar.getLayoutParams()).topMargin = padding + insets.top;
            searchBar.requestLayout();

            ((ViewGroup.MarginLayoutParams) searchView.getLayoutParams()).topMargin = insets.top;

            ((ViewGroup.MarginLayoutParams) views.findViewById(R.id.search_list_wrapper).getLayoutParams())
                    .topMargin=DisplayUtils.dpToPx(getActivity(),56) + insets.top;

            resultList.setPadding(insets.left,0,insets.right,insets.bottom+ getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
        }
    }

    /**
     * Routes a popup view-type choice to the screen that owns the long-pressed row's kind; any
     * other type reports false.
     */
    @Override
    public boolean onPopupItemSelected(int itemId) {
        switch (pressedItemType){
            case 3: // track
                return SongsFragment.saveViewType(itemId);
            case 4: // album
                return AlbumsFragment.saveViewType(itemId);
            case 5: // artist
                return ArtistsFragment.saveViewType(itemId);
        }
        return false;
    }

    @Override
    public void loadFolders() {
    }

    @Override
    public void onDetailVisibilityChanged(boolean isVisible) {

    }

    /**
     * Exit entry point; the whole exit runs in animateOut2.
     */
    @Override
    public void animateOut() {
        animateOut2();
    }

    /**
     * Called as the detail view starts to open; the detail fragment received this cover's
     * drawable, size and screen position in onItemClick. The bar, search view and list fade out
     * and shrink to 0.9 over 300 ms around pivot values taken from the list.
     */
    @Override
    public void onEnterStart() {
        //hide cover image on the clicked item
        clickedView.findViewById(R.id.iv_cover).setVisibility(View.INVISIBLE);

        FastOutSlowInInterpolator responseInterpolator = new FastOutSlowInInterpolator();

        searchBar.setPivotX(resultList.getPivotX());
        searchBar.setPivotY(resultList.getPivotY());

        searchView.setPivotX(resultList.getPivotX());
        searchView.setPivotY(resultList.getPivotY());

        searchBar.animate().alpha(0).scaleY(0.9f).setDuration(300).setInterpolator(responseInterpolator).start();
        searchView.animate().alpha(0).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(responseInterpolator).start();
        resultList.animate().alpha(0).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(responseInterpolator).start();
    }

    @Override
    public boolean isLayoutMenuItem(int id) {
        return false;
    }

    /**
     * Undoes the fades and scales of onEnterStart over 500 ms; the cover stays hidden until
     * onExitEnd.
     */
    @Override
    public void onExitStart() {
        FastOutSlowInInterpolator responseInterpolator = new FastOutSlowInInterpolator();

        searchBar.animate().alpha(1).scaleY(1).setDuration(500).setInterpolator(responseInterpolator).start();
        searchView.animate().alpha(1).scaleX(1).scaleY(1).setDuration(500).setInterpolator(responseInterpolator).start();
        resultList.animate().alpha(1).scaleX(1).scaleY(1).setDuration(500).setInterpolator(responseInterpolator).start();
    }

    /**
     * Pops the top back stack entry, the one added when the detail was opened, and clears
     * detailFragment so that hasSongsPanel turns false.
     */
    @Override
    public void onExitEnd() {
        //show cover image on the clicked item
        clickedView.findViewById(R.id.iv_cover).setVisibility(View.VISIBLE);
        getActivity().getFragmentManager().popBackStack();
        detailFragment = null;
    }

    @Override
    public boolean hasSongsPanel() {
        return detailFragment!=null;
    }

    /**
     * Does nothing without an open detail; otherwise asks the detail to run animateOut3.
     */
    @Override
    public void refreshSongs() {
        if(!hasSongsPanel())
            return;
        detailFragment.animateOut3();
    }

    @Override
    public void hideSongsPanel() {
    }

    @Override
    public void clearSelection() {
    }

    /**
     * Margin and radius are the resting values of the search card that the entry and exit
     * animations interpolate from and to. The EventBus registration here is paired with unregister
     * in onDestroy, so the subscription spans the fragment's lifetime, not only the view's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        horizontalMargin = DisplayUtils.dpToPx(getActivity(),16);
        cornerRadius = DisplayUtils.dpToPx(getActivity(),25);

        EventBus.getDefault().register(this);
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        views=inflater.inflate(R.layout.fragment_search,container,false);

        resultList = views.findViewById(R.id.list_search_result);
        emptyStub = views.findViewById(R.id.viewstub_empty_result);
        searchBar = views.findViewById(R.id.real_search_bar);
        searchIcon = views.findViewById(R.id.iv_searchbar_icon);
        summaryText = views.findViewById(R.id.tv_searchbar_summary);
        searchView = views.findViewById(R.id.search_view);
        searchInput = views.findViewById(R.id.et_search);

        // Makes this fragment's summary and icon the transition targets; both stay hidden until
        // animateEnter plays.
        transition.setSecondaryText(summaryText);
        transition.setSecondaryImage(searchIcon);

        if(isDarkTheme()||isHighContrast()){
            searchAlpha = 24;
        }else {
            searchAlpha = 255;
        }
        Log.d("alpha","search bar alpha:"+searchAlpha);
        // Light themes use opaque white; dark and high-contrast themes use white at alpha 24, so
        // most of what is behind the bar shows through.
        searchBar.setCardBackgroundColor(Color.argb(searchAlpha,255,255,255));
        if(searchAlpha == 255){
            searchBar.setCardBackgroundColor(Color.WHITE);
        }

        if(!isDarkTheme()&&isHighContrast()){
            searchBar.setCardElevation(0f);
        }
        Log.d("alpha","nigh mode:"+isDarkTheme()+" custom:"+isHighContrast());
        AppResourcesLoader loader = AppResourcesLoader.getInstance();
        searchIcon.setImageDrawable(loader.createDrawable(getActivity(),R.drawable.ic_search,isDarkTheme()||isHighContrast() ? Color.WHITE : Color.BLACK,true));

        int colorSummary = getActivity().getResources().getColor(isDarkTheme() ? R.color.title_text_secondary_night : (isHighContrast() ? R.color.text_color_summary_night : R.color.title_text_secondary));
        summaryText.setTextColor(colorSummary);

        if(insets!=null)
            setWindowInsets(insets);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Send, Done or an Enter key only closes the keyboard and drops focus; the search
                // itself runs on each text change.
                if (i == EditorInfo.IME_ACTION_SEND
                        || i == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    KeyboardUtils.hideKeyboard(searchInput);
                    searchInput.clearFocus();
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field restores the summary and clears all three result lists without
                // querying. Whitespace-only text, such as three spaces, hides the summary but runs
                // no search, so earlier results stay on screen.
                String finalQuery = s.toString();

                if(TextUtils.isEmpty(finalQuery)){
                    summaryText.setVisibility(View.VISIBLE);
                    hideEmptyView();
                    adapter.setTracks(new ArrayList<Track>());
                    adapter.setAlbums(new ArrayList<NamedItem>());
                    adapter.setArtists(new ArrayList<NameSortItem>());
                } else {
                    summaryText.setVisibility(View.GONE);

                    if(!TextUtils.isEmpty(finalQuery.trim()))
                        search(s.toString());
                }
            }
        });

        adapter = new MixedLibraryAdapter(getActivity(),isDarkTheme() || isHighContrast());

        resultList.setAdapter(adapter);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Album (4) and artist (5) rows open a SubSongsFragment on top. It receives the
                // cover's drawable, size and screen position, the row's bottom and this fragment
                // as the callback, and its entry is added to the back stack that onExitEnd pops. A
                // track row (3) is added to playback and played.
                switch (adapter.getItemViewType(i)) {
                    case 4: // album
                        KeyboardUtils.hideKeyboard(searchInput);
                        // Kept so that onEnterStart and onExitEnd can hide and restore this row's
                        // cover.
                        clickedView = view;
                        NamedItem albumItem = (NamedItem) adapter.getItem(i);

                        ImageView cover = view.findViewById(R.id.iv_cover);
                        int[] location = StatusBarUtils.getLocationOnScreen(cover);

                        detailFragment = SubSongsFragment.newInstance(albumItem,cover.getDrawable(),insets,cover.getWidth(),cover.getHeight(),location[0],location[1],view.getBottom(),SearchFragment.this);

                        getActivity().getFragmentManager().beginTransaction().add(R.id.fragment_container,detailFragment)
                                .addToBackStack("album_songs").commit();
                        break;
                    case 5: // artist
                        KeyboardUtils.hideKeyboard(searchInput);
                        clickedView = view;
                        NameSortItem artistItem = (NameSortItem)adapter.getItem(i);

                        ImageView cover2 = view.findViewById(R.id.iv_cover);
                        int[] location2 = StatusBarUtils.getLocationOnScreen(cover2);

                        detailFragment = SubSongsFragment.newInstance(artistItem,cover2.getDrawable(),insets,cover2.getWidth(),cover2.getHeight(),location2[0],location2[1],view.getBottom(),SearchFragment.this);

                        getActivity().getFragmentManager().beginTransaction().add(R.id.fragment_container,detailFragment)
                                .addToBackStack("artist_songs").commit();
                        break;
                    case 3: // track
                        AudioPlaybackController.addAndPlay(((Track)adapter.getItem(i)));
                        break;
                }
            }
        });
        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Remembers which row and which kind was pressed, so the later menu choice can be
                // applied to it; the popup opens at the last raw touch point.
                longPressPosition = position;
                pressedItemType = adapter.getItemViewType(position);
                getPopupMenuHelper().show(view, touchX, touchY,AppSettings.isDarkModeActive(getActivity()));
                return true;
            }
        });

        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only records the point; returning false leaves the list's normal handling,
                // including clicks and long presses, untouched.
                touchX = motionEvent.getRawX();
                touchY = motionEvent.getRawY();
                return false;
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener removes itself, so a second tap during the exit cannot trigger the
                // back press again.
                searchIcon.setBackground(null);
                searchIcon.setOnClickListener(null);
                getActivity().onBackPressed();
            }
        });

        // Waits for the first pre-draw, when sizes and screen positions are known, to start
        // animateIn. The listener removes itself so it runs only once, and returning true lets
        // that frame draw.
        searchBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animateIn();

                searchBar.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        return views;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Releases the adapter and the list; the search callbacks and the list's end action check for
     * null because they can still fire after this.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();

        resultList.setAdapter(null);
        resultList = null;
        adapter = null;
    }

    /**
     * Reruns the current query when either of the two listed event types arrives, so the shown
     * results are refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        if (messageEvent.getType() == 63 || messageEvent.getType() == 64) {
            String query = searchInput.getText().toString();
            search(query);
        }
    }

    /**
     * Applies the chosen menu item to the long-pressed row using the handler for that row's type;
     * the base class still receives the item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (pressedItemType){
            case 3: // track
                Track song2 = (Track) adapter.getItem(longPressPosition);
                SongsFragment.handleMenuItem(item, getActivity(),isDarkTheme(),null,null,-1,song2);
                break;
            case 4: // album
                NamedItem album = (NamedItem) adapter.getItem(longPressPosition);
               AlbumsFragment.handleMenuItem(item, getActivity(), album);
                break;
            case 5: // artist
                NameSortItem artist = (NameSortItem)adapter.getItem(longPressPosition);
                ArtistsFragment.handleMenuItem(item, getActivity(), artist);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first call inflates the stub into emptyView. Later calls find the stub detached from its
     * parent and make the inflated view visible again through the stub. Returns early if
     * onCreateView has not found the stub yet.
     */
    @Override
    public void showEmptyView(){
        if(emptyStub==null)
            return;
        if(emptyStub.getParent()!=null)
            emptyView = emptyStub.inflate();
        else
            emptyStub.setVisibility(View.VISIBLE);
    }
}
