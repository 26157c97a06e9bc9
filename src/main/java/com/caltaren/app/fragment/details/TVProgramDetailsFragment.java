/*
 * Shows the details of a TV guide program, with the channel name from the local database, the air
 * date, the duration, a watch button, and a favorite toggle on DVR content. The rating bar and the
 * rate button are hidden. onActivityCreated reads the arguments and binds views, then calls
 * fillInfo, then disables rating and applies fullscreen focus when asked. Watch plays through
 * TvGuideActivity when that is the host, and through PlayProgramUtil otherwise. Focus wiring
 * points left to the guide list unless the fragment is fullscreen-optimized.
 */
package com.caltaren.app.fragment.details;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TVProgramDetailsFragment extends BaseDetailsFragment {

  private TextView channelNameView;
  private TextView programDateView;
  private TextView programDurationView;

  private boolean fullscreenOptimized;
  private DateFormat dateFormat;

  public TVProgramDetailsFragment() {}

  /**
   * fullScreen is stored as "FullscreenOptimized". It decides whether left focus leaves the
   * fragment for the program list.
   */
  public static TVProgramDetailsFragment create(ContentService.OnDemandItem program, boolean fullScreen) {
    TVProgramDetailsFragment fragment = new TVProgramDetailsFragment();
    Bundle args = new Bundle();
    args.putString("ProgramGuideItem", program.toString());

    args.putInt("PreviewImageType", AppCache.IMAGE_TYPE_VOD_SCREENSHOT);
    args.putInt("FullsizedImageType", AppCache.IMAGE_TYPE_VOD_FULL_SCREENSHOT);
    args.putBoolean("FullscreenOptimized", fullScreen);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void fillInfo() {
    super.fillInfo();

    // Uses the formatter built in onActivityCreated, which is set up before this method is called.
    programDateView.setText(dateFormat.format(mItem.recentAirTime.startTime));

    // Here the length is read as minutes. For example, 135 gives "02:15", and 45 gives "00:45".
    int length = mItem.length;
    int mins = length % 60;
    int hours = length / 60;

    programDurationView.setText(String.format("%02d:%02d", hours, mins));

    mBWatch.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        if (activity instanceof TvGuideActivity) {
          ((TvGuideActivity) getActivity()).playProgram();
        } else {
          PlayProgramUtil.playTvProgram(activity, mItem, JsonService.ContentType.DVR);
        }
      }
    });

    // Inside the guide, the watch button is hidden for an airing that is not archived. Other hosts
    // always show it.
    if (getActivity() instanceof TvGuideActivity) {
      if (!mItem.recentAirTime.archived) {
        mBWatch.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected void initCover() {
    AppCache.assignAsync(mIvCover, mItem.id, AppCache.IMAGE_TYPE_GUIDE_COVER, View.VISIBLE, this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // getBoolean returns false when the key is absent.
    fullscreenOptimized = getArguments().getBoolean("FullscreenOptimized");

    // The guide's defaults apply only when the arguments lack these keys. create always stores the
    // VOD screenshot types.
    mPreviewType =
        getArguments().getInt("PreviewImageType", AppCache.IMAGE_TYPE_GUIDE_COVER);
    mScreenshotType =
        getArguments().getInt("FullsizedImageType", AppCache.IMAGE_TYPE_GUIDE_FULL_SCREENSHOT);

    // Formats with the device's default locale.
    dateFormat = new SimpleDateFormat("d MMMM, HH:mm");

    channelNameView = (TextView) getView().findViewById(R.id.tv_channel_name);

    // The channel name is looked up in the local database by the airing's channel ID, as live TV
    // content.
    String channelName =
        DatabaseHelper.getInstance().getChannelName(
            mItem.recentAirTime.channelID,
            JsonService.ContentType.LiveTV);

    channelNameView.setText(channelName);

    programDateView = (TextView) getView().findViewById(R.id.tv_program_date);
    programDurationView = (TextView) getView().findViewById(R.id.tv_program_duration);

    getView().findViewById(R.id.rb_user_rating).setVisibility(View.GONE);

    mOnFavButtonClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (mItem.bookmarked) {
          new TaskDeleteFavorites(TVProgramDetailsFragment.this, JsonService.ContentType.DVR, mItem).execute();

        } else {
          new TaskAddToFavorite(TVProgramDetailsFragment.this, JsonService.ContentType.DVR, mItem).execute();
        }
      }
    };

    // Called after the date and duration views are bound, because fillInfo writes to them.
    fillInfo();

    // Runs after fillInfo, so these rate-button settings are the last ones applied.
    mBRate.setVisibility(View.GONE);
    mBRate.setText(null);
    mBRate.setOnClickListener(null);
    mBRate.setClickable(false);

    if (fullscreenOptimized) {
      optimizeForFullscreen();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view =
        inflater.inflate(R.layout.fragment_program_details, container, false);
    TypefaceTools.setAppDefaultTypeface(view);
    return view;
  }

  @Override
  protected void onFavUpdated() {
    // The local database copy is updated first, and the result is logged before the host activity
    // is told.
    Log.d("FAV_UPD",
        String.valueOf(DatabaseHelper.getInstance().updateFavStatus(mItem.id, mItem.bookmarked)));

    Activity activity = getActivity();
    if (activity != null) {
      if (activity instanceof TvGuideActivity) {
        ((TvGuideActivity) activity).updateItemFavStatus(mItem.id, mItem.bookmarked);
      } else if (activity instanceof FavActivity) {
        ((FavActivity) activity).updateItemFavStatus(mItem.id, mItem.bookmarked);
      }
    }
  }

  @Override
  protected void onPanelMoreInitialized(boolean fullInitialization) {
    super.onPanelMoreInitialized(fullInitialization);

    int programsList = R.id.programsListview;
    if (fullInitialization) {
      mIvPanelMore.setNextFocusUpId(R.id.b_fav);

      if (mLlScreenshots.getChildCount() > 0) {
        mIvPanelMore.setNextFocusDownId(R.id.vg_screenshots);
        for (int i = 0; i < mLlScreenshots.getChildCount(); ++i) {
          mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.iv_panel_more);
        }
      } else {
        mIvPanelMore.setNextFocusDownId(R.id.iv_panel_more);
      }
      // Outside fullscreen, left focus goes to the program list. In fullscreen it stays on the
      // panel.
      mIvPanelMore.setNextFocusLeftId(fullscreenOptimized ? R.id.iv_panel_more : programsList);
      mBFav.setNextFocusDownId(R.id.iv_panel_more);
    } else {
      if (mLlScreenshots.getChildCount() > 0) {
        mBFav.setNextFocusDownId(R.id.vg_screenshots);
        for (int i = 0; i < mLlScreenshots.getChildCount(); ++i) {
          mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.b_fav);
        }
      } else {
        mBFav.setNextFocusDownId(R.id.b_fav);
      }
    }

    if (mLlScreenshots.getChildCount() > 0) {
      // The first screenshot gets a fixed ID so that in fullscreen its left focus can point to
      // itself.
      mLlScreenshots.getChildAt(0).setId(R.id.first_screenshot);
      mLlScreenshots.getChildAt(0).setNextFocusLeftId(fullscreenOptimized ? R.id.first_screenshot
          : programsList);
    }
  }

  /**
   * Makes left focus on each button point to itself, so it never leaves the fragment.
   * onActivityCreated calls this when the fullscreen flag is set.
   */
  public void optimizeForFullscreen() {
    mBWatch.setNextFocusLeftId(R.id.b_watch);
    mBFav.setNextFocusLeftId(R.id.b_fav);
    mBRate.setNextFocusLeftId(R.id.b_rate);
  }
}
