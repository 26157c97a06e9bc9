/*
 * Renders a list of dates as guide rows, each showing a formatted day name, a live mark for today
 * and a divider after future Sundays. As a GuideList item listener, it recolours the live mark
 * when a row's selection changes. setDateList must run before the list asks for its count, since
 * getCount reads the list directly.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class DateListAdapter extends BaseAdapter implements GuideList.OnItemViewChangedListener {

	private LayoutInflater inflater;
    private List<Date> dates;

    public DateListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Date getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a slot, not a date.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_guide_date, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }

        ((TextView)convertView.findViewById(R.id.tv_date)).setText(DateUtils.formatDate("E, MMM dd", getItem(position)));
        // The live mark appears only on the row for the current local date (see isToday);
        // INVISIBLE keeps the mark's space so rows line up.
        convertView.findViewById(R.id.iv_status_live).setVisibility(isToday(position) ? View.VISIBLE : View.INVISIBLE);

        //noinspection ResourceType
        DateTime dt = new DateTime(getItem(position).getTime());
        // Marks the end of a week: the divider shows under a Sunday row only while that instant is
        // still after now. dt uses Joda's default time zone.
        convertView.findViewById(R.id.v_bottom_divider).setVisibility(dt.getDayOfWeek() == DateTimeConstants.SUNDAY && dt.isAfterNow() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private boolean isToday(int position){
        // Compares year and day-of-year in the default calendar rather than millisecond distance,
        // so any two times on the same calendar day match. For example, 00:01 and 23:59 on one
        // date match, but 23:59 and 00:01 of the next day do not.
        Calendar today = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTime(getItem(position));
        return today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    public void onItemSelectionChange(View convertView, int position, boolean selected) {
        // Only the background colour changes; the visibility set in getView is left as it is.
        convertView.findViewById(R.id.iv_status_live).setBackgroundResource(selected ? R.color.live_mark_selected : R.color.live_mark);
    }

    public void setDateList(List<Date> dates) {
        // Keeps the caller's list itself rather than a copy, so changes to it show after the next
        // refresh.
        this.dates = dates;
    }
}
