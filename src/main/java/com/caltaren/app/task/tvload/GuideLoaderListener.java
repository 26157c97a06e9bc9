package com.caltaren.app.task.tvload;

import com.caltaren.app.api.json.ContentService;

import java.util.List;

/**
 * Events of the loader thread, posted to the loader's handler.
 */
public interface GuideLoaderListener {
    void onFinished();

    void onInterrupted();

    void onLoadStart();

    void onLoaded(List<ContentService.ProgramGuideItem> programs, LoadRequest request);
}
