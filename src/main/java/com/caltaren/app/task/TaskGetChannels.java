/*
 * Loads the channel list for one content type, using a database cache younger than a day and
 * otherwise fetching from the server, clearing and refilling the cached tables, and stamping the
 * cache time in settings. For live TV with a genre filter, the list is then narrowed and reordered
 * by a stored per-genre channel set, or by a filtered server request. Progress is published only
 * before a network fetch, so onChannelsLoadStart signals a server load; onPostExecute reports
 * either the channels or an error code.
 */
package com.caltaren.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskGetChannels extends AsyncTask<Void, ContentService.Channels, Integer>
{
	private ILoadChannelsTask listener;

	private List<ContentService.Channel> channels;
	
	private JsonService.ContentType contentType;

	/**
	 * Zero means no genre filter; only the LiveTV branch of the constructor sets it, from
	 * settings.
	 */
	private int genreFilterId = 0;
	
	/**
	 * Settings key holding the time of the last full fetch; it stays null for content types other
	 * than the three listed.
	 */
	private String cacheTimeKey;

	
	public TaskGetChannels(Context context, JsonService.ContentType contentType) 
	{
		this.contentType = contentType;
		
		switch (this.contentType)
		{
			default: break;
			case LiveTV: 
				cacheTimeKey = Settings.KEY_LAST_TV_CHANNELS_CACHE;				
				genreFilterId = TVApp.getSettings().getGenreFilterId();
				break;
			case ArcPlus: 
				cacheTimeKey = Settings.KEY_LAST_TTK_CHANNELS_CACHE;
				break;
			case Radio: 
				cacheTimeKey = Settings.KEY_LAST_RADIO_CHANNELS_CACHE;
				break;
		}
	}


	/**
	 * The extra value is ignored; this behaves like the two-argument constructor.
	 */
	public TaskGetChannels(Context context, JsonService.ContentType contentType, int value)
	{
		this(context, contentType);
	}
	
		
	private void loadFilteredChannels(boolean doRequest)
	{
		if (genreFilterId == 0)
			return;
		
		ArrayList<Integer> channelIds = DatabaseHelper.getInstance().getChannelSet(genreFilterId);

		// A stored set is reused only on a cache hit; after a fresh full fetch doRequest is true,
		// and an empty set also forces the server request.
		if (channelIds.size() != 0 && !doRequest)
		{
			// filtered channel sort available
			List<ContentService.Channel> prevChannels = new ArrayList<ContentService.Channel>(channels);
			
			channels = new ArrayList<ContentService.Channel>(channelIds.size());
			
			// Order follows channelIds, and ids with no matching channel in the previous list are
			// dropped; e.g. ids [7, 3, 9] over channels 3 and 7 give [7, 3].
			for (int channelId : channelIds)
			{
				for (ContentService.Channel channel : prevChannels)
					if (channel.id == channelId)
					{
						channels.add(channel);
						break;
					}
			}
		}
		else
		{
			// make server request and update sql set cache
			
			ContentService.GetClientChannels clientChannels = ContentService.GetClientChannels.create(TVApp.getSettings().getSsid(), contentType.getValue());
			clientChannels.request.filter = new ContentService.ContentFilter();
			clientChannels.request.filter.contentGenre = new ContentService.ContentGenre();
			clientChannels.request.filter.contentGenre.id = genreFilterId;
			clientChannels.request.filter.contentGenre.genreType = JsonService.ContentGenreType.TVGenreType.getValue();

			// If the filtered request fails, channels keeps the unfiltered list.
			if (clientChannels.sendRequest())
			{
				ContentService.Channels tempChannels = clientChannels.response;
				DatabaseHelper.getInstance().replaceChannelSet(tempChannels.items, genreFilterId);
				channels = new ArrayList<ContentService.Channel>(tempChannels.items.length);
				Collections.addAll(channels, tempChannels.items);
			}
		}
	}
	
	
	@Override
	protected void onCancelled() 
	{
		if (listener != null)
			listener.onCanceled();
	}
	
	
	public TaskGetChannels setListener(ILoadChannelsTask listener)
	{
		this.listener = listener;
		return this;
	}
	    	
	
	@Override
	protected Integer doInBackground(Void... params) 
	{
		int resultCode = BaseTask.RESULT_OK;
		
		long lastFullCacheTime = TVApp.getSettings().getLong(cacheTimeKey);
		long currentTime = System.currentTimeMillis();
		
		// channels cache stays valid for one day
		if (currentTime - lastFullCacheTime < DateUtils.DAY_IN_MILLIS) {
			// try to load channel set from DB, if channels cache valid
			channels = DatabaseHelper.getInstance().getAllChannels(contentType);
			if (channels.size() != 0) {
				if (contentType == JsonService.ContentType.LiveTV)
					loadFilteredChannels(false);
				return resultCode;
			}
		}
		// The empty Channels object only triggers onProgressUpdate; its content is not read.
		publishProgress(new ContentService.Channels());
		
		ContentService.GetClientChannels req = ContentService.GetClientChannels.create(TVApp.getSettings().getSsid(), contentType.getValue());
		
		boolean isReqSuccess = req.sendRequest();
		
		if (isReqSuccess) 
		{
			channels = new ArrayList<ContentService.Channel>(req.response.items.length);
			Collections.addAll(channels, req.response.items);

			// clean channel list and filter sets
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
			// The channel table for this type and all genre sets are cleared before saving, so
			// sets built from the old list do not outlive it.
			databaseHelper.clearTable(databaseHelper.getChannelTableName(contentType));
			databaseHelper.clearTable(DatabaseHelper.TABLE_CHANNEL_SETS);
			
			// save channel list
			databaseHelper.saveChannels(channels, contentType);
			
			if (contentType == JsonService.ContentType.LiveTV)
				loadFilteredChannels(true);
			
			TVApp.getSettings().saveLong(cacheTimeKey, System.currentTimeMillis());
		}
		
		if (!isReqSuccess) 
			resultCode = req.requestException != null ? BaseTask.RESULT_NO_INTERNET : BaseTask.RESULT_ERROR;
		
		return resultCode;
	}

	
	@Override
	protected void onPostExecute(Integer result) 
	{
		if (result != BaseTask.RESULT_OK) {
			if (listener != null)
				listener.onLoadError(result);
		} else 
			if (listener != null)
				listener.onChannelsLoaded(channels, result);
	}
		
	
	@Override
	protected void onProgressUpdate(ContentService.Channels... values) 
	{
		if (listener != null)
			listener.onChannelsLoadStart();
	}


	public interface ILoadChannelsTask extends OnTaskResult
	{		
		void onChannelsLoaded(List<ContentService.Channel> channels, int resultCode);
		void onChannelsLoadStart();
	}
}
