/*
 * Stand-in for the set-top box vendor's screen position API (com.settings.ScreenPositionManager),
 * which moves the edges of the video output on the box itself. Off the box there is no output to
 * move: it reports itself working and keeps the last position it is given, as the box's output.
 */
package com.settings;

import android.content.Context;

public class ScreenPositionManager {

    /** The output's edges (left, top, right, bottom) and mode as last set, on this box. */
    public static int[] output;

    public ScreenPositionManager(Context context) {
    }

    public boolean isWork() {
        return true;
    }

    public void initPostion() {
    }

    public void setPosition(int left, int top, int right, int bottom, int mode) {
        output = new int[] {left, top, right, bottom, mode};
    }
}
