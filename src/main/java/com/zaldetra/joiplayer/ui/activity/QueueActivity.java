/*
 * Shows the playback queue as an overlay list over a fading background. Tapping a track plays it,
 * dragging reorders it, and swiping removes it with an undo snackbar; a long press starts a
 * multi-select mode whose title bar can add the selection to a playlist. onCreate wraps
 * QueueAdapter in the drag-drop and swipe managers and seeds it with either the current track
 * alone (the temporary queue, with a card to close it) or the controller's full queue. Reorders,
 * removals and undos go back to AudioPlaybackController through applyQueue, and queue events from
 * EventBus refresh the list. finish is routed through animateClose, so the window closes only
 * after the fade-out.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.adapter.QueueAdapter;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.LocaleHelper;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueueActivity extends Activity implements View.OnClickListener{
	private ContainerLayout rootLayout;
	/**
	 * Last insets delivered to rootLayout; null until the first inset pass has run.
	 */
	private ContainerLayout.WindowInsets insets;
	private View titleBar;
	private TextView chooseMenuTitle;
	private CardView closeTempQueueCard;
	private TextView closeTempQueueText;
	private ImageButton cancelButton;
	private ImageButton addToButton;
	private FastScrollRecyclerView queueList;
	private QueueAdapter queueAdapter;
	private ColorDrawable backgroundDrawable;
	/**
	 * True when night mode or dark mode is on; selects the night theme, the black background and
	 * the fast-scroll colours, and skips the light status-bar toggling.
	 */
	private boolean isNight;
	/**
	 * True while the selection title bar is shown; taps then toggle selection instead of playing,
	 * and back hides the bar instead of closing.
	 */
	private boolean menuVisible;
	/**
	 * True when the list was seeded with only the current track; decides whether the
	 * close-temporary-queue card is expanded on open and collapsed on close.
	 */
	private boolean tempQueueActive;
	private boolean userScrolled;
	/**
	 * Format string from resources, filled with the selection count for the title bar text.
	 */
	private String selectedText;
	private int titleBarHeight;
	/**
	 * Makes finish run its closing animation only once, however many times it is called.
	 */
	private boolean finishing;
	private List<Track> queueTracks;
	/**
	 * Set by the adapter's removal callback and consumed by the item animator once the remove
	 * animation ends, which then shows the undo snackbar.
	 */
	private boolean itemRemoved;
	private int removedPosition;
	/**
	 * Blocks a second undo from the same snackbar until it is dismissed.
	 */
	private boolean undoing;
	/**
	 * Position of the playing track within queueTracks; the list is scrolled to it on open.
	 */
	private int currentIndex;
	private RecyclerView.Adapter wrappedAdapter;
	private LinearLayoutManager layoutManager;
    // 拖拽管理器
	private RecyclerViewDragDropManager dragDropManager;
	private com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager swipeManager;
	private com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager touchGuardManager;
	/**
	 * Drop callback that publishes the adapter's new order through applyQueue.
	 */
	private DragSortListView.DropListener dragListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			applyQueue();
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};

	/**
	 * Speed is linear up to 0.8 (position 0.5 gives 5) and then jumps to item count divided by
	 * 0.001, so 50 items give 50000.
	 */
	private DragSortListView.DragScrollProfile dragSpeedAdjuster = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float position, long l) {
			if (position > 0.8f) {
				return queueAdapter.getItemCount() / 0.001f;
			}
			return position * 10;
		}
	};

	/**
	 * Only logs the action of each broadcast it receives.
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AudioPlaybackService", intent.getAction());
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrap(newBase));
	}

	/**
	 * Closing first plays animateClose, whose end listener calls the real Activity.finish; later
	 * calls return at once because finishing is already set, including the one made by
	 * super.onBackPressed.
	 */
	@Override
	public void finish() {
		if (finishing) {
			return;
		}
		finishing = true;
		animateClose();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode; only a second back closes the screen.
		if (menuVisible) {
			hideTitleBar();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Enters selection mode: drag is turned off so presses select rows, the list's top padding
	 * grows by one bar height so rows clear the bar, and the bar slides down from above the status
	 * bar inset, e.g. 24 + 56 = 80 px up. hideTitleBar undoes each step, so the two must stay
	 * paired or the padding drifts by one bar height per unmatched call.
	 */
	private void showTitleBar() {
		menuVisible = true;
		if (!isNight) {
			// In day mode the light status-bar flag is cleared while the bar is shown;
			// hideTitleBar sets it again.
			StatusBarUtils.clearLightStatusBar(rootLayout);
		}
		queueAdapter.setDragEnabled(false);
		int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		queueList.setPadding(0, queueList.getPaddingTop() + titleBarHeight, 0, queueList.getPaddingBottom());
		titleBar.setVisibility(View.VISIBLE);
		titleBar.setTranslationY(-(insets.top + titleBarHeight));
		titleBar.animate()
				.translationY(0)
				.setDuration(400)
				.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {
					}
				})
				.start();
	}

	/**
	 * Flips one row in or out of the adapter's pending set and updates the count. Long-pressing
	 * row 3 gives a count of 1; tapping row 3 again gives 0, which leaves selection mode.
	 */
	private void toggleSelection(int position) {
		if (queueAdapter.isDragEnabled()) {
			queueAdapter.setDragEnabled(false);
		}
		if (!queueAdapter.isPending(position)) {
			queueAdapter.addPending(position);
		} else {
			queueAdapter.removePending(position);
		}
		int size = queueAdapter.getPendingTracks().size();
		chooseMenuTitle.setText(String.format(selectedText, size));
		if (size == 0) {
			hideTitleBar();
		}
	}

	private void hideTitleBar() {
		menuVisible = false;
		if (!isNight) {
			StatusBarUtils.setLightStatusBar(rootLayout);
		}
		queueAdapter.setDragEnabled(true);
		// Pending tracks are cleared and every row rebound, so no row keeps its selected look.
		queueAdapter.getPendingTracks().clear();
		queueAdapter.notifyDataSetChanged();
		int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		queueList.setPadding(0, queueList.getPaddingTop() - titleBarHeight, 0, queueList.getPaddingBottom());
		// Slides the bar up by its own height and sets it GONE only when the slide ends.
		titleBar.animate()
				.translationY(-titleBar.getHeight())
				.setDuration(400)
				.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						titleBar.setVisibility(View.GONE);
					}
				})
				.start();
	}

	/**
	 * Hands the adapter's current track list to the controller; called on the main thread after
	 * drags and undo, and on a background thread after a removal.
	 */
	private void applyQueue() {
		AudioPlaybackController.setQueue(queueAdapter.getTracks());
	}

	private void fadeInBackground() {
		// Alpha ends at 220 of 255, the same value animateClose starts from and onCreate sets
		// directly after recreation.
		ObjectAnimator animator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0, 220);
		animator.setDuration(500);
		animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The close card is expanded only after the background has finished fading in.
				if (tempQueueActive) {
					expandCloseTempQueue();
				}
			}
		});
		animator.start();
	}

	/**
	 * The text's full width is read before it is collapsed to 0, which needs it already laid out;
	 * onCreate sets the card INVISIBLE rather than GONE, so it is still measured. The card pops in
	 * by scale, then after 200 ms the width and right margin grow together, e.g. width 300 at
	 * value 0.5 gives 150 px and half of 16 dp margin.
	 */
	private void expandCloseTempQueue() {
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) closeTempQueueText.getLayoutParams();
		final int fullWidth = closeTempQueueText.getWidth();
		final int fullRightMargin = DisplayUtils.dpToPx(this, 16);
		lp.width = 0;
		closeTempQueueText.requestLayout();
		closeTempQueueCard.setVisibility(View.VISIBLE);
		closeTempQueueCard.setScaleX(0);
		closeTempQueueCard.setScaleY(0);
		closeTempQueueCard.animate()
				.setDuration(300)
				.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
				.scaleX(1)
				.scaleY(1)
				.start();
		ValueAnimator heightAnimator = ValueAnimator.ofFloat(0f, 1f);
		heightAnimator.setDuration(400);
		heightAnimator.setStartDelay(200);
		heightAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				lp.width = (int) (fullWidth * value);
				lp.rightMargin = (int) (fullRightMargin * value);
				closeTempQueueText.requestLayout();
			}
		});
		heightAnimator.start();
	}

	/**
	 * Mirrors the expansion: the card scales and fades out after a 100 ms delay while the text
	 * shrinks from its current width to 0 over 400 ms, and the card is set GONE when the shrink
	 * ends.
	 */
	private void collapseCloseTempQueue() {
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) closeTempQueueText.getLayoutParams();
		final int fullWidth = closeTempQueueText.getWidth();
		final int fullRightMargin = DisplayUtils.dpToPx(this, 16);
		closeTempQueueCard.animate()
				.setDuration(300)
				.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
				.scaleX(0)
				.scaleY(0)
				.alpha(0)
				.setStartDelay(100)
				.start();
		ValueAnimator heightAnimator = ValueAnimator.ofFloat(1f, 0f);
		heightAnimator.setDuration(400);
		heightAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				lp.width = (int) (fullWidth * value);
				lp.rightMargin = (int) (fullRightMargin * value);
				closeTempQueueText.requestLayout();
			}
		});
		heightAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				closeTempQueueCard.setVisibility(View.GONE);
			}
		});
		heightAnimator.start();
	}

	/**
	 * Runs the close: list input is disabled and the list fades in 300 ms, the background goes
	 * from 220 to 0 in 400 ms, and only then is the activity finished with no transition
	 * animation.
	 */
	private void animateClose() {
		queueList.setEnabled(false);
		queueList.animate()
				.alpha(0)
				.setDuration(300)
				.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
				.start();
		ObjectAnimator animator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 220, 0);
		animator.setDuration(400);
		animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Calls Activity.finish directly, because the overridden finish would return early
				// now that finishing is set.
				QueueActivity.super.finish();
				overridePendingTransition(0, 0);
			}
		});
		animator.start();
		if (tempQueueActive) {
			collapseCloseTempQueue();
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.cardview_close_temp_queue:
				// The flag is cleared first so a second tap does nothing; playback restarts at the
				// controller's queue index after 400 ms, once the collapse has run.
				if (tempQueueActive) {
					tempQueueActive = false;
					collapseCloseTempQueue();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AudioPlaybackController.playIndex(AudioPlaybackController.getQueueIndex(), false);
						}
					}, 400);
				}
				break;
			case R.id.btn_menu_cancel:
				hideTitleBar();
				break;
			case R.id.btn_menu_add_to:
				// Builds one id per selected track for PlaylistsActivity. A cue track is written
				// as path, a bar and its offset, e.g. a.flac with offset 1200 gives a.flac|1200,
				// so tracks sharing one file stay distinct; any other track is its path alone.
				List<Track> selectedTracks = queueAdapter.getPendingTracks();
				int size = selectedTracks.size();
				String[] ids = new String[size];
				for (int i=0; i<size; i++) {
					Track track = selectedTracks.get(i);
					if (track.fromCue) {
						ids[i] = track.path + "|" + track.offset;
					} else {
						ids[i] = track.path;
					}
				}
				PlaylistsActivity.launch(this, ids);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate and setContentView so the night style is used
		// when the layout is inflated.
		isNight = AppSettings.isNightModeEnabled(this);
		isNight |= AppSettings.isDarkModeActive(this);
		if (isNight) {
			setTheme(R.style.Transparent_Night);
		}
		selectedText = getResources().getString(R.string._selected);
		titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queue);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		rootLayout = (ContainerLayout) findViewById(R.id.playinglist_root);
		queueList = (FastScrollRecyclerView) findViewById(R.id.rv_queue);
		titleBar = (View) findViewById(R.id.playinglist_title_bar);
		cancelButton = (ImageButton) findViewById(R.id.btn_menu_cancel);
		addToButton = (ImageButton) findViewById(R.id.btn_menu_add_to);
		chooseMenuTitle = (TextView)findViewById(R.id.tv_choose_menu_title);
		closeTempQueueCard = (CardView) findViewById(R.id.cardview_close_temp_queue);
		closeTempQueueText = (TextView) findViewById(R.id.tv_close_temp_queue);
		closeTempQueueCard.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		addToButton.setOnClickListener(this);
		AppResourcesLoader resourcesLoader = AppResourcesLoader.getInstance();
		cancelButton.setImageDrawable(resourcesLoader.createDrawable(this, R.drawable.ic_action_cancel, Color.WHITE, true));
		addToButton.setImageDrawable(resourcesLoader.createDrawable(this, R.drawable.ic_action_add, 0xffffffff, true));
		closeTempQueueCard.setVisibility(View.INVISIBLE);
		StatusBarUtils.setImmersive(this, rootLayout, isNight);
		// On Lollipop and later the task colour matches the window, and the layout is drawn behind
		// the status bar, and behind the navigation bar in portrait; the insets listener below
		// then pads content clear of the bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int backgroundColor = getResources().getColor(isNight ? R.color.window_background_night : android.R.color.white);
			setTaskDescription(new ActivityManager.TaskDescription(null, null, backgroundColor));
			int visibility = rootLayout.getSystemUiVisibility();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
				visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
			visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			AppSettings.isHideNavbarAtNowPlayingUi(this);
			rootLayout.setSystemUiVisibility(visibility);
		}
		// The window background whose alpha the open and close animations drive.
		backgroundDrawable = new ColorDrawable(isNight ? Color.BLACK : Color.WHITE);
		rootLayout.setBackground(backgroundDrawable);
		// Stores the insets, sizes the status-bar spacer, and lifts the close card 32 dp above the
		// bottom inset. List padding is reset only outside selection mode, because showTitleBar
		// has added a bar height to the top padding that this would overwrite.
		rootLayout.setOnApplyWindowInsetsListener(new ContainerLayout.WindowInsetsListener() {
			@Override
			public void onApplyWindowInsets(ContainerLayout.WindowInsets insets) {
				QueueActivity.this.insets = insets;
				View statusBarView = findViewById(R.id.view_status_bar);
				ViewGroup.MarginLayoutParams statusBarParams = (ViewGroup.MarginLayoutParams) statusBarView.getLayoutParams();
				statusBarParams.height = insets.top;
				if (!menuVisible) {
					queueList.setPadding(insets.left, insets.top, insets.right, insets.bottom);
				}
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) closeTempQueueCard.getLayoutParams();
				lp.bottomMargin = insets.bottom + DisplayUtils.dpToPx(QueueActivity.this, 32);
				closeTempQueueCard.requestLayout();
			}
		});
		// While item animations run, vertical scroll gestures are intercepted rather than reaching
		// the list.
		touchGuardManager = new com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager();
		touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
		touchGuardManager.setEnabled(true);
		layoutManager = new LinearLayoutManager(this) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return true;
			}
		};
		dragDropManager = new RecyclerViewDragDropManager();
		swipeManager = new com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager();
		queueAdapter = new QueueAdapter(this, isNight);
		// The drag-drop manager wraps the adapter, then the swipe manager wraps that. wrappedAdapter
		// is the outermost one, attached to the list and released in onDestroy.
		wrappedAdapter = dragDropManager.createWrappedAdapter(queueAdapter);
		wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);
		// After each item animation the holder's layer type is reset to none. If a removal was
		// flagged, the flag is consumed, the queue is published on a background thread and a
		// snackbar offering undo is shown.
		com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator animator = new com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator() {
			@Override
			public void onAnimationFinished(RecyclerView.ViewHolder holder) {
				super.onAnimationFinished(holder);
				holder.itemView.setLayerType(View.LAYER_TYPE_NONE, null);
				if (!itemRemoved) {
					return;
				}
				itemRemoved = false;
				// The position recorded at removal is used so undo can reinsert the item at the same place.
				final int position = removedPosition;
				Log.d("queue", "removed finished:" +  position);
				AsyncExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						applyQueue();
					}
				});
				// A duration of 0 is Snackbar.LENGTH_LONG; the bottom margin keeps it above the
				// navigation bar once insets are known.
				Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.removed_from_queue, 0);
				((ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams()).bottomMargin = insets == null ? 0 : insets.bottom;
				snackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undo reinserts the adapter's highlighted track at the recorded position
						// and republishes the queue; undoing stays true until the snackbar is
						// dismissed, so only one undo is applied per snackbar.
						if (undoing || queueAdapter.getTracks() == null) {
							return;
						}
						undoing = true;
						queueAdapter.getTracks().add(position, queueAdapter.getHighlightedTrack());
						queueAdapter.notifyItemInserted(position);
						applyQueue();
					}
				});
				snackbar.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						undoing = false;
					}
				});
				snackbar.show();
			}
		};
		// With change animations off, rows updated in place are rebound without a cross-fade.
		animator.setSupportsChangeAnimations(false);
		queueList.setLayoutManager(layoutManager);
		queueList.setAdapter(wrappedAdapter);
		queueList.setItemAnimator(animator);
		if (isNight) {
			queueList.setThumbInactiveColor(0x79FFFFFF);
			queueList.setTrackColor(0x28FFFFFF);
		}
		touchGuardManager.attachRecyclerView(queueList);
		swipeManager.attachRecyclerView(queueList);
		dragDropManager.attachRecyclerView(queueList);
		dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
			@Override
			public void onItemDragStarted(int position) {
				// Adapter item animations are skipped once a drag begins.
				queueAdapter.setSkipAnimation(true);
			}

			@Override
			public void onItemDragPositionChanged(int fromPosition, int toPosition) {

			}

			@Override
			public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
				// The queue is republished only when the item actually moved.
				if (fromPosition != toPosition) {
					applyQueue();
				}
			}

			@Override
			public void onItemDragMoveDistanceUpdated(int position, int indent) {

			}
		});
		// The list stays invisible until the posted runnable runs after layout, when it is already
		// scrolled to the current track.
		queueList.setAlpha(0);
		Track current = AudioPlaybackController.getCurrentTrack();
		// With a current track, the list holds only that track at index 0 and the temporary-queue
		// card is used; otherwise it shows the controller's whole queue at its index and the card
		// is hidden.
		if (current != null) {
			queueTracks = new ArrayList<Track>();
			queueTracks.add(current);
			currentIndex = 0;
			tempQueueActive = true;
		} else {
			closeTempQueueCard.setVisibility(View.GONE);
			queueTracks = AudioPlaybackController.getQueue();
			currentIndex = AudioPlaybackController.getQueueIndex();
			tempQueueActive = false;
		}
        queueAdapter.setData(queueTracks, false, 0, currentIndex);
		layoutManager.scrollToPositionWithOffset(currentIndex, 0);
		queueList.post(new Runnable() {
			@Override
			public void run() {
				queueList.setAlpha(1);
				// The items are set again with the flag true. layoutManager.findFirstVisibleItemPosition() is used as the
				// start when currentIndex exceeds it, otherwise currentIndex is used.
				if (currentIndex > layoutManager.findFirstVisibleItemPosition()) {
					Log.d("queue", "first pos:" + layoutManager.findFirstVisibleItemPosition());
					queueAdapter.setData(queueTracks, true, layoutManager.findFirstVisibleItemPosition(), currentIndex);
				} else {
					queueAdapter.setData(queueTracks, true, currentIndex, currentIndex);
				}

			}
		});
		// Starting a fast scroll marks userScrolled and turns off adapter item animations.
		queueList.setOnFastScrollStateChangeListener(new com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener() {
			@Override
			public void onFastScrollStart() {
				userScrolled = true;
				queueAdapter.setSkipAnimation(true);
			}

			@Override
			public void onFastScrollStop() {

			}
		});
		// Outside selection mode a tap plays that queue position; inside it the tap toggles the
		// row.
		queueAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (menuVisible) {
					toggleSelection(position);
				} else {
					AudioPlaybackController.playIndex(position, true);
				}
			}
		});
		// A long press opens selection mode if needed and selects the row; returning true consumes
		// the press.
		queueAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(View view, int position) {
				if (!menuVisible) {
					showTitleBar();
				}
				toggleSelection(position);
				return true;
			}
		});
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
		// Only records the removal; the snackbar waits until the remove animation finishes.
		queueAdapter.setOnItemRemovedListener(new QueueAdapter.OnItemRemovedListener() {
			@Override
			public void onItemRemoved(int position) {
				removedPosition = position;
				itemRemoved = true;
			}
		});
		// Any scroll state change marks userScrolled and turns off adapter item animations.
		queueList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				userScrolled = true;
				queueAdapter.setSkipAnimation(true);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		// On a fresh start the background fades in just before the first draw, and the listener
		// removes itself so this happens once. After recreation the end state is applied directly.
		if (savedInstanceState == null) {
			rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
					fadeInBackground();
					return true;
				}
			});
		} else {
			backgroundDrawable.setAlpha(220);
			if (tempQueueActive) {
				closeTempQueueCard.setVisibility(View.VISIBLE);
			}
		}
		// Registered for queue events here and unregistered in onDestroy.
		EventBus.getDefault().register(this);
	}

	/**
	 * Releases the drag, swipe and guard managers, detaches the animator and adapter from the
	 * list, then releases the adapter wrapper chain and drops the references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (dragDropManager != null) {
			dragDropManager.release();
			dragDropManager = null;
		}
		if (swipeManager != null) {
			swipeManager.release();
			swipeManager = null;
		}
		if (touchGuardManager != null) {
			touchGuardManager.release();
			touchGuardManager = null;
		}

		if (queueList != null) {
			queueList.setItemAnimator(null);
			queueList.setAdapter(null);
			queueList = null;
		}

		if (wrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(wrappedAdapter);
			wrappedAdapter = null;
		}
		queueAdapter = null;
		layoutManager = null;
	}

	/**
	 * For codes 71 and 72 the index is reloaded. If the controller's queue equals the shown list
	 * element by element, only the highlight moves; otherwise the full queue replaces the list. A
	 * temporary one-track list therefore equals the controller's queue only when that queue holds
	 * just that track.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event){
		if (event.getCode() == 71 || event.getCode() == 72) {
			currentIndex = AudioPlaybackController.getQueueIndex();
			List<Track> tracks = AudioPlaybackController.getQueue();
			if (queueTracks.equals(tracks)) {
				queueAdapter.setCurrentPosition(currentIndex);
			} else {
				queueTracks = AudioPlaybackController.getQueue();
				queueAdapter.setData(queueTracks, false, 0, currentIndex);
			}

		}

	}
}
