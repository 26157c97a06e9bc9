/*
 * Loads the genre list for one content genre type on a background thread and passes it to the
 * listener set with setOnGenresLoadedListener. TV genres come from the local database while the
 * cache is under a day old; otherwise they come from the server. VOD results are saved in settings
 * and TV results in the database, and VOD lists also get client-made genres. onPostExecute reports
 * either the list or an error code, and addGenres lets subclasses extend the list after a
 * successful request.
 */
package com.caltaren.app.task.genres;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.iptvhub.app.R;

import java.util.Arrays;
import java.util.List;

public class TaskGetGenres extends AsyncTask<Void, ContentService.ContentGenres, Integer> {
	protected Context mContext;
	protected JsonService.ContentGenreType mContentGenreType;
	/**
	 * Filled by doInBackground and read in onPostExecute. The VOD path inserts into it, so the
	 * server's list must accept additions.
	 */
	protected List<ContentService.ContentGenre> mGenres;
	protected ILoadGenresTask mListener;

	public TaskGetGenres(Context context, JsonService.ContentGenreType contentGenreType) {
		mContext = context;
		mContentGenreType = contentGenreType;
	}

	/**
	 * Hook run on the background thread after a successful server request, once the type-specific
	 * steps are done. It does not run when genres come from the database.
	 */
	protected void addGenres() {

	}

	protected Integer doInBackground(Void... params) {
		boolean isSuccess = false;
		// TV genres are taken from the database while the cache is younger than one day
		if (mContentGenreType == JsonService.ContentGenreType.TVGenreType
			&& (System.currentTimeMillis() - TVApp.getSettings().getLong(Settings.KEY_LAST_TV_GENRES_CACHE) < DateUtils.DAY_IN_MILLIS)) {
			mGenres = DatabaseHelper.getInstance().getTvGenres();
			// An empty database falls through to the server request even while the cache is fresh.
			if (mGenres.size() != 0) {
				return BaseTask.RESULT_OK;
			}
		}

		// Reached for types other than TV, for a stale or zeroed TV cache time, and for an empty
		// database table.
		ContentService.GetClientContentGenres request = ContentService.GetClientContentGenres.create(TVApp.getSettings().getSsid(), mContentGenreType.getValue());
		isSuccess = request.sendRequest();
		if (isSuccess) {
			mGenres = request.response.genres;

			// Each of the three inserts goes to index 0, so the list starts New, Top 100, Week,
			// then the server genres, and ends with the eight day genres of the week.
			if (mContentGenreType == JsonService.ContentGenreType.VodGenreType) {
				TVApp.getSettings().saveVodGenres(request.response);

				addWeekGenres();
				addTop100Genre();
				addNewGenre();
			} else if (mContentGenreType == JsonService.ContentGenreType.TVGenreType) {
				DatabaseHelper.getInstance().refreshTvGenres(mGenres);
			}

			addGenres();
		}

		// RESULT_NO_INTERNET when the request recorded an exception, and RESULT_ERROR for any
		// other failure.
		return isSuccess ? BaseTask.RESULT_OK : request.requestException != null ? BaseTask.RESULT_NO_INTERNET : BaseTask.RESULT_ERROR;
	}

	private void addNewGenre(){
		ContentService.ContentGenre newGenre = new ContentService.ContentGenre();
		newGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_NEWEST;
		newGenre.parentID = 0;
		newGenre.name = mContext.getString(R.string.genre_new);
		mGenres.add(0, newGenre);
	}

	private void addTop100Genre(){
		ContentService.ContentGenre top100Genre = new ContentService.ContentGenre();
		top100Genre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_TOP100;
		top100Genre.parentID = 0;
		top100Genre.name = mContext.getString(R.string.genre_top_100);
		mGenres.add(0, top100Genre);
	}

