/*
 * Callback through which a task hands back the list of content genres it loaded.
 */
package com.caltaren.app.task.genres;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.task.OnTaskResult;

import java.util.List;

public interface ILoadGenresTask extends OnTaskResult {
    void onGenresLoaded(List<ContentService.ContentGenre> genres);
}
