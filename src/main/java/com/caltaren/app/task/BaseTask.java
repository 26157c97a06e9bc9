/*
 * Adapts AsyncTask to a no-argument pattern: the final overrides call the subclass's parameterless
 * doInBackground on the worker thread and onPostExecute on the UI thread, and mRequestStatus
 * carries a status code.
 */
package com.caltaren.app.task;

import android.os.AsyncTask;

public abstract class BaseTask extends AsyncTask<Void, Void, Void>
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 1;
	
	public static final int RESULT_NO_INTERNET = 3;	
	protected final int ITEMS_ON_PAGE = 20;
	
	protected int mRequestStatus = RESULT_OK;

	
	public int getRequestResult()
	{
		return mRequestStatus;
	}	
	@Override
	protected final Void doInBackground(Void... params) 
	{
		doInBackground();
		return null;
	}	
	
	protected abstract void doInBackground();
	protected abstract void onPostExecute();
	
	@Override
	protected final void onPostExecute(Void result) 
	{
		onPostExecute();
	}	
}
