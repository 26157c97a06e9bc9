package com.caltaren.app.task.tvload;

import com.caltaren.app.api.json.ContentService;

import java.util.List;

/**
 * Receives the results of a GuideLoader on the thread that created it.
 */
public interface ITVLoader {
    void onLoadStart();

    /**
     * @param programs  null when the request failed
     * @param startTime start of the requested window
     */
    void onGuideLoaded(List<ContentService.ProgramGuideItem> programs, int channelId, long startTime);
}
