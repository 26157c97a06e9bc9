package com.caltaren.app.task.tvload;

/**
 * One channel and time window [fromDate, toDate) to load.
 */
public class LoadRequest {
    public int channelId;
    public long fromDate;
    public long toDate;
}
