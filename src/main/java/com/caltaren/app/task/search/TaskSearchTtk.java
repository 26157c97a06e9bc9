/*
 * Runs an archive text search for one page in the background and reports to a listener set through
 * setListener. programGuide is filled only when the send succeeds. onPostExecute routes by status:
 * RESULT_OK goes to onSearchComplete with the query, anything else to onLoadError. Cancellation
 * goes to onCanceled.
 */
package com.caltaren.app.task.search;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.task.BaseTask;

public class TaskSearchTtk extends BaseTask {
    private String query;
    private int page;
    private ContentService.ProgramGuide programGuide;
    private ITaskProgramSearch listener;
    /**
     * Own status field, kept apart from BaseTask's mRequestStatus; onPostExecute reads only this
     * one.
     */
    private int requestStatus;

    /**
     * The listener may be set after construction; while it is null, both callbacks do nothing.
     */
    public void setListener(ITaskProgramSearch listener) {
        this.listener = listener;
    }

    public TaskSearchTtk(String query, int page) {
        this.query = query;
        this.page = page;
    }

    @Override
    protected void doInBackground() {
        // Searches the archive from time 0 up to now, returning page `page` of 20 results.
        ContentService.GetClientProgramGuide getProgramGuide = ContentService.GetClientProgramGuide.createTtkSearch(TVApp.getSettings().getSsid(), 0, 0L, System.currentTimeMillis(), ITEMS_ON_PAGE, page, query);
        boolean result = getProgramGuide.sendRequest();
        if (result) {
            programGuide = getProgramGuide.response;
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
}
