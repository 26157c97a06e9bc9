/*
 * Shows the details of an on-demand movie and sets up its watch and favorite buttons.
 * onActivityCreated reads the image types that create stored, binds the progress view and the
 * favorite toggle, and then calls fillInfo. fillInfo fills in genres and length, starts a
 * background thread that loads contributors, and prepares the watch button. An item with more than
 * one episode waits for TaskGetSeries to call onSeriesLoaded or onLoadError before the button is
 * usable. Favorite changes are passed on to the host activity, but only when it is a VodActivity
 * or a FavActivity.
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
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.SeriesAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

public class MovieDetailsFragment extends BaseDetailsFragment implements TaskGetSeries.IGetSeries {

  /**
   * Created only in onSeriesLoaded when the episode list has more than one entry. While it exists,
   * onResume refreshes the bookmark marks in its adapter.
   */
  private Dialog seriesDialog;
  private SeriesAdapter seriesAdapter;
  /**
   * Set when an episode is picked in the dialog, just before that episode is played.
   */
  private ContentService.ProgramGuideItem selectedEpisode = null;
  private List<ContentService.ProgramGuideItem> seriesList = null;

  private View pbWatch;

  public MovieDetailsFragment() {}

  /**
   * The item travels as its string form under "ProgramGuideItem". The VOD screenshot image types
   * match the defaults read back in onActivityCreated.
   */
  public static MovieDetailsFragment create(ContentService.OnDemandItem program) {
    MovieDetailsFragment fragment = new MovieDetailsFragment();
    Bundle args = new Bundle();
    args.putString("ProgramGuideItem", program.toString());
    args.putInt("PreviewImageType", AppCache.IMAGE_TYPE_VOD_SCREENSHOT);
    args.putInt("FullsizedImageType", AppCache.IMAGE_TYPE_VOD_FULL_SCREENSHOT);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void fillInfo() {
    super.fillInfo();

    TextView genresView =
        ((TextView) getView().findViewById(R.id.tv_genres));
    genresView.setText(TextUtils.getGenresString(getActivity(), mItem));

    TextView lengthView = (TextView) getView().findViewById(R.id.tv_length);
    // The length is counted in seconds. For example, 5400 gives 90 total minutes, which is over
    // 59, so the hour template gets 1 and 30. 3000 gives 50, so the minute template is used. Any
    // length under 60 shows 0 minutes.
    int length = mItem.length;
    int minutes = length / 60 % 60;
    int hours = length / 3600;

    if ((length / 60) > 59) {
      lengthView.setText(getString(R.string.movie_length_template_hr, hours, minutes));
    } else {
      lengthView.setText(getString(R.string.movie_length_template_min, minutes));
    }

    // The contributors request blocks, so it runs off the UI thread. loadContributors posts its
    // results back with runOnUiThread.
    new Thread(new Runnable() {

      @Override
      public void run() {
        loadContributors();
      }
    }).start();

    // Until onSeriesLoaded or onLoadError runs, the watch button shows only a progress indicator
    // and has no click handler set here.
    if (mItem.episodesCount > 1) {
      mBWatch.setText(null);
      pbWatch.setVisibility(View.VISIBLE);

      new TaskGetSeries(this, JsonService.ContentType.VOD, mItem.id, 0, 1).execute();
    } else {
      // Single-episode items play mItem directly, with no series request.
      bindWatchToItem();
    }
  }

  @Override
  protected void initCover() {
    AppCache.assignAsync(mIvCover, mItem.id, AppCache.IMAGE_TYPE_VOD, View.INVISIBLE, this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Both fallbacks match what create stores, so the arguments and the defaults agree.
    mPreviewType =
        getArguments().getInt(
            "PreviewImageType",
            AppCache.IMAGE_TYPE_VOD_SCREENSHOT);
    mScreenshotType =
        getArguments().getInt("FullsizedImageType",
            AppCache.IMAGE_TYPE_VOD_FULL_SCREENSHOT);

    // Must be bound before fillInfo runs, because fillInfo shows this view for multi-episode
    // items.
    pbWatch = getView().findViewById(R.id.pb_watch);

    // The listener chooses between delete and add from the bookmarked flag at the moment of the
    // click, so the button toggles the favorite.
    mOnFavButtonClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (mItem.bookmarked) {
          new TaskDeleteFavorites(MovieDetailsFragment.this, JsonService.ContentType.VOD, mItem).execute();
        } else {
          new TaskAddToFavorite(MovieDetailsFragment.this, JsonService.ContentType.VOD, mItem).execute();
        }
      }
    };

    // Runs last, after pbWatch and the favorite listener have been assigned.
    fillInfo();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_vod_movie_details, container, false);
    TypefaceTools.setAppDefaultTypeface(view);
    return view;
  }

  @Override
  protected void onFavUpdated() {
    // Any host other than these two activities is not told about the change.
    if (getActivity() != null) {
      if (getActivity() instanceof VodActivity) {
        ((VodActivity) getActivity()).updateItemFavStatus(mItem.id, mItem.bookmarked);
      } else if (getActivity() instanceof FavActivity) {
        ((FavActivity) getActivity()).updateItemFavStatus(mItem.id, mItem.bookmarked);
      }
    }
  }

  @Override
  protected void onPanelMoreInitialized(boolean fullInitialization) {
    super.onPanelMoreInitialized(fullInitialization);
    // In full mode, up focus from the panel stays on the panel, and down focus goes to the
    // screenshots when there are any. Left focus goes to the watch button, and all three buttons
    // point right to the panel.
    if (fullInitialization) {
      mIvPanelMore.setNextFocusUpId(R.id.iv_panel_more);
      if (mLlScreenshots.getChildCount() > 0) {
        mIvPanelMore.setNextFocusDownId(R.id.vg_screenshots);
        for (int i = 0; i < mLlScreenshots.getChildCount(); ++i) {
          mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.iv_panel_more);
        }
      } else {
        mIvPanelMore.setNextFocusDownId(R.id.iv_panel_more);
      }
      mIvPanelMore.setNextFocusLeftId(R.id.b_watch);
      mBWatch.setNextFocusRightId(R.id.iv_panel_more);
      mBFav.setNextFocusRightId(R.id.iv_panel_more);
      mBRate.setNextFocusRightId(R.id.iv_panel_more);
    } else {
      // In the partial mode the buttons point right to the screenshot strip. With no screenshots,
      // each button points right to itself, so right focus does not move.
      if (mLlScreenshots.getChildCount() > 0) {
        mBWatch.setNextFocusRightId(R.id.vg_screenshots);
        mBFav.setNextFocusRightId(R.id.vg_screenshots);
        mBRate.setNextFocusRightId(R.id.vg_screenshots);
        for (int i = 0; i < mLlScreenshots.getChildCount(); ++i) {
          mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.vg_screenshots);
        }
      } else {
        mBWatch.setNextFocusRightId(R.id.b_watch);
        mBFav.setNextFocusRightId(R.id.b_fav);
        mBRate.setNextFocusRightId(R.id.b_rate);
      }
    }
    // In both modes, left focus from the first screenshot goes back to the watch button.
    if (mLlScreenshots.getChildCount() > 0) {
      mLlScreenshots.getChildAt(0).setNextFocusLeftId(R.id.b_watch);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The bookmark marks are refreshed only once the episode dialog has been built, for example
    // when returning to the screen after an episode was played.
    if (seriesDialog != null && seriesAdapter != null) {
      seriesAdapter.updateBookmarkData();
    }
  }

  @Override
  public void onSeriesLoaded(final List<ContentService.ProgramGuideItem> programs) {
    // The task can finish after the fragment has left its activity, so the callback does nothing
    // then.
    if (getActivity() == null) {
      return;
    }
    seriesList = programs;

    // A list with one entry or none is treated as a plain movie.
    if (seriesList != null && seriesList.size() > 1) {
      mBWatch.setText(getString(R.string.button_episodes));
      pbWatch.setVisibility(View.GONE);
      seriesDialog = new Dialog(getActivity());
      seriesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      seriesDialog.setContentView(R.layout.dialog_series);

      seriesAdapter = new SeriesAdapter(getActivity());
      seriesAdapter.setPrograms(seriesList);
      final GuideList programsListView =
          (GuideList) seriesDialog.findViewById(R.id.programsListview);
      programsListView.setAdapter(seriesAdapter);
      // A click closes the dialog and then plays the episode at the list's current index. The
      // whole loaded list is passed along with it.
      programsListView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          seriesDialog.dismiss();
          final Activity activity = getActivity();
          if (activity == null) {
            return;
          }
          selectedEpisode = seriesAdapter.getItem(programsListView.getCurItemIndex());

          PlayProgramUtil.playVodEpisode(activity, selectedEpisode, programs);
        }
      });
      // From now on the watch button opens the dialog instead of playing anything.
      mBWatch.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (getActivity() == null) {
            return;
          }
          seriesDialog.show();
        }
      });
    } else {
      // mItem is changed so that it records a single episode, and watch plays mItem itself.
      mItem.episodesCount = 1;
      bindWatchToItem();
      mBWatch.setText(getString(R.string.button_watch));
      pbWatch.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCanceled() {}

  @Override
  public void onLoadError(int error) {
    if (getActivity() == null) {
      return;
    }
    // Without the episode list, watch plays mItem itself.
    bindWatchToItem();
    mBWatch.setText(getString(R.string.button_watch));
    pbWatch.setVisibility(View.GONE);
  }

  /**
   * Replaces any click listener set earlier on the watch button.
   */
  private void bindWatchToItem() {
    mBWatch.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        PlayProgramUtil.playVodProgram(activity, mItem);
      }
    });
  }

  /**
   * Runs on the worker thread started in fillInfo. sendRequest blocks that thread until the
   * request finishes. If the request fails, nothing in the view changes.
   */
  private void loadContributors() {
    if (getActivity() == null) {
      return;
    }
    JsonService.ProtoItem proto = new JsonService.ProtoItem();
    proto.contentType = mItem.contentType;
    proto.id = mItem.id;

    final ContentService.GetContributions result =
        ContentService.GetContributions.create(proto, TVApp.getSettings().getSsid());

    if (result.sendRequest()) {
      // The activity is checked again because it can go away while the request is running.
      final Activity activity = getActivity();
      if (activity == null) {
        return;
      }
      ContentService.Contribution[] response = result.response;

      final List<String> starsList = new ArrayList<String>();
      final List<String> directorsList = new ArrayList<String>();
      for (int i = 0; i < response.length; i++) {
        ContentService.Contribution c = response[i];
        // role id 2 marks a director, everything else is listed as a star
        if (c.role.id == 2) {
          // A director needs only one non-empty name part. For example, an empty first name with
          // "Smith" is still listed, as " Smith".
          if (!c.contributor.firstName.equals("") || !c.contributor.lastName.equals("")) {
            directorsList.add(c.contributor.firstName + " " + c.contributor.lastName);
          }
        } else {
          // A star needs both name parts, so a contributor with an empty last name is skipped.
          if (!c.contributor.firstName.equals("") && !c.contributor.lastName.equals("")) {
            starsList.add(c.contributor.firstName + " " + c.contributor.lastName);
          }
        }
      }

      // The names are joined with ", ". For example, ["A", "B"] gives "A, B", and an empty list
      // gives "".
      StringBuilder starsStrBuilder = new StringBuilder();
      for (int i = 0; i < starsList.size(); i++) {
        String star = starsList.get(i);
        starsStrBuilder.append(star);
        if (i < starsList.size() - 1) {
          starsStrBuilder.append(", ");
        }
      }
      final String starsStr = starsStrBuilder.toString();

      StringBuilder directorsStrBuilder = new StringBuilder();
      for (int i = 0; i < directorsList.size(); i++) {
        String director = directorsList.get(i);
        directorsStrBuilder.append(director);
        if (i < directorsList.size() - 1) {
          directorsStrBuilder.append(", ");
        }
      }
      final String directorsStr = directorsStrBuilder.toString();

      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // The fragment can lose its view before this runs.
          if (getView() == null) {
            return;
          }

          // When a group has no names, both its text and its title are hidden.
          final int starsCount = starsList.size();
          TextView starsTextView = (TextView) getView().findViewById(R.id.tv_stars_text);
          starsTextView.setText(starsStr);
          starsTextView.setVisibility(starsCount > 0 ? View.VISIBLE : View.GONE);
          getView().findViewById(R.id.tv_stars_title).setVisibility(
              starsCount > 0 ? View.VISIBLE : View.GONE);

          final int directorsCount = directorsList.size();
          TextView directorsTextView = (TextView) getView().findViewById(R.id.tv_director_text);
          directorsTextView.setText(directorsStr);
          directorsTextView.setVisibility(directorsCount > 0 ? View.VISIBLE : View.GONE);
          getView().findViewById(R.id.tv_director_title).setVisibility(
              directorsCount > 0 ? View.VISIBLE : View.GONE);

          // The whole contributors block is hidden only when both lists are empty. Nothing here
          // makes it visible again.
          if (starsCount == 0 && directorsCount == 0) {
            getView().findViewById(R.id.vg_contributors).setVisibility(View.GONE);
          }
        }
      });

    }
  }
}
