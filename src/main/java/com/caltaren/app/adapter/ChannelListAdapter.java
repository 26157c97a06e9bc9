/*
 * Supplies channel rows (name, access number and icon) to a list view from a private copy of a
 * channel list. getCount reports zero until setChannels has run, but getItem and getItemId index
 * the list directly, so rows can only be bound after a list is set. Icons are cleared first and
 * then filled asynchronously through AppCache, keyed by channel id.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {

    private List<ContentService.Channel> channels;
    private LayoutInflater inflater;

    public ChannelListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Scans the list in order and returns the first position whose accessNum equals number, or -1
     * if no channel matches or no list is set (getCount is then zero). For example, with numbers
     * [5, 7, 7], looking up 7 gives 1.
     */
    public int getChannelPositionByNumber(int number) {
        int size = getCount();
        for (int i = 0; i < size; ++i) {
            if (channels.get(i).accessNum == number) return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public ContentService.Channel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the channel's own id, so a row's id follows the channel rather than its position.
        return channels.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_guide_channel, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }

        ContentService.Channel channel = getItem(position);

        ((TextView)convertView.findViewById(R.id.tv_channel_name)).setText(channel.name);
        ((TextView)convertView.findViewById(R.id.tv_channel_number)).setText(String.valueOf(channel.accessNum));

        ImageView imageView = (ImageView)convertView.findViewById(R.id.iv_channel_icon);
        // Clears the recycled view's old bitmap so a reused row doesn't show the previous
        // channel's icon while the async load runs.
        imageView.setImageBitmap(null);
        AppCache.assignAsync(imageView, channel.id, AppCache.IMAGE_TYPE_CHANNEL);
        return convertView;
    }

    public void setChannels(List<ContentService.Channel> channels) {
        // Copies the list so later changes to the caller's list don't alter the rows; the argument
        // must not be null.
        this.channels = new ArrayList<ContentService.Channel>(channels);
    }
}
