/*
 * Draws program search rows as the base list does, but always shows the date as day, short month
 * and four-digit year joined by hyphens.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaren.app.api.json.ContentService;
import com.iptvhub.app.R;

public class TtkSearchResultsAdapter extends BaseSearchResultsAdapter{

    public TtkSearchResultsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_LIST_ITEM: {

                ContentService.ProgramGuideItem programItem = getItem(position);

                // Overwrites the date the base class set. It has no null check, unlike the base,
                // so item_program must contain tv_program_date when used here.
                TextView dateText = (TextView) convertView.findViewById(R.id.tv_program_date);
                dateText.setText(DateFormat.format("dd-MMM-yyyy", programItem.recentAirTime.startTime));
                dateText.setVisibility(View.VISIBLE);

                break;
            }
        }

        return convertView;
    }
}
