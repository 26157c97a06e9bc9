/*
 * Loads one page of favourite programs of a given content type and hands it to a listener.
 * doInBackground sends the request and sets mRequestStatus. onPostExecute then calls onFavLoaded
 * or onLoadError on that status, and does nothing without a listener.
 */
package com.caltaren.app.task.favorites;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.OnTaskResult;

public class TaskGetFav extends BaseTask {
	/**
	 * Passed back with the task in onFavLoaded, so the caller can tell which page arrived.
	 */
	public int pageNumber;

	private ITaskGetFav listener;
	private JsonService.ContentType contentType;

	private ContentService.ProgramGuide programGuide;

	public TaskGetFav(ITaskGetFav listener, JsonService.ContentType contentType, int pageNumber) {
		this.listener = listener;
		this.contentType = contentType;
		this.pageNumber = pageNumber;
	}

	@Override
	protected void doInBackground() {
		// Pages hold 15 items.
		ContentService.GetFavPrograms request = ContentService.GetFavPrograms.create(TVApp.getSettings().getSsid(), contentType.getValue(), 15, pageNumber);
		boolean isSuccess = request.sendRequest();

		if (isSuccess) {
			programGuide = request.response;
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
				listener.onFavLoaded(this, programGuide, contentType);
			} else {
				listener.onLoadError(mRequestStatus);
			}
		}
	}

	public interface ITaskGetFav extends OnTaskResult {
		void onFavLoaded(TaskGetFav task, ContentService.ProgramGuide programs, JsonService.ContentType contentType);
	}
}
