package com.caltaren.app.utils.updater;

public interface ISilentUpdateStatusListener {
    /**
     * Called when a silent update check has ended, whatever its outcome.
     */
    void updaterFinished();
}
