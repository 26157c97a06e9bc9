/*
 * Loads one page of archive program guide entries in the background and hands the result to a
 * listener. doInBackground sends a text search when searchString is set, and otherwise lets
 * buildRequest turn genreId into one of three request shapes. It keeps the response in
 * programGuide and maps the outcome to mRequestStatus. onPostExecute and onCancelled both pass
 * that status and guide to onTeletekaLoaded, and getRequest and getGenreId let the listener tell
 * which task and request produced a result.
 */
package com.caltaren.app.task.genres;

import android.util.Pair;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.utils.TextUtils;

import java.util.Date;

import org.joda.time.DateTime;

public class TaskGetTtkPrograms extends BaseTask {
    private int page = 1;
    private long genreId;
    private ContentService.GetClientProgramGuide request;
    private String searchString;
    private ContentService.ProgramGuide programGuide;
    private OnTeletekaLoadedListener listener;

    /**
     * Genre constructor: searchString is left null, so doInBackground takes the buildRequest path
     * for genreId.
     */
    public TaskGetTtkPrograms(OnTeletekaLoadedListener listener, long genreId, String searchString, int page) {
        this.listener = listener;
        this.genreId = genreId;
        this.page = page;
    }

    /**
     * Search constructor: genreId keeps its default of 0, and the non-null searchString makes
     * doInBackground send a search.
     */
    public TaskGetTtkPrograms(OnTeletekaLoadedListener listener, String searchString, String genreId, int page) {
        this.listener = listener;
        this.searchString = searchString;
        this.page = page;
    }

    @Override
    protected void doInBackground() {
        boolean result;
        request = null;
        if (searchString == null) {
            request = buildRequest();
        } else {
            request = ContentService.GetClientProgramGuide.createTtkSearch(TVApp.getSettings().getSsid(), 0, 0L, System.currentTimeMillis(), ITEMS_ON_PAGE, page, searchString);
        }
        result = request.sendRequest();
        programGuide = request.response;
        // A failed send counts as no connection when the request recorded an exception, and as a
        // plain error otherwise.
        mRequestStatus = (result ? RESULT_OK : request.requestException != null ? RESULT_NO_INTERNET : RESULT_ERROR);
    }

    private ContentService.GetClientProgramGuide buildRequest() {
        ContentService.GetClientProgramGuide req;
        // Non-negative ids are real genres, sent as an ArcPlus request whose request type
        // TextUtils derives from the id.
        if (genreId >= 0) {
            int type = TextUtils.getRequestType((int) genreId);
            req = ContentService.GetClientProgramGuide.createArcPlus(TVApp.getSettings().getSsid(), ITEMS_ON_PAGE, page, (int) genreId, type);
        } else {
            // Negative ids are virtual: the first part is a channel id, the second a category or a packed date range
            int channelId = TaskGetTtkGenres.get1stPartVirtualId(genreId);
            // With a channel part of 0, the second part is used directly as the request type, with
            // genre 0.
            if (channelId == 0) {
                int requestType = TaskGetTtkGenres.get2ndPartVirtualId(genreId);
                req = ContentService.GetClientProgramGuide.createArcPlus(TVApp.getSettings().getSsid(), ITEMS_ON_PAGE, page, 0, requestType);
            } else {
                int requestType;
                Pair<DateTime, DateTime> dateRange = TaskGetTtkGenres.unpackDateRange(TaskGetTtkGenres.get2ndPartVirtualId(genreId));
                long dateStart;
                long dateTill;
                // The range is widened to whole days: the first day starts at 00:00:00.000 and the
                // last ends at 23:59:59.999, each in its DateTime's own zone, so a one-day range
                // covers that entire day.
                dateStart = dateRange.first.withTime(0, 0, 0, 0).getMillis();
                dateTill = dateRange.second.withTime(23, 59, 59, 999).getMillis();
                ContentService.GetClientProgramGuide getProgramGuide = new ContentService.GetClientProgramGuide();
                getProgramGuide.sessionID = TVApp.getSettings().getSsid();
                getProgramGuide.type = JsonService.ContentType.ArcPlus.getValue();
                getProgramGuide.request = new ContentService.ProgramGuideRequest();
                getProgramGuide.request.type = JsonService.ContentType.ArcPlus.getValue();
                // The request type starts as AllItems and stays so unless a channel and both
                // bounds are set below.
                getProgramGuide.request.requestType = JsonService.OnDemandRequestType.AllItems.getValue();
                getProgramGuide.request.filter = new ContentService.ContentFilter();
                getProgramGuide.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
                getProgramGuide.request.watchingZone = TVApp.getSettings().getWatchZone();
                // channelId is nonzero here, so this branch serves positive channel ids; a
                // negative one leaves the request without a channel or date filter.
                if (channelId > -1) {
                    getProgramGuide.request.channelID = channelId;
                    getProgramGuide.request.filter.date = dateStart > 0 ? new Date(dateStart) : null;
                    getProgramGuide.request.filter.dateTill = dateTill > 0 ? new Date(dateTill) : null;
                    // Only a range whose two ends both lie after the epoch switches to
                    // SearchByDateRange; otherwise any positive bound stays in the filter while
                    // the type remains AllItems.
                    if (dateStart > 0 && dateTill > 0) {
                        requestType = JsonService.OnDemandRequestType.SearchByDateRange.getValue();
                        getProgramGuide.request.requestType = requestType;
                    }
                }
                getProgramGuide.request.paging = new ContentService.ItemPaging();
                getProgramGuide.request.paging.itemsOnPage = ITEMS_ON_PAGE;
                getProgramGuide.request.paging.pageNumber = page;
                req = getProgramGuide;
            }
        }
        return req;
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports through the same callback as completion, with whatever status and
        // guide doInBackground had stored by then; the interface's onCancelled is not called here.
        if (listener != null) {
            listener.onTeletekaLoaded(this, mRequestStatus, programGuide);
        }
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onTeletekaLoaded(this, mRequestStatus, programGuide);
        }
    }

    public long getGenreId() {
        return genreId;
    }

    public ContentService.GetClientProgramGuide getRequest() {
        return request;
    }

    public interface OnTeletekaLoadedListener {
        void onTeletekaLoaded(TaskGetTtkPrograms task, int status, ContentService.ProgramGuide programGuide);

        void onCancelled(TaskGetTtkPrograms task);
    }
}
