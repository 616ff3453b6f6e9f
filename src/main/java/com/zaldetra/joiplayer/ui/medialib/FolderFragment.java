/*
 * Shows the library's folders in a fast-scroll list or grid and opens a SubSongsFragment for a
 * tapped folder, animating between the two through the SubSongsCallback methods. onCreateView
 * builds the list, loads folders through LibraryManager once storage access allows it, and sets up
 * the tap, long-press and selection handlers. A long press stores the folder in selectedFolder and
 * opens the popup menu; onOptionsItemSelected then plays that folder, queues it or sends its
 * tracks to a playlist. While the songs panel is open, songsFragment is non-null, and selection
 * clearing and the theme go to it.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.PathEntry;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.activity.PlaylistsActivity;
import com.zaldetra.joiplayer.ui.adapter.FolderAdapter;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout.WindowInsets;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.List;

public class FolderFragment extends BaseContentFragment implements SubSongsFragment.SubSongsCallback {

    /**
     * The row last tapped to open songs. Its cover is hidden while the songs panel is open and
     * shown again in onExitEnd.
     */
    private View clickedView;

    /**
     * The values are stored on the new instance before it has a view; the insets and the
     * transition listener take effect once onActivityCreated runs.
     */
    public static FolderFragment newInstance(boolean darkTheme, WindowInsets windowInsets, ElementTransition transitionListener) {
        FolderFragment fragment=new FolderFragment();
        fragment.setDarkTheme(darkTheme);
        fragment.setWindowInsets(windowInsets);
        fragment.setTransitionListener(transitionListener);
        return fragment;
    }

    /**
     * Format string that is filled with the selected count for the action-mode title.
     */
    private String selectedFormat;
    private FastScrollRecyclerView folderList;
    private FolderAdapter folderAdapter;
    private SubSongsFragment songsFragment;
    /**
     * The folder chosen by the last long press; the popup menu actions act on it.
     */
    private PathEntry selectedFolder;
    /**
     * Set to null once folders are found, so the base class no longer treats the empty view as
     * available.
     */
    private ViewStub emptyViewStub;

    private void setupAdapter() {
        // A new adapter has no data yet and must be loaded; while write storage is denied, only a
        // permission request is made and loading waits.
        if(folderAdapter==null) {
            folderAdapter = new FolderAdapter(getActivity(), isDarkTheme() || isHighContrast());
            folderList.setAdapter(folderAdapter);

            if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                DisplayUtils.requestWriteStorage(getActivity());
            } else {
                loadFolders();
            }
        }else {
            // An existing adapter already holds its folders and is only reattached.
            folderList.setAdapter(folderAdapter);
        }

        int folderType=AppSettings.getFoldersLayout(getActivity());
        // Applies the saved layout; setLayoutType changes nothing when the adapter is already in
        // that mode.
        setLayoutType(folderType);
    }

    private void toggleSelection(int adapterPosition) {
        if (folderAdapter.isSelected(adapterPosition)) {
            folderAdapter.deselectItem(adapterPosition);
        } else {
            folderAdapter.selectItem(adapterPosition);
        }
        // Example: with 3 rows selected, the title becomes selectedFormat filled with 3.
        // Deselecting the last row leaves 0 and ends action mode.
        int selectedItemCount = folderAdapter.getSelectedItems().size();
        ((PlayerActivity) getActivity()).setMenuTitle(String.format(selectedFormat, selectedItemCount));
        if (folderAdapter.getSelectedItems().size() == 0) {
            ((PlayerActivity) getActivity()).exitActionMode();
        }
    }

    @Override
    public void setDarkTheme(boolean darkTheme) {
        // isDarkTheme() still holds the old value here because super is called last, so the
        // adapter is only updated when the theme actually changes.
        if (isDarkTheme() != darkTheme && folderAdapter != null) {
            folderAdapter.setNightMode(darkTheme || isHighContrast());
        }

        if (songsFragment != null) {
            songsFragment.setDarkTheme(darkTheme);
        }
        super.setDarkTheme(darkTheme);
    }

    @Override
    public boolean onPopupItemSelected(int itemId) {
        // The three menu items are reported as handled here; onOptionsItemSelected acts on the
        // same ids using selectedFolder.
        switch (itemId) {

            case R.id.popupmenu_item_play:

            case R.id.popupmenu_item_addtoplaylist:

            case R.id.popupmenu_item_addtoqueue:
                return true;
        }
        return false;
    }

    @Override
    public void loadFolders() {
        LibraryManager.getInstance(getActivity().getApplicationContext()).getFolders(new LibraryManager.ResultCallback<PathEntry>() {
            @Override
            public void onResult(List<PathEntry> tracks) {
                // A null or empty result shows the empty view only if it has not been inflated
                // yet, so a repeated empty load does not restart its animation.
                if(tracks==null || tracks.size()==0){
                    if(getEmptyTextView()==null) {
                        showEmptyView();
                    }
                }else {
                    // Hiding and clearing the stub also makes showEmptyView a no-op, and makes
                    // animateExit animate the list instead of the empty text.
                    if (emptyViewStub != null) {
                        emptyViewStub.setVisibility(View.GONE);
                        emptyViewStub = null;
                    }
                }
                // The adapter receives the result in every case, including a null or empty list.
                folderAdapter.setItems(tracks);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedFormat = getResources().getString(R.string._selected);

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_folder, container, false);
        folderList = (FastScrollRecyclerView) rootView.findViewById(R.id.rv_folders);
        emptyViewStub=(ViewStub)rootView.findViewById(R.id.viewstub_no_folders);

        // Lighter scrollbar thumb and track colours for dark or high-contrast backgrounds.
        if (isDarkTheme() || isHighContrast()) {
            folderList.setThumbInactiveColor(0x79FFFFFF);
            folderList.setTrackColor(0x28FFFFFF);
        }

        // setLayoutType in the base class casts the layout manager to GridLayoutManager, so the
        // list starts as a one-column grid.
        folderList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        folderList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // By the first pre-draw the list has its size, which animateEnter needs for its
                // pivot. The listener removes itself, so the entry animation runs only once.
                animateEnter();
                folderList.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        setupAdapter();

        folderAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int adapterPosition) {
                // In action mode a tap only toggles the row's selection and does not open the
                // folder.
                if (((PlayerActivity) getActivity()).isActionMode()) {
                    toggleSelection(adapterPosition);

                    return;
                }
                PathEntry folder = folderAdapter.getItem(adapterPosition);
                clickedView = v;
                ImageView coverView=(ImageView)v.findViewById(R.id.iv_cover);
                int[] coverLocation= StatusBarUtils.getLocationOnScreen(coverView);

                // The sub-fragment receives the cover drawable, the cover's size and screen
                // position, and the row bottom offset by the title-bar height, which together
                // describe where the tapped cover sits.
                songsFragment = SubSongsFragment.newInstance(folder, getWindowInsets(), coverView.getDrawable(), coverView.getWidth(), coverView.getHeight(), coverLocation[0],coverLocation[1], v.getBottom()+ getTitleBar().getHeight(), FolderFragment.this);
                // add rather than replace keeps this fragment underneath, so onEnterStart and
                // onExitStart can animate it; onExitEnd later pops this entry.
                getActivity().getFragmentManager().beginTransaction().add(R.id.fragment_container, songsFragment).addToBackStack("folder_songs").commit();
            }
        });
        folderAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int adapterPosition) {
                // Stored before the menu opens, because the chosen action arrives later in
                // onOptionsItemSelected.
                FolderFragment.this.selectedFolder = folderAdapter.getItem(adapterPosition);
                getPopupMenuHelper().show(v ,folderAdapter.getLastTouchX(), StatusBarUtils.getLocationY(v), AppSettings.isDarkModeActive(getActivity()) );
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and its listeners drops references tied to the destroyed view. The
        // adapter is cleared, so the next setupAdapter creates a new one and reloads.
        folderList.setAdapter(null);
        folderList = null;
        folderAdapter.setOnItemClickListener(null);
        folderAdapter.setOnItemLongClickListener(null);
        folderAdapter = null;
    }

    @Override
    public void animateOut() {
        animateExit();
    }

    @Override
    public void onEnterStart() {
        // Relies on clickedView from the tap that opened the panel; this cover is hidden because
        // its drawable was handed to the sub-fragment.
        clickedView.findViewById(R.id.iv_cover).setVisibility(View.INVISIBLE);
        View titleBar= getTitleBar();
        // The title bar and the list fade out and shrink to 0.9 over 300 ms around the list's
        // pivot, with the title bar's pivot moved down by its own height.
        titleBar.setPivotX(folderList.getPivotX());
        titleBar.setPivotY(folderList.getPivotY()+titleBar.getHeight());
        titleBar.animate()
                .alpha(0.0f)
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(300)
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .start();
        folderList.animate()
                .alpha(0.0f)
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(300)
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .start();
    }

    @Override
    public void onExitStart() {
        View titleBar= getTitleBar();
        // Reverses onEnterStart over 500 ms, back to full alpha and scale.
        titleBar.animate()
                .alpha(1.0f)
                .scaleX(1)
                .scaleY(1)
                .setDuration(500)
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .start();
        folderList.animate()
                .alpha(1.0f)
                .scaleX(1)
                .scaleY(1)
                .setDuration(500)
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .start();
    }

    @Override
    public void onExitEnd() {
        clickedView.findViewById(R.id.iv_cover).setVisibility(View.VISIBLE);
        // Removes the songs back-stack entry and clears songsFragment, so hasSongsPanel becomes
        // false.
        getActivity().getFragmentManager().popBackStack();
        songsFragment= null;}

    @Override
    public boolean hasSongsPanel() {
        return songsFragment!=null;
    }

    @Override
    public void refreshSongs() {
        // Only valid while the songs panel is shown: it closes the panel.
        songsFragment.animateOut3();
    }

    @Override
    public int getTitleResId() {
        return R.string.folders;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_folders;
    }

    @Override
    public View getContentView() {
        return folderList;
    }

    @Override
    public ViewStub getEmptyViewStub() {
        return emptyViewStub;
    }

    @Override
    public int getEmptyTextResId() {
        return R.string.no_folders_found;
    }

    @Override
    public void hideSongsPanel() {
        if(songsFragment!=null){
            songsFragment.onReset();
        }
    }

    @Override
    public void clearSelection() {
        // While the songs panel is open, the selection belongs to it and not to the folder list.
        if(songsFragment!=null){
            songsFragment.clearSelection();
        }else {
            folderAdapter.clearSelection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.popupmenu_item_play:
                // selectedFolder is the folder stored by the last long press.
                AudioPlaybackController.playFolder(selectedFolder);
                break;
            case R.id.popupmenu_item_addtoqueue:
                AudioPlaybackController.addFolder(selectedFolder);
                break;
            case R.id.popupmenu_item_addtoplaylist:
                // Tracks are fetched asynchronously; the activity check skips the launch if the
                // fragment was detached in the meantime.
                LibraryManager.getInstance((Context) null).getFolderTracksAsync(selectedFolder, new LibraryManager.ResultCallback<Track>() {
                    @Override
                    public void onResult(List<Track> models) {
                        if (getActivity() == null) {
                            return;
                        }
                        String[] tracks=new String[models.size()];
                        for(int i=0;i<models.size();i++){
                            Track track = models.get(i);
                            // A track from a cue sheet gets its offset appended, so path /m/a.flac
                            // with offset 1200 becomes /m/a.flac|1200. Other tracks pass the plain
                            // path.
                            if(track.fromCue){
                                tracks[i]=track.path+"|"+track.offset;
                            }else {
                                tracks[i]=track.path;
                            }
                        }
                        PlaylistsActivity.launch(getActivity(),tracks);
                    }
                });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
