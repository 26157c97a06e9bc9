/*
 * Extends the program list so that each program row shows the info mark only when the program has
 * a description. It also keeps a current genre id for callers.
 */
package com.caltaren.app.adapter.programs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltaren.app.api.json.ContentService;
import com.iptvhub.app.R;

public class TeletekaProgramsAdapter extends BaseProgramsAdapter {
    /**
     * Only stored and returned here; no row depends on it.
     */
    private long curGenreId;

    public TeletekaProgramsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_LIST_ITEM: {
                ImageView infoView = (ImageView) convertView.findViewById(R.id.iv_info);
                ContentService.ProgramGuideItem programItem = getItem(position);
                // An empty description hides the mark with INVISIBLE, which keeps its space in the
                // row. The description must be non-null. The other branch resets the image, which
                // undoes a "more" icon left on a recycled row by setItemSelected.
                if (programItem.description.length() == 0) {
                    infoView.setVisibility(View.INVISIBLE);
                } else {
                    infoView.setImageResource(R.drawable.mark_info);
                    infoView.setVisibility(View.VISIBLE);
                }
                
                break;
            }
        }

        return convertView;
    }

    public long getCurGenreId() {
        return curGenreId;
    }

    public void setCurGenreId(long curGenreId) {
        this.curGenreId = curGenreId;
    }
}
