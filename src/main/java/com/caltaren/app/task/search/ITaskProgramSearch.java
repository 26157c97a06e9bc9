package com.caltaren.app.task.search;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.task.OnTaskResult;

/**
 * Result of a program search: the query it was run for, the request status (0 on success) and
 * the page of programs found.
 */
public interface ITaskProgramSearch extends OnTaskResult {
    void onSearchComplete(String searchString, int requestResult, ContentService.ProgramGuide result);
}
