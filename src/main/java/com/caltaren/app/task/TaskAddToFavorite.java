/*
 * Sends an add-to-favorites request for one item in the background and reports back on the UI
 * thread. The server's integer response goes to onTaskResult, while a failed request leaves result
 * null and triggers onTaskError instead.
 */
package com.caltaren.app.task;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;

public class TaskAddToFavorite extends BaseTask
{
	private ITaskAddToFavoriteListener listener;

	/**
	 * Stays null unless sendRequest succeeds, and onPostExecute relies on that to choose the error
	 * callback.
	 */
	private Integer result;
	
	private JsonService.ContentType contentType;
	
	private JsonService.ProtoItem item;

	public TaskAddToFavorite(ITaskAddToFavoriteListener listener, JsonService.ContentType contentType, JsonService.ProtoItem item) 
	{
		this.listener = listener;
		this.contentType = contentType;
		this.item = item;
	}

	@Override
	protected void doInBackground() 
	{
		ContentService.AddFavorites request = ContentService.AddFavorites.create(TVApp.getSettings().getSsid(), contentType.getValue(), item.id);	
		if (request.sendRequest())
			result = request.response;
	}

	protected void onPostExecute() 
	{
		if (listener != null) 
			if (result != null)
				listener.onTaskResult(this, result);
			else
				listener.onTaskError();
	}

	public interface ITaskAddToFavoriteListener 
	{
		void onTaskResult(TaskAddToFavorite taskAddToFavorite, Integer result);
		void onTaskError();
	}
}