	/**
	 * Puts Week at the front and appends its eight day children, today through seven days ago.
	 * Each child points back through parentID ON_DEMAND_REQUEST_ID_BY_WEEK, while Week lists the
	 * fixed IDs -5 through -12.
	 */
	private void addWeekGenres(){
		ContentService.ContentGenre weekGenre = new ContentService.ContentGenre();
		weekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		weekGenre.parentID = 0;
		weekGenre.name = mContext.getString(R.string.genre_week);
		// Arrays.asList gives a fixed-size list, so no child can be added to it later.
		weekGenre.childrenIDs = Arrays.asList(-5L, -6L, -7L, -8L, -9L, -10L, -11L, -12L);
		mGenres.add(0, weekGenre);

		ContentService.ContentGenre todayWeekGenre = new ContentService.ContentGenre();
		todayWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_TODAY;
		todayWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		todayWeekGenre.name = mContext.getString(R.string.genre_today);
		mGenres.add(todayWeekGenre);

		ContentService.ContentGenre yestWeekGenre = new ContentService.ContentGenre();
		yestWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_YESTERDAY;
		yestWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		yestWeekGenre.name = mContext.getString(R.string.genre_yesterday);
		mGenres.add(yestWeekGenre);

		ContentService.ContentGenre twoDaysAgoWeekGenre = new ContentService.ContentGenre();
		twoDaysAgoWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_2_DAYS_AGO;
		twoDaysAgoWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		twoDaysAgoWeekGenre.name = mContext.getString(R.string.genre_2_days_ago);
		mGenres.add(twoDaysAgoWeekGenre);

		ContentService.ContentGenre threeDaysAgoWeekGenre = new ContentService.ContentGenre();
		threeDaysAgoWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_3_DAYS_AGO;
		threeDaysAgoWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		threeDaysAgoWeekGenre.name = mContext.getString(R.string.genre_3_days_ago);
		mGenres.add(threeDaysAgoWeekGenre);

		ContentService.ContentGenre fourDaysAgoWeekGenre = new ContentService.ContentGenre();
		fourDaysAgoWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_4_DAYS_AGO;
		fourDaysAgoWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		fourDaysAgoWeekGenre.name = mContext.getString(R.string.genre_4_days_ago);
		mGenres.add(fourDaysAgoWeekGenre);

		ContentService.ContentGenre fiveDaysAgoWeekGenre = new ContentService.ContentGenre();
		fiveDaysAgoWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_5_DAYS_AGO;
		fiveDaysAgoWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		fiveDaysAgoWeekGenre.name = mContext.getString(R.string.genre_5_days_ago);
		mGenres.add(fiveDaysAgoWeekGenre);

		ContentService.ContentGenre sixDaysAgoWeekGenre = new ContentService.ContentGenre();
		sixDaysAgoWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_6_DAYS_AGO;
		sixDaysAgoWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		sixDaysAgoWeekGenre.name = mContext.getString(R.string.genre_6_days_ago);
		mGenres.add(sixDaysAgoWeekGenre);

		ContentService.ContentGenre sevenDaysAgoWeekGenre = new ContentService.ContentGenre();
		sevenDaysAgoWeekGenre.id = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_7_DAYS_AGO;
		sevenDaysAgoWeekGenre.parentID = ContentService.ContentGenre.ON_DEMAND_REQUEST_ID_BY_WEEK;
		sevenDaysAgoWeekGenre.name = mContext.getString(R.string.genre_7_days_ago);
		mGenres.add(sevenDaysAgoWeekGenre);
	}

	/**
	 * Runs instead of onPostExecute after a cancel, so the listener gets either onCanceled or one
	 * load result.
	 */
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onCanceled();
		}
	}

	protected void onPostExecute(Integer result) {
		if (result != BaseTask.RESULT_OK) {
			if (mListener != null) {
				mListener.onLoadError(result);
			}
		} else if (mListener != null) {
			mListener.onGenresLoaded(mGenres);
		}
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Must be set before the task finishes, because onPostExecute and onCancelled read the
	 * listener at that point.
	 */
	public void setOnGenresLoadedListener(ILoadGenresTask listener) {
		this.mListener = listener;
	}
}
