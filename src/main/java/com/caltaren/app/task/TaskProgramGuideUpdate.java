/*
 * Asks the server for the favourite and archived properties of a batch of guide items, writes them
 * onto those items and stores them. doInBackground builds one RequestItemProperties with every
 * item id under the DVR content type. On a usable reply it calls updateItems and then
 * DatabaseHelper.updateProperties. onPostExecute reports to the listener with the channel id and
 * start time given at construction, so the caller can match the reply to its request.
 */
package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the favourite and archived flags of guide items from the server and stores them in
 * the database. The listener always gets the same list back, updated or not. toTime is the end of
 * the window the items were loaded for; only fromTime is reported back.
 */
public class TaskProgramGuideUpdate extends BaseTask {
    private List<ContentService.ProgramGuideItem> items;
    private Context context;
    private IProgramGuideUpdateTask listener;
    private int channelId;
    private long fromTime;
    private boolean success;

    public TaskProgramGuideUpdate(List<ContentService.ProgramGuideItem> items, Context context, IProgramGuideUpdateTask listener,
                                  int channelId, long fromTime, long toTime) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.channelId = channelId;
        this.fromTime = fromTime;
    }

    @Override
    protected void doInBackground() {
        // Null or empty input sends nothing and leaves success false and mRequestStatus untouched.
        if (items == null || items.size() == 0) {
            return;
        }
        ContentService.RequestItemProperties requestProp = new ContentService.RequestItemProperties();
        requestProp.sessionID = TVApp.getSettings().getSsid();
        requestProp.items = new ArrayList<>(items.size());
        for (ContentService.ProgramGuideItem item : items) {
            requestProp.items.add(item.id);
        }
        requestProp.ct = JsonService.ContentType.DVR.getValue();
        requestProp.props = new ArrayList<>();
        // The property names come from string resources, and updateItems matches the reply keys
        // against the same strings.
        requestProp.props.add(context.getString(R.string.property_fav));
        requestProp.props.add(context.getString(R.string.property_archived));
        // A failed request or an empty body leaves the items unchanged and the database untouched.
        if (requestProp.sendRequest() && requestProp.response != null) {
            updateItems(requestProp.response);
            // Runs after updateItems, so the database receives the new flags.
            DatabaseHelper.getInstance().updateProperties(items);
            success = true;
        }
        mRequestStatus = success ? RESULT_OK : RESULT_ERROR;
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onItemPropertiesUpdated(channelId, fromTime, success, items);
        }
    }

    /**
     * Copies the favourite and archived flags onto items with a matching id, as TaskSearchTv does.
     */
    private void updateItems(ContentService.ItemProperties[] properties) {
        String propFav = context.getString(R.string.property_fav);
        String propArchived = context.getString(R.string.property_archived);
        for (ContentService.ProgramGuideItem item : items) {
            for (ContentService.ItemProperties p : properties) {
                // Stops at the first property entry with the item's id; items without an entry
                // keep their flags.
                if (item.id == p.id) {
                    for (JsonService.KeyIValue v : p.properties) {
                        if (v.key.equals(propFav)) {
                            // Only the value 1 sets a flag and any other value clears it, so 0 and
                            // 2 both give false.
                            item.bookmarked = v.value == 1;
                        } else if (v.key.equals(propArchived)) {
                            item.recentAirTime.archived = v.value == 1;
                        }
                    }
                    break;
                }
            }
        }
    }

    public interface IProgramGuideUpdateTask {
        void onItemPropertiesUpdated(int channelId, long fromTime, boolean success, List<ContentService.ProgramGuideItem> items);
    }
}
