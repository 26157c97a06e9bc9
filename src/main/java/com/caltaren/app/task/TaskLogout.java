package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ClientService;

/**
 * Ends the session on the server and forgets it here; with clearSettings the stored preferences,
 * including the remembered login, are cleared too.
 */
public class TaskLogout extends BaseTask
{
	private ITaskLogout listener;

	private final boolean clearSettings;

	public TaskLogout(Context context, boolean clearSettings)
	{
		this.clearSettings = clearSettings;
	}

	public void setListener(ITaskLogout listener)
	{
		this.listener = listener;
	}

	@Override
	protected void doInBackground()
	{
		ClientService.ClientLogout.create(TVApp.getSettings().getSsid()).sendRequest();
		if (clearSettings)
			TVApp.getSettings().clearSharedPreferences();
	}

	@Override
	protected void onPostExecute()
	{
		if (listener != null)
			listener.onLoggedOut();
	}

	public interface ITaskLogout
	{
		void onLoggedOut();
	}
}
