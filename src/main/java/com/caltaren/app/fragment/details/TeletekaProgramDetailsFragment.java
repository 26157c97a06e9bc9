/*
 * Shows the details of one on-demand program of the ArcPlus content type: channel name, air time,
 * duration, cover image and a watch button, plus a favourite toggle and D-pad focus wiring. create
 * packs the item and image types into arguments, and onActivityCreated reads them back, binds the
 * views, installs the favourite click handler and only then calls fillInfo. For an item with
 * several episodes, fillInfo starts TaskGetSeries, and the IGetSeries callbacks turn the watch
 * button into either an episode picker dialog or a direct play button. The task callbacks,
 * onResume and the click handlers share seriesDialog and seriesAdapter.
 */
package com.caltaren.app.fragment.details;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.TtkActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.SeriesAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class TeletekaProgramDetailsFragment extends BaseDetailsFragment implements
        TaskGetSeries.IGetSeries {
	private TextView channelNameView;
	private TextView programDateView;
	private TextView durationView;
	private View watchProgressView;

	private DateFormat airTimeFormat;

	/**
	 * Both stay null until onSeriesLoaded receives more than one episode; onResume relies on that
	 * to tell whether an episode list exists.
	 */
	private Dialog seriesDialog;
	private SeriesAdapter seriesAdapter;

	/**
	 * When true, left focus from the buttons, the more-panel and the first screenshot points back
	 * at the view itself instead of moving to the programs list.
	 */
	private boolean fullscreenOptimized;

	/**
	 * Builds the fragment with all of its state in arguments. The ArcPlus screenshot image types
	 * stored here match the defaults read back in onActivityCreated.
	 */
	public static TeletekaProgramDetailsFragment create(ContentService.OnDemandItem item, boolean fullscreenOptimized) {
		TeletekaProgramDetailsFragment f = new TeletekaProgramDetailsFragment();
		Bundle b = new Bundle();
		b.putString("ProgramGuideItem", item.toString());
		b.putInt("PreviewImageType", AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT);
		b.putInt("FullsizedImageType", AppCache.IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT);
		b.putBoolean("FullscreenOptimized", fullscreenOptimized);
		f.setArguments(b);
		return f;
	}

	@Override
	protected void fillInfo() {
		super.fillInfo();

		String programDate = airTimeFormat.format(mItem.recentAirTime.startTime);
		programDateView.setText(programDate);

		// mItem.length is split into whole hours and leftover minutes, dropping any remainder
		// below a minute; for example 5400 gives 5400 / 3600 = 1 and 90 % 60 = 30, shown as 01:30.
		int hours = mItem.length / 3600;
		int minutes = mItem.length / 60 % 60;
		durationView.setText(String.format("%02d:%02d", hours, minutes));

		// With more than one episode, the watch button stays blank behind a progress bar until
		// onSeriesLoaded, onCanceled or onLoadError picks its label and action. Otherwise it plays
		// this item right away.
		if (mItem.episodesCount > 1) {
			mBWatch.setText(null);
			watchProgressView.setVisibility(View.VISIBLE);
			new TaskGetSeries(this, JsonService.ContentType.ArcPlus, mItem.id, 0, 1).execute();
		} else {
			bindWatchToItem();
		}
	}

	@Override
	protected void initCover() {
		AppCache.assignAsync(mIvCover, mItem.id, AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT, View.VISIBLE, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fullscreenOptimized = getArguments().getBoolean("FullscreenOptimized");
		mPreviewType = getArguments().getInt("PreviewImageType", AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT);
		mScreenshotType = getArguments().getInt("FullsizedImageType", AppCache.IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT);
		// The pattern takes the device's default locale, so month names follow the system
		// language.
		airTimeFormat = new SimpleDateFormat("d MMMM, HH:mm");
		channelNameView = (TextView) getView().findViewById(R.id.tv_channel_name);
		String channelName = DatabaseHelper.getInstance().getChannelName(mItem.recentAirTime.channelID, JsonService.ContentType.ArcPlus);
		channelNameView.setText(channelName);
		// A missing or empty channel name also hides the divider, so no separator is left next to
		// blank text.
		if(null == channelName || channelName.equals("")) {
			getView().findViewById(R.id.v_channel_divider).setVisibility(View.GONE);
		}
		programDateView = (TextView) getView().findViewById(R.id.tv_program_date);
		durationView = (TextView) getView().findViewById(R.id.tv_program_duration);
		watchProgressView = getView().findViewById(R.id.pb_watch);
		// The handler picks delete or add from the bookmarked flag as it stands at click time, so
		// each click toggles the current state.
		mOnFavButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItem.bookmarked) {
					TaskDeleteFavorites task = new TaskDeleteFavorites(TeletekaProgramDetailsFragment.this, JsonService.ContentType.ArcPlus, mItem);
					task.execute();
				} else {
					TaskAddToFavorite task = new TaskAddToFavorite(TeletekaProgramDetailsFragment.this, JsonService.ContentType.ArcPlus, mItem);
					task.execute();
				}

			}
		};
        // fillInfo writes into programDateView, durationView and watchProgressView, so it has to
        // run after the lookups above.
        fillInfo();
		// The fullscreen focus overrides come last so that they replace whatever focus targets the
		// earlier setup assigned.
		if(fullscreenOptimized){
		        optimizeForFullscreen();
		    }
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_program_details, container, false);
		TypefaceTools.setAppDefaultTypeface(rootView);
	    return rootView;
	}

	@Override
	protected void onFavUpdated() {
		Activity a = getActivity();
		if (a == null)
			return;

		// Only these two host types are told about the new bookmark state; any other host gets
		// nothing.
		if(a instanceof TtkActivity) {
			((TtkActivity) a).updateItemFavStatus(mItem.id, mItem.bookmarked);
		} else if(a instanceof FavActivity) {
			((FavActivity) a).updateItemFavStatus(mItem.id, mItem.bookmarked);
		}
	}

	@Override
	protected void onPanelMoreInitialized(boolean fullInitialization) {
		super.onPanelMoreInitialized(fullInitialization);

		int programsList = R.id.programsListview;
		// On full initialization the more-panel sits between the rate button and the screenshots
		// in the down chain; otherwise the rate button links straight to the screenshots.
		if (fullInitialization) {
			mIvPanelMore.setNextFocusUpId(R.id.b_rate);
			// With one screenshot or none, down focus from the panel points at itself, so D-pad
			// down does not move.
			if (mLlScreenshots.getChildCount() > 1) {
				mIvPanelMore.setNextFocusDownId(R.id.vg_screenshots);

				for (int i = 0; i < mLlScreenshots.getChildCount(); i++)
					mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.iv_panel_more);

			} else {
				mIvPanelMore.setNextFocusDownId(R.id.iv_panel_more);
			}
			mIvPanelMore.setNextFocusLeftId(fullscreenOptimized ? R.id.iv_panel_more: programsList);
			mBRate.setNextFocusDownId(R.id.iv_panel_more);
		} else {
			if (mLlScreenshots.getChildCount() > 1) {
				mBRate.setNextFocusDownId(R.id.vg_screenshots);

				for (int i = 0; i < mLlScreenshots.getChildCount(); i++)
					mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.b_rate);

			} else {
				mBRate.setNextFocusDownId(R.id.b_rate);
			}
		}

		if (mLlScreenshots.getChildCount() > 0) {
			// The first screenshot gets a fixed id so it can serve as a focus target, and left
			// from it leads to the programs list unless fullscreenOptimized is set.
			mLlScreenshots.getChildAt(0).setId(R.id.first_screenshot);
			mLlScreenshots.getChildAt(0).setNextFocusLeftId(fullscreenOptimized? R.id.first_screenshot : programsList);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The bookmark data in the episode list is re-read on every resume, but only once the
		// dialog and adapter have been built.
		if (seriesDialog != null && seriesAdapter != null) {
			seriesAdapter.updateBookmarkData();
		}
	}

	@Override
	public void onSeriesLoaded(List<ContentService.ProgramGuideItem> episodes) {
		// The task can finish after the fragment has left its activity, and getString and new
		// Dialog both need one, so the result is dropped.
		if (getActivity() == null)
			return;
		
		// A null list or one with a single entry is handled the same as a single-episode item.
		if ((episodes != null) && (episodes.size() > 1)) {
			mBWatch.setText(getString(R.string.button_episodes));
			watchProgressView.setVisibility(View.GONE);
			seriesDialog = new Dialog(getActivity());
			seriesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			seriesDialog.setContentView(R.layout.dialog_series);
			seriesAdapter = new SeriesAdapter(getActivity());
			seriesAdapter.setPrograms(episodes);
			final GuideList programs = (GuideList) seriesDialog.findViewById(R.id.programsListview);
			programs.setAdapter(seriesAdapter);
            // A click on the list dismisses the dialog first and then plays the entry at the
            // list's current index.
            programs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					seriesDialog.dismiss();
					Activity activity = getActivity();
					if (activity == null)
						return;
					PlayProgramUtil.playTtkProgram(activity, seriesAdapter.getItem(programs.getCurItemIndex()));
				}
			});
			mBWatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() == null)
						return;
					seriesDialog.show();
				}
			});
		} else {
			// Recording a single episode makes any later fillInfo call bind playback directly
			// instead of fetching the series again.
			mItem.episodesCount = 1;
			bindWatchToItem();

			mBWatch.setText(getString(R.string.button_watch));
			watchProgressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancel and error leave no episode list, so the button reverts to plain "watch" for this
	 * item.
	 */
	@Override
	public void onCanceled() {
		if (getActivity() == null)
			return;
		bindWatchToItem();
		mBWatch.setText(getString(R.string.button_watch));
		watchProgressView.setVisibility(View.GONE);
	}

	@Override
	public void onLoadError(int errorCode) {
		// An error gets the same treatment as a cancel, leaving a plain watch button for this
		// item.
		onCanceled();
	}

	/**
	 * Pointing each button's left focus at itself keeps D-pad left from leaving the button column
	 * when there is no programs list beside it.
	 */
	public void optimizeForFullscreen() {
	    mBWatch.setNextFocusLeftId(R.id.b_watch);
	    mBFav.setNextFocusLeftId(R.id.b_fav);
	    mBRate.setNextFocusLeftId(R.id.b_rate);
	}

	/**
	 * mItem is read when the button is clicked, not when the listener is bound.
	 */
	private void bindWatchToItem() {
		mBWatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity == null)
					return;
				PlayProgramUtil.playTtkProgram(activity, mItem);
			}
		});
	}
}
