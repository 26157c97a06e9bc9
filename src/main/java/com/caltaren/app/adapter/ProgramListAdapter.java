/*
 * Holds one channel's program guide and renders each item with its start time, live and archived
 * marks, an info icon and day dividers. Paging works by whole days: when the selected position
 * nears either end, loadNewPage asks TaskGetGuide for the day before the first item or the day
 * after the last. onGuideLoaded passes the result to TaskProgramGuideUpdate, whose
 * onItemPropertiesUpdated callback merges the items, restores the selection and calls loadNewPage
 * again. The loading flag keeps one request in flight, results for another channel are dropped,
 * and minDate/maxDate shrink to the loaded edges when a request yields too little.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.TaskGetGuide;
import com.caltaren.app.task.TaskProgramGuideUpdate;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.MyDateFormat;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProgramListAdapter extends BaseAdapter implements TaskGetGuide.IGetGuideTask, GuideList.OnItemViewChangedListener, TaskProgramGuideUpdate.IProgramGuideUpdateTask {

	private List<ContentService.ProgramGuideItem> programs;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Set while a guide request is in flight; requestGuide drops new requests until a callback
	 * clears it.
	 */
	private boolean loading;
	/**
	 * Current paging bounds, checked by loadNewPage. They start from the defaults given to
	 * setMinDate and setMaxDate and are pinned to the loaded edge when a page comes back failed or
	 * too small.
	 */
	private Date minDate;
	private Date maxDate;
	private Date defaultMinDate;
	private Date defaultMaxDate;

	private int channelId;
	/**
	 * Reference time that calculateCurItemPosition uses to choose the selected program.
	 */
	private long curTime;
	private DateFormat timeFormat;
	private OnLiveProgramChangedListener liveChangeListener;

	private boolean prevPageLoading;
	private boolean nextPageLoading;
	/**
	 * Id of the program selected when a page was requested; after a merge it locates the same item
	 * at its new position. -1 means none.
	 */
	private int restoreItemId = -1;
	private int selectedPosition;
	private ILoadNextPage pageListener;
	/**
	 * Last position found live by updateStatus, or -1 after setPrograms; checkLive and
	 * getLiveProgram compare against it.
	 */
	private int livePosition = -1;

    public static interface ILoadNextPage {

        public void onLoadNextPage();
        public void onLoadPrevPage();
        public void onLoadComplete();
    }

	/**
	 * A program is live when now lies strictly between its start and its start plus length
	 * minutes. For example, a program starting at 20:00 with length 30 is live at 20:10 but not at
	 * 20:00 or 20:30. livePosition changes only for rows that have been bound.
	 */
	private void updateStatus(View convertView, ContentService.ProgramGuideItem program, int position) {
		ImageView iconRecorded = (ImageView) convertView.findViewById(R.id.iv_status_recorded);
		View iconLive = convertView.findViewById(R.id.iv_status_live);
		long timeNow = System.currentTimeMillis();
		long start = program.recentAirTime.startTime.getTime();
		boolean live = (start < timeNow) && (start + (program.length * 60000L) > timeNow);
		iconLive.setVisibility(live ? View.VISIBLE : View.INVISIBLE);
		// GONE removes the archived icon's space entirely when the airing isn't archived.
		iconRecorded.setVisibility(program.recentAirTime.archived ? View.VISIBLE : View.GONE);
		if (live) {
			livePosition = position;
		}
	}
	
	public ProgramListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		timeFormat = new MyDateFormat("HH:mm");
	}

	private void requestGuide(long offset) {
		// A second request while one is pending is dropped, and the remembered selection is
		// forgotten so the pending result won't restore it.
		if (loading) {
			restoreItemId = -1;
			return;
		}

		loading = true;

        // DateUtils turns the offset time into the bounds of the range to fetch. The task carries
        // the channel id so a result for another channel can be recognised on its return.
        new TaskGetGuide(context, this, DateUtils.getFromTime(offset), DateUtils.getToTime(offset), channelId).execute((Void) null);

	}
	
	/**
	 * Selects the last program that started at or before curTime, assuming items are in start-time
	 * order. It falls back to 0 when the list is empty or curTime is earlier than every start. For
	 * example, with starts at 10:00, 11:00 and 12:00, a curTime of 11:30 selects 1 and a curTime
	 * of 12:30 selects 2.
	 */
	public void calculateCurItemPosition() {
		selectedPosition = 0;
		
		int size = getCount();
		if (size == 0) return;
		
		int last = size - 1;
		if (getItem(last).recentAirTime.startTime.getTime() <= curTime) {
			selectedPosition = last;
			return;
		}		
		
		for (int i = 1; i < size; ++i) {
			if ((getItem(i).recentAirTime.startTime.getTime() > curTime) && (getItem(i - 1).recentAirTime.startTime.getTime() <= curTime)) {
				selectedPosition = i - 1;
				return;
			}
		}
		
	}

	/**
	 * Returns whether the item at position is live now. When that differs from the recorded
	 * livePosition (the item became live, or the recorded live item has ended), it refreshes the
	 * rows and notifies the listener, which must be set first.
	 */
	public boolean checkLive(int position) {
		ContentService.ProgramGuideItem item = programs.get(position);
		long timeNow = System.currentTimeMillis();
		long start = item.recentAirTime.startTime.getTime();
		if (start < timeNow && start + (item.length * 60000L) > timeNow) {
			if (position != livePosition) {
				notifyDataSetChanged();
				liveChangeListener.onLiveProgramChanged();
			}
			return true;
		} else {
			if (position == livePosition) {
				notifyDataSetChanged();
				liveChangeListener.onLiveProgramChanged();
			}
			return false;
		}
	}

	/**
	 * Builds "start-end", where end is the start plus length minutes; for example, a start of
	 * 20:00 with length 45 gives "20:00-20:45".
	 */
	public String formProgramSpanText(ContentService.ProgramGuideItem program) {
		return timeFormat.format(program.recentAirTime.startTime) + "-"
				+ timeFormat.format(new Date(program.recentAirTime.startTime.getTime() + program.length * 60000L));
	}
	
	public List<ContentService.ProgramGuideItem> getAllPrograms() {
		return programs;
	}
	
	@Override
	public int getCount() {
		return programs.size();
	}

	public int getCurChannelId() {
		return channelId;
	}
	
	public long getCurTime() {
		return curTime;
	}
	
	@Override
	public ContentService.ProgramGuideItem getItem(int position) {
		return programs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return programs.get(position).id;
	}
	
	public List<ContentService.ProgramGuideItem> getItems() {
		return programs;
	}

	/**
	 * Returns the recorded live item if it hasn't ended yet. Otherwise it refreshes the rows,
	 * notifies the listener and scans forward for the first later item airing now, returning null
	 * if none is found. livePosition must point at an item.
	 */
	public ContentService.ProgramGuideItem getLiveProgram() {
		ContentService.ProgramGuideItem live = programs.get(livePosition);
		long timeNow = System.currentTimeMillis();
		long stop = live.recentAirTime.startTime.getTime() + live.length * 60000L;

		if (stop > timeNow) return live;

		notifyDataSetChanged();
		liveChangeListener.onLiveProgramChanged();

		for (int i = livePosition + 1; i < programs.size(); ++i){
			live = programs.get(i);
			long start = live.recentAirTime.startTime.getTime();
			if (start < timeNow && start + live.length * 60000L > timeNow) return live;
		}
		return null;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public Date getMinDate() {
		return minDate;
	}

	public int getSelectedProgramPosition() {
		return selectedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_program, parent, false);
			TypefaceTools.setAppDefaultTypeface(convertView);
		}
		
		ContentService.ProgramGuideItem program = getItem(position);
		
		((TextView) convertView.findViewById(R.id.tv_program_time)).setText(timeFormat.format(program.recentAirTime.startTime));
		
		updateStatus(convertView, program, position);

		((TextView) convertView.findViewById(R.id.tv_title)).setText(program.name);
		
		ImageView ivInfo = (ImageView) convertView.findViewById(R.id.iv_info);
		// description must be non-null; an empty string hides the info icon and removes its space.
		if (program.description.equals("")) {
			ivInfo.setVisibility(View.GONE);
		} else {
			ivInfo.setImageResource(R.drawable.mark_info);
			ivInfo.setVisibility(View.VISIBLE);		
		}

		// A divider shows only where the next item starts on a different day, so dividers mark day
		// boundaries; the last row has no next item and gets none.
		if (position < getCount() - 1) {
			View vDivider = convertView.findViewById(R.id.v_bottom_divider);
			boolean atSameDay = DateUtils.sameDay(getItem(position).recentAirTime.startTime, getItem(position + 1).recentAirTime.startTime);
			vDivider.setVisibility(atSameDay ? View.INVISIBLE : View.VISIBLE);
		} else {
			convertView.findViewById(R.id.v_bottom_divider).setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public boolean hasInfo(int position) {
		return !getItem(position).description.equals("");
	}
	
	/**
	 * Remembers the selected item's id, then pages if the selection is within ITEMS_TO_EDGE of
	 * either end. Near the start it fetches the previous day, unless the first item already falls
	 * on minDate's day; near the end it fetches the next day, unless the last item falls on
	 * maxDate's day. Away from both edges nothing is requested and the remembered id is cleared.
	 * The list must be non-empty and the page listener set.
	 */
	public void loadNewPage() {
		restoreItemId = (int) getItemId(selectedPosition);
		if (selectedPosition <= GuideList.ITEMS_TO_EDGE) {
			if (DateUtils.sameDay(getItem(0).recentAirTime.startTime, minDate)) return;

			prevPageLoading = true;
            pageListener.onLoadPrevPage();
			// 86400000 ms is one day, so the request is for the day before the first item.
			requestGuide(getItem(0).recentAirTime.startTime.getTime() - 86400000L);
		} else if (selectedPosition >= getCount() - 1 - GuideList.ITEMS_TO_EDGE) {
			// Compares the last item's day with maxDate, as the day before compares the first.
			if (DateUtils.sameDay(getItem(getCount() - 1).recentAirTime.startTime, maxDate)) return;
			
			nextPageLoading = true;
            pageListener.onLoadNextPage();
			requestGuide(getItem(getCount() - 1).recentAirTime.startTime.getTime() + 86400000L);
		} else {
			restoreItemId = -1;
		}
	}
	
	/**
	 * A batch that starts before the current first item is a previous-day page and is prepended;
	 * any other batch is appended. The batch goes in as one block and is not interleaved.
	 */
	private void mergePrograms(List<ContentService.ProgramGuideItem> guideItemsUpdated) {
		if (guideItemsUpdated.get(0).recentAirTime.startTime.before(getItem(0).recentAirTime.startTime)) {
			programs.addAll(0, guideItemsUpdated);
		} else {
			programs.addAll(guideItemsUpdated);
		}		
	}
		
	@Override
	public void onCanceled() {
		// Clearing all three flags lets the next loadNewPage call send a request again.
		prevPageLoading = nextPageLoading = loading = false;
        pageListener.onLoadComplete();
	}

	@Override
	public void onGuideLoaded(TaskGetGuide task, int resultCode, List<ContentService.ProgramGuideItem> guideItemsUpdated) {
		// A result for a channel other than the current one is discarded, and the loading state is
		// cleared.
		if (task.getChannelId() != channelId) {
			prevPageLoading = nextPageLoading = loading = false;
            pageListener.onLoadComplete();
			return;
		}
		
		// A failed result, or one with fewer than two items, is treated as the end of the guide in
		// that direction. The bound is pinned to the edge item's start so loadNewPage's sameDay
		// check stops further requests that way.
		if ((resultCode != BaseTask.RESULT_OK) || (guideItemsUpdated.size() == 0) || (guideItemsUpdated.size() == 1)) {
			if (prevPageLoading) {
				minDate = new Date(getItem(0).recentAirTime.startTime.getTime());
				prevPageLoading = false;
			}
			if (nextPageLoading) {
				maxDate = new Date(getItem(getCount() - 1).recentAirTime.startTime.getTime());
				nextPageLoading = false;
			}
			loading = false;

            pageListener.onLoadComplete();
			return;
		}
		
		// As in setPrograms, drops a leading item whose day differs from the next item's, so the
		// batch starts on a whole day.
		if (!DateUtils.sameDay(guideItemsUpdated.get(0).recentAirTime.startTime, guideItemsUpdated.get(1).recentAirTime.startTime)) {
			guideItemsUpdated.remove(0);
		}

		// A second task fetches item properties; its callback onItemPropertiesUpdated performs the
		// merge.
		new TaskProgramGuideUpdate(guideItemsUpdated, context, this, task.getChannelId(), task.getFromTime(), task.getToTime()).execute((Void) null);
	}

	@Override
	public void onItemPropertiesUpdated(final int channelId, long fromTime, boolean loadMore, List<ContentService.ProgramGuideItem> guideItemsUpdated) {
		if (this.channelId != channelId) {
			prevPageLoading = nextPageLoading = loading = false;
            pageListener.onLoadComplete();
			return;
		}
		
		// The merge must come before the search for restoreItemId, because prepending shifts every
		// position.
		mergePrograms(guideItemsUpdated);
		
		// -1 means not found yet; if the remembered id isn't in the list, selection falls back to
		// the curTime-based position.
		selectedPosition = -1;

		if (restoreItemId != -1) {
			int size = getCount();
			for (int i = 0; i < size; ++i) {
				if (getItem(i).id == restoreItemId) {
					selectedPosition = i;
					restoreItemId = -1;
					break;
				}
			}
		}
		
		if (selectedPosition == -1) {
			calculateCurItemPosition();
		}
		
		notifyDataSetChanged();
		
		prevPageLoading = nextPageLoading = loading = false;
        pageListener.onLoadComplete();
		// Checks again right away: if the restored selection is still near an edge, the next day
		// is requested, chaining pages until the selection leaves the edges or a bound is reached.
		loadNewPage();
	}

	@Override
	public void onItemSelectionChange(View convertView, int position, boolean selected) {
		// Swaps the info icon and the live-mark colour between selected and normal. The icon
		// changes only if it is visible, so hidden icons stay hidden.
		if (convertView == null) return;
		ImageView ivInfo = (ImageView) convertView.findViewById(R.id.iv_info);
		if (ivInfo != null && ivInfo.getVisibility() == View.VISIBLE) ivInfo.setImageResource(selected ? R.drawable.mark_info_more : R.drawable.mark_info);
		convertView.findViewById(R.id.iv_status_live).setBackgroundResource(selected ? R.color.live_mark_selected : R.color.live_mark);
	}

	@Override
	public void onLoadError(int errorCode) {
		// Only RESULT_NO_INTERNET shows a message. Other codes are silent.
		if (errorCode == BaseTask.RESULT_NO_INTERNET) {
			Toast.makeText(context, context.getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
		}
		prevPageLoading = nextPageLoading = loading = false;
        pageListener.onLoadComplete();
	}

	/**
	 * Undoes any narrowing of the paging bounds made after failed or too-small results.
	 */
	public void resetMinMaxDates() {
		minDate = defaultMinDate;
		maxDate = defaultMaxDate;
	}

	public void setCurChannelId(int channelId) {
		this.channelId = channelId;
	}
	
	public void setCurTime(long curTime) {
		this.curTime = curTime;
	}
	
	public void setMaxDate(Date maxDate) {
		// 86399000 ms is one second short of a day, so a maxDate given at midnight becomes
		// 23:59:59 of that day.
		this.defaultMaxDate = new Date(maxDate.getTime() + 86399000L);
		this.maxDate = defaultMaxDate;
	}
	
	public void setMinDate(Date minDate) {
		// Copies the date so later changes to the caller's Date object don't move the bound.
		this.defaultMinDate = new Date(minDate.getTime());
		this.minDate = defaultMinDate;
	}

	public void setOnLiveProgramChangeListener(OnLiveProgramChangedListener listener) {
		liveChangeListener = listener;
	}

    public void setOnNextPageLoadListener(ILoadNextPage listener) {
        pageListener = listener;
    }

	/**
	 * Resets livePosition because positions from the old list no longer apply, and turns a null
	 * list into an empty one. With two or more items, the first is dropped when it starts on a
	 * different day than the second; for example, items starting at 23:30 and at 00:30 the next
	 * day lose the 23:30 one.
	 */
	public void setPrograms(List<ContentService.ProgramGuideItem> programs) {
		livePosition = -1;
		if (programs == null) {
			this.programs = new ArrayList<ContentService.ProgramGuideItem>(0);
			return;
		}
		
		this.programs = new ArrayList<ContentService.ProgramGuideItem>(programs);
		if (this.programs.size() <= 1) return;

		if (this.programs.size() >= 2 && !DateUtils.sameDay(
				this.programs.get(0).recentAirTime.startTime,
				this.programs.get(1).recentAirTime.startTime)) {
			this.programs.remove(0);
		}			
	}
	
	public void setSelectedProgramPosition(int position) {
		selectedPosition = position;
	}

	public void updateItems(List<ContentService.ProgramGuideItem> programs) {
		// Reads the selected item's id before the lists are swapped, then moves the selection to
		// that id's new position. If the id is gone, the old index is kept. selectedPosition must
		// be valid in the old list.
		int id = (int) getItemId(selectedPosition);
		this.programs = new ArrayList<ContentService.ProgramGuideItem>(programs);
		int size = this.programs.size();
		for (int i = 0; i < size; ++i) {
			if (getItem(i).id == id) {
				selectedPosition = i;
				break;
			}
		}
		notifyDataSetChanged();
	}

	public static interface OnLiveProgramChangedListener {
		public void onLiveProgramChanged();
	}
}
