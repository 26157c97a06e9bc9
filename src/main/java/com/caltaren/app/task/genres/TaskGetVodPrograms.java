/*
 * Fetches on-demand content for the listener, choosing a search request or a genre request
 * depending on which constructor was used. doInBackground sends it, caches the returned items in
 * the local database only when the send succeeded, and records the outcome in mRequestStatus.
 * onPostExecute then passes the response to onVodLoaded whatever that status is, and cancellation
 * reports nothing.
 */
package com.caltaren.app.task.genres;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.utils.TextUtils;

/**
 * Loads one page of on-demand items, 18 per page. It searches by search string and vodType when
 * one was given, otherwise by genre in the order orderBy.
 */
public class TaskGetVodPrograms extends BaseTask {
    private int page = 1;
    private int genreId;
    private ContentService.GetClientOnDemandContent request;
    private String searchString;
    private ContentService.OnDemandContent content;
    private OnVodLoadedListener listener;
    private String orderBy;
    private int vodType;

    /**
     * Genre constructor: searchString stays null and vodType 0, so the genre path is taken.
     */
    public TaskGetVodPrograms(OnVodLoadedListener listener, int genreId, String orderBy, int page) {
        this.listener = listener;
        this.genreId = genreId;
        this.orderBy = orderBy;
        this.page = page;
    }

    /**
     * Search constructor: genreId stays 0, and vodType is sent along with the search text.
     */
    public TaskGetVodPrograms(OnVodLoadedListener listener, String searchString, String orderBy, int page, int vodType) {
        this.listener = listener;
        this.searchString = searchString;
        this.orderBy = orderBy;
        this.page = page;
        this.vodType = vodType;
    }

    @Override
    protected void doInBackground() {
        boolean result;
        request = null;
        if (searchString != null) {
            request = ContentService.GetClientOnDemandContent.create(TVApp.getSettings().getSsid(), 18, page, searchString, vodType);
        } else {
            request = buildRequest();
        }
        result = request.sendRequest();
        // content is taken from the response before the result is checked, so the listener gets
        // whatever the request holds on failure too.
        content = request.response;
        if (result) {
            DatabaseHelper.getInstance().addVodToCache(content.items);
        }
        // onVodLoaded receives content but not this status.
        mRequestStatus = (result ? RESULT_OK : request.requestException != null ? RESULT_NO_INTERNET : RESULT_ERROR);
    }

    private ContentService.GetClientOnDemandContent buildRequest() {
        // The request type comes from TextUtils for this genre id, and results are ordered by
        // orderBy.
        int reqType = TextUtils.getRequestType(genreId);
        return ContentService.GetClientOnDemandContent.create(TVApp.getSettings().getSsid(), reqType, orderBy, 18, page, genreId);
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onVodLoaded(this, content);
        }
    }

    public int getGenreId() {
        return genreId;
    }

    public ContentService.GetClientOnDemandContent getRequest() {
        return request;
    }

    public String getSearchString() {
        return searchString;
    }

    public interface OnVodLoadedListener {
        void onVodLoaded(TaskGetVodPrograms task, ContentService.OnDemandContent content);
    }
}
