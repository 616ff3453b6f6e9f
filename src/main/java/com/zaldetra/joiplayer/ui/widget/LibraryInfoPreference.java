/*
 * A preference row that shows library statistics: tracks, albums, artists, folders and storage
 * size. Each setter stores a value and calls notifyChanged, which has the framework rebind the row
 * and run onBindView; values still at -1 are not shown. The track count is animated from its last
 * shown value to the new total. The animating and displayedTracks fields keep only one animation
 * running, and they chain another one when the total changed mid-animation.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

import java.text.DecimalFormat;

public class LibraryInfoPreference extends Preference {
    private TextView totalTracksView;
    private TextView totalAlbumsView;
    private TextView totalArtistsView;
    private TextView totalFoldersView;
    private TextView totalStorageView;
    /**
     * Target of the most recently started count animation; it is -1 before the first one.
     */
    private int displayedTracks = -1;
    private int totalTracks = -1;
    private int totalAlbums = -1;
    private int totalArtists = -1;
    private int totalFolders = -1;
    private long storageSize = -1;

    /**
     * firstUpdate makes the first animation count up from 0; animating blocks new animations while
     * one is running.
     */
    private boolean firstUpdate = true, animating = false;

    public LibraryInfoPreference(Context context) {
        super(context);
        initLayout();
    }

    public LibraryInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public LibraryInfoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }


    private void initLayout() {
        setLayoutResource(R.layout.preference_libraryinfo);
    }

    public void setTotalTracks(int count) {
        Log.d("TAG_NESTED", "setTotalTracks() total:" + displayedTracks + " count:" + count);
        this.totalTracks = count;
        notifyChanged();
    }

    public void setStorageSize(long size) {
        this.storageSize = size;
        notifyChanged();
    }
    public void setTotalAlbums(int count) {
        this.totalAlbums = count;
        notifyChanged();
    }

    public void setTotalArtists(int count) {
        this.totalArtists = count;
        notifyChanged();
    }

    public void setTotalFolders(int count) {
        this.totalFolders = count;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        // The views are looked up again on every bind. The update listener reads the
        // totalTracksView field, so it always writes to the most recently bound view.
        super.onBindView(view);
        totalTracksView = (TextView) view.findViewById(R.id.tv_total_tracks);
        totalAlbumsView = (TextView) view.findViewById(R.id.tv_total_albums);
        totalArtistsView = (TextView) view.findViewById(R.id.tv_total_artists);
        totalFoldersView = (TextView) view.findViewById(R.id.tv_total_folders);
        totalStorageView = (TextView) view.findViewById(R.id.tv_total_storage);

        if (totalTracks != -1) {
            // Example: showing 100, the total becomes 150. The count animates 100→150 over 500 ms,
            // and displayedTracks is set to 150 at once. A total of 160 arriving mid-animation is
            // left to the end listener, which sees 150 != 160 and rebinds to animate 150→160.
            if (!animating && displayedTracks != totalTracks) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(firstUpdate ? 0 : displayedTracks, totalTracks);
                valueAnimator.setDuration(500);
                valueAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int count = (int) animation.getAnimatedValue();
                        totalTracksView.setText(String.valueOf(count));
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        if (displayedTracks != totalTracks)
                            notifyChanged();
                        super.onAnimationEnd(animation);
                    }
                });
                valueAnimator.start();
                animating = true;
                displayedTracks = totalTracks;
                firstUpdate = false;
            } else if (displayedTracks == totalTracks) {
                totalTracksView.setText(String.valueOf(displayedTracks));
            }
        }
        if (totalAlbums != -1)
            totalAlbumsView.setText(String.valueOf(totalAlbums));
        if (totalArtists != -1)
            totalArtistsView.setText(String.valueOf(totalArtists));
        if (totalFolders != -1)
            totalFoldersView.setText(String.valueOf(totalFolders));
        if (storageSize != -1) {
            // Converts bytes to MiB with two decimals: 5,242,880 bytes shows 5.00. With the #.00
            // pattern, a value under 1 has no leading zero, so 524,288 bytes shows .50.
            DecimalFormat format = new DecimalFormat("#.00");
            totalStorageView.setText(format.format(storageSize / 1024f / 1024f));
        }

    }
}
