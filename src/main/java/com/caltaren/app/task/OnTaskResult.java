package com.caltaren.app.task;

/**
 * Callbacks shared by the loading tasks for a cancelled run and a failed one.
 */
public interface OnTaskResult {
    void onCanceled();

    /**
     * @param errorCode one of the BaseTask result codes
     */
    void onLoadError(int errorCode);
}
