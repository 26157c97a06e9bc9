/*
 * Loads one page of favourite on-demand content and passes it to a listener. doInBackground builds
 * the filter request field by field, sends it and sets mRequestStatus. onPostExecute calls
 * onFavVodLoaded on RESULT_OK and onLoadError otherwise, and does nothing without a listener.
 */
package com.caltaren.app.task.favorites;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.OnTaskResult;

public class TaskGetFavVod extends BaseTask {
	public int pageNumber;

	private ITaskGetFavVod listener;

	private ContentService.OnDemandContent content;

	public TaskGetFavVod(ITaskGetFavVod listener, int pageNumber) {
		this.listener = listener;
		this.pageNumber = pageNumber;
	}

	@Override
	protected void doInBackground() {
		// Only SVOD items are requested, together with content type VOD.
		int vodType = JsonService.VodType.SVOD.getValue();

		ContentService.GetFavOnDemandContentFilter request = new ContentService.GetFavOnDemandContentFilter();

		request.sessionID = TVApp.getSettings().getSsid();
		request.vodRequest = new ContentService.OnDemandRequest();
		request.vodRequest.paging = new ContentService.ItemPaging();
		request.vodRequest.type = JsonService.ContentType.VOD.getValue();

		request.vodRequest.vodType = vodType;
		// Pages hold 15 items, as in the favourite programs list, and pageNumber picks which page.
		request.vodRequest.paging.itemsOnPage = 15;
		request.vodRequest.paging.pageNumber = pageNumber;
		boolean isSuccess = request.sendRequest();

		if (isSuccess) {
			content = request.response;
		}
		// A failure with a requestException maps to RESULT_NO_INTERNET, and one without maps to
		// RESULT_ERROR.
		mRequestStatus = isSuccess ? RESULT_OK : request.requestException != null ? RESULT_NO_INTERNET : RESULT_ERROR;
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
			if (mRequestStatus == RESULT_OK) {
				listener.onFavVodLoaded(this, content);
			} else {
				listener.onLoadError(mRequestStatus);
			}
		}
	}

	public interface ITaskGetFavVod extends OnTaskResult {
		void onFavVodLoaded(TaskGetFavVod task, ContentService.OnDemandContent response);
	}
}
