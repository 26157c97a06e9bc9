/*
 * Fetches program guide entries for one channel and time range, returning stored database rows
 * when any exist and otherwise requesting them from the server with the watch and stream time
 * zones from settings. The result code and programs are kept in fields and passed to the listener
 * on completion, with cancellation forwarded separately.
 */
package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;

import java.util.Date;
import java.util.List;

public class TaskGetGuide extends BaseTask
{
	private List<ContentService.ProgramGuideItem> programs;

	private IGetGuideTask listener;

	private int channelId;

	private long fromTime;

	private long toTime;

	/**
	 * Defaults to 0, which equals RESULT_OK, so a successful request needs no explicit assignment.
	 */
	private int resultCode;

	
	public TaskGetGuide(Context context, IGetGuideTask listener, long fromTime, long toTime, int channelId)
	{
		this.listener = listener;
		this.fromTime = fromTime;
		this.toTime = toTime;
		this.channelId = channelId;
	}
		
	
	@Override
	protected void doInBackground() 
	{
		List<ContentService.ProgramGuideItem> programs = DatabaseHelper.getInstance().getPrograms(channelId, fromTime, toTime);
		
		if (programs.size() != 0)
		{
			this.programs = programs;
			resultCode = RESULT_OK;
			return;
		}

		String watchZone = TVApp.getSettings().getWatchZone();
		String streamZone = TVApp.getSettings().getShiftTimeZoneName();

		ContentService.GetClientProgramGuide request = ContentService.GetClientProgramGuide.create(TVApp.getSettings().getSsid(),
				JsonService.ContentType.LiveTV.getValue(), channelId, fromTime, toTime, watchZone, streamZone);
		
		request.apiVersion = BaseRequestObject.VERSION_2;
		
		boolean isReqSuccess = request.sendRequest();
		
		// On success programs holds the server items as returned, without being written to the
		// database here.
		if (isReqSuccess) 
			this.programs = request.response.items;

		if (!isReqSuccess) 
			resultCode = request.requestException != null ? RESULT_NO_INTERNET : RESULT_ERROR;
	}	
	
	
	public int getChannelId() 
	{
		return channelId;
	}


	/**
	 * Date at the start of the requested range, built from fromTime as epoch milliseconds.
	 */
	public Date getDate()
	{
		return new Date(fromTime);
	}


	public long getFromTime()
	{
		return fromTime;
	}


	public long getToTime()
	{
		return toTime;
	}


	@Override
	protected void onCancelled() 
	{
		if (listener != null)
			listener.onCanceled();
	}


	protected void onPostExecute() 
	{
		if (listener != null) 
			if (resultCode != RESULT_OK)
				listener.onLoadError(resultCode);
			else
				listener.onGuideLoaded(this, resultCode, programs);		
	}

	
	public interface IGetGuideTask extends OnTaskResult
	{
		void onGuideLoaded(TaskGetGuide taskGetGuide, int result, List<ContentService.ProgramGuideItem> guide);		
	}
}
