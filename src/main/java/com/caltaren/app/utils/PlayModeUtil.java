package com.caltaren.app.utils;

import com.caltaren.app.activity.player.BasePlayerActivity;

/**
 * Sets the box's video screen mode. The mode is one of VideoHandler's values as a string, e.g. "1"
 * for full stretch, which makes the video fill the window written to the axis file. Off the box
 * the root command fails and nothing changes.
 */
public class PlayModeUtil {

    private static final String SCREEN_MODE_PATH = "/sys/class/video/screen_mode";

    public void setScreenMode(String mode) {
        BasePlayerActivity.runRootCommand("echo " + mode + " > " + SCREEN_MODE_PATH);
    }
}
