/*
 * Shows a paged program guide as a list of rows with start time, title, channel icon and name,
 * date and status marks. While the guide's paging total exceeds the items held, one extra progress
 * row is added at the end. When the list draws that row, getView asks the listener for the next
 * page once and sets a loading flag. The caller is expected to append the page with addData and
 * then clear the flag with notifyPageLoaded, while setData replaces the whole guide. Subclasses
 * extend getView to adjust rows after this class binds them.
 */
package com.caltaren.app.adapter.programs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class BaseProgramsAdapter extends BaseAdapter {
    protected final int VIEW_TYPE_LIST_ITEM = 0;
    protected final int VIEW_TYPE_PROGRESSBAR = 1;
    /**
     * SimpleDateFormat uses the default locale and time zone, so a start at five past seven in the
     * evening shows as "19:05".
     */
    protected DateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
    protected ContentService.ProgramGuide mProgramGuide;
    protected LayoutInflater mInflater;
    /**
     * Set when a next page has been requested and cleared only by notifyPageLoaded. While it is
     * set, redrawing the progress row sends no further request.
     */
    protected boolean mIsNewPageLoading = false;
    protected OnNeedNextPageListener mOnNeedNextPageListener;

    public BaseProgramsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ContentService.ProgramGuide data) {
        // The old guide's item list is emptied before it is replaced. When data is null, the
        // emptied guide stays in place and the list shows no program rows.
        if (mProgramGuide != null) {
            mProgramGuide.items.clear();
        }
        if (data != null) {
            mProgramGuide = data;
        }
        notifyDataSetChanged();
    }

    public void addData(List<ContentService.ProgramGuideItem> data) {
        // Needs a guide set by setData first. The new items are appended after the existing ones
        // in the same list.
        mProgramGuide.items.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnNeedNextPageListener(OnNeedNextPageListener onNeedNextPageListener) {
        mOnNeedNextPageListener = onNeedNextPageListener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_LIST_ITEM: {
                return true;
            }
            case VIEW_TYPE_PROGRESSBAR: {
                return false;
            }
            default:
                return super.isEnabled(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the loaded items is the progress row, and getCount adds at most one
        // such position.
        return position < mProgramGuide.items.size() ? VIEW_TYPE_LIST_ITEM : VIEW_TYPE_PROGRESSBAR;
    }

    @Override
    public int getCount() {
        if (mProgramGuide == null || mProgramGuide.items == null) return 0;
        // With 40 items loaded and totalItems 55, more are loadable, so the count is 41 and
        // position 40 is the progress row. With 55 of 55 the count is 55.
        boolean isMoreLoadable = mProgramGuide.items.size() < mProgramGuide.paging.totalItems;
        return isMoreLoadable ? mProgramGuide.items.size() + 1 : mProgramGuide.items.size();
    }

    public int getTotalCount() {
        if (mProgramGuide == null) return 0;
        return mProgramGuide.paging.totalItems;
    }

    @Override
    public ContentService.ProgramGuideItem getItem(int position) {
        // Valid only for positions below the loaded item count, because the progress row has no
        // item.
        return mProgramGuide.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < mProgramGuide.items.size()) {
            return getItem(position).id;
        }
        // The progress row uses its position as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_LIST_ITEM: {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_program, parent, false);
                    convertView.setAlpha(1.0f);
                    TypefaceTools.setAppDefaultTypeface(convertView);
                }

                ContentService.ProgramGuideItem programItem = getItem(position);
                TextView timeText = (TextView) convertView.findViewById(R.id.tv_program_time);
                timeText.setText(mTimeFormat.format(programItem.recentAirTime.startTime));

                setProgramStatus(convertView, programItem, false);

                TextView titleText = (TextView) convertView.findViewById(R.id.tv_title);
                titleText.setText(programItem.name);

                ImageView channelIcon = (ImageView) convertView.findViewById(R.id.iv_channel_icon);
                if (channelIcon != null)
                {
                    // Clearing the bitmap first keeps a recycled row from showing the previous
                    // program's icon until the async load finishes.
                    channelIcon.setImageBitmap(null);
                    channelIcon.setVisibility(View.VISIBLE);

                    //для плюсовых программ используется другой тип иконки
                    int imgTypeId = AppCache.IMAGE_TYPE_CHANNEL;
                    // ArcPlus programs use a different image type with the same channel id.
                    if(programItem.contentType == JsonService.ContentType.ArcPlus.getValue())
                    {
                        imgTypeId = AppCache.IMAGE_TYPE_ARCPLUS_TV_ICON;
                    }

                    AppCache.assignAsync(channelIcon, programItem.recentAirTime.channelID,
                            imgTypeId);
                }

                // When channel is null, the channel name view keeps whatever text the recycled row
                // last had.
                if (programItem.recentAirTime.channel != null) {
                    TextView channelText = (TextView) convertView.findViewById(R.id.tv_channel_name);
                    channelText.setText(programItem.recentAirTime.channel.name);
                }

                TextView dateText = (TextView) convertView.findViewById(R.id.tv_program_date);
                if(dateText != null)
                {
                    // Layouts without tv_program_date skip the date. The pattern gives a two-digit
                    // day, an abbreviated month name and a four-digit year separated by spaces.
                    dateText.setText(android.text.format.DateFormat.format("dd MMM yyyy", programItem.recentAirTime.startTime));
                    dateText.setVisibility(View.VISIBLE);
                }

                break;
            }
            case VIEW_TYPE_PROGRESSBAR: {
                // The progress row is always inflated anew and never reused from convertView.
                convertView = mInflater.inflate(R.layout.item_teleteka_progressbar, parent, false);
                TypefaceTools.setAppDefaultTypeface(convertView);

                if (mOnNeedNextPageListener != null && !mIsNewPageLoading) {
                    mIsNewPageLoading = true;
                    // Integer division gives the next page number from the loaded count. With 20
                    // items per page, 40 items request page 3, and 45 items also request page 3
                    // because 45 / 20 is 2.
                    int page = (mProgramGuide.items.size() / mProgramGuide.paging.itemsOnPage) + 1;
                    mOnNeedNextPageListener.onNeedNextPage(page);
                }

                break;
            }
        }

        return convertView;
    }

    public void notifyPageLoaded() {
        mIsNewPageLoading = false;
    }

    protected void setProgramStatus(View view, ContentService.ProgramGuideItem programItem, boolean toActive) {
        View liveView = (View) view.findViewById(R.id.iv_status_live);
        View archivedView = (View) view.findViewById(R.id.iv_status_recorded);
        if (archivedView == null || liveView == null) return;
        
        long systemTime = System.currentTimeMillis();
        long programTime = programItem.recentAirTime.startTime.getTime();
        // A program is live only strictly between its start and its start plus length seconds. A
        // start at 10:00 with length 3600 counts as live after 10:00 and before 11:00.
        boolean live = programTime < systemTime && (programTime + (programItem.length * 1000L)) > systemTime;
        // Both marks appear only for DVR content, so other content types get neither mark.
        liveView.setVisibility(live && programItem.contentType == JsonService.ContentType.DVR.getValue() ?
                View.VISIBLE : View.GONE);
        archivedView.setVisibility(programItem.recentAirTime.archived && (programItem.contentType == JsonService.ContentType.DVR.getValue()) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the info icon between its plain and "more" drawables for a selected row. It does
     * nothing for a null view, an empty list or the progress row.
     */
    public void setItemSelected(View view, int position, boolean selected) {
        if (view == null) return;
        if (getCount() == 0) return;
        if (position >= mProgramGuide.items.size()) return;
        
        ImageView infoView = (ImageView) view.findViewById(R.id.iv_info);
        if (infoView != null) {
            infoView.setImageResource(selected ? R.drawable.mark_info_more : R.drawable.mark_info);
        }
    }



}
