/*
 * Searches program guide entries of one content type, optionally limited to the channels of the
 * selected genre, and reports the page to a listener. For DVR and live TV results, a second
 * request fetches each item's favourite and archived flags, and updateItems writes them into the
 * items before onPostExecute hands the guide on. The reported status comes only from the search
 * request; a failed property request leaves the items as the search returned them.
 */
package com.caltaren.app.task.search;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.iptvhub.app.R;

import java.util.ArrayList;

public class TaskSearchTv extends BaseTask {
    private String query;
    private int contentType;
    private int page;
    private ContentService.ProgramGuide programGuide;
    private ITaskProgramSearch listener;
    private int requestStatus;
    private Context context;

    public void setListener(ITaskProgramSearch listener) {
        this.listener = listener;
    }

    /**
     * The context is kept to read the property key strings, both when asking for properties and
     * when matching them in updateItems.
     */
    public TaskSearchTv(Context context, String query, int contentType, int page) {
        this.query = query;
        this.page = page;
        this.contentType = contentType;
        this.context = context;
    }

    @Override
    protected void doInBackground() {
        ContentService.GetClientProgramGuide getProgramGuide = ContentService.GetClientProgramGuide.create(contentType, TVApp.getSettings().getSsid(), ITEMS_ON_PAGE, page, 0, 0, query);
        getProgramGuide.apiVersion = BaseRequestObject.VERSION_2;
        int genreId = TVApp.getSettings().getGenreFilterId();
        // A genre filter id of 0 means no filter, so the search covers all channels.
        if (genreId != 0) {
            ArrayList<Integer> channelList = DatabaseHelper.getInstance().getChannelSet(genreId);
            getProgramGuide.request.channelFilter = channelList;
        }
        boolean result = getProgramGuide.sendRequest();
        if (result) {
            programGuide = getProgramGuide.response;
            if (contentType == JsonService.ContentType.DVR.getValue() || contentType == JsonService.ContentType.LiveTV.getValue()) {
                ContentService.RequestItemProperties requestProp = new ContentService.RequestItemProperties();
                requestProp.sessionID = TVApp.getSettings().getSsid();
                requestProp.items = programGuide.getItemIds();
                // The property request uses the DVR content type for both DVR and live TV
                // searches.
                requestProp.ct = JsonService.ContentType.DVR.getValue();
                requestProp.props = new ArrayList<>();
                requestProp.props.add(context.getString(R.string.property_fav));
                requestProp.props.add(context.getString(R.string.property_archived));
                if (requestProp.sendRequest()) {
                    updateItems(requestProp.response);
                }
            }
        }
        requestStatus = (result ? RESULT_OK : getProgramGuide.requestException != null ? RESULT_NO_INTERNET : RESULT_ERROR);
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCanceled();
        }
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            if (requestStatus == RESULT_OK) {
                listener.onSearchComplete(query, requestStatus, programGuide);
            } else {
                listener.onLoadError(requestStatus);
            }
        }
    }

    /**
     * For each guide item, it takes the first property entry with the same id, sets bookmarked and
     * archived from the two matching keys, and stops looking for that item. A value of 1 gives
     * true and any other value false, so a fav value of 1 bookmarks the item and 0 clears it;
     * other keys are ignored. Returns true when at least one item had a matching entry.
     */
    public boolean updateItems(ContentService.ItemProperties[] properties) {
        boolean itemsUpdated = false;
        for (ContentService.ProgramGuideItem item: programGuide.items) {
            for (int i = 0; i < properties.length; i++) {
                if (item.id == properties[i].id) {
                    for (JsonService.KeyIValue v: properties[i].properties) {
                        if (v.key.equals(context.getString(R.string.property_fav))) {
                            item.bookmarked = v.value == 1;
                        } else if (v.key.equals(context.getString(R.string.property_archived))) {
                            item.recentAirTime.archived = v.value == 1;
                        }
                    }
                    itemsUpdated = true;
                    break;
                }
            }
        }
        return itemsUpdated;
    }
}
