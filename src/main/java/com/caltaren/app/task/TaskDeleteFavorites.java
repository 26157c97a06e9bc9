/*
 * Sends a delete-from-favorites request for one item in the background and hands the server
 * response to the listener on the UI thread.
 */
package com.caltaren.app.task;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;

public class TaskDeleteFavorites extends BaseTask
{
	private ITaskDeleteFavorites listener;

	private Integer result;
	
	private JsonService.ContentType contentType;
	
	private JsonService.ProtoItem item;

	
	public TaskDeleteFavorites(ITaskDeleteFavorites listener, JsonService.ContentType contentType, JsonService.ProtoItem item)
	{
		this.listener = listener;
		this.contentType = contentType;
		this.item = item;
	}

	@Override
	protected void doInBackground() 
	{
		ContentService.DeleteFavorites request = ContentService.DeleteFavorites.create(TVApp.getSettings().getSsid(), contentType.getValue(), item.id);	
		// The success flag is ignored, so result is whatever request.response holds after the
		// call, possibly null, and the listener is called with it either way.
		request.sendRequest();
		result = request.response;
	}

	protected void onPostExecute() 
	{
		if (listener != null) 
			listener.onTaskResult(this, result);
	}
	

	public interface ITaskDeleteFavorites
	{
		void onTaskResult(TaskDeleteFavorites taskDeleteFavorites, Integer result);
	}
}
