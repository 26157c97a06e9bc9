/*
 * Positions the hardware video window by writing a "left top right bottom" rectangle to the sysfs
 * axis file through a root shell command. SetPosition builds the rectangle from a VideoRect, and
 * setVideoScreenMode picks a fixed rectangle for each mode constant. Both pass through applyAxis,
 * which writes only when the file's current line differs or cannot be read.
 */
package com.tellato.Video;

import android.util.Log;

import com.caltaren.app.activity.player.BasePlayerActivity;
import com.caltaren.app.utils.PlayModeUtil;

import java.io.BufferedReader;
import java.io.FileReader;

public class VideoHandler {

    public static final int NORMAL = 0;
    public static final int FULLSTRETCH = 1;
    public static final int RATIO4_3 = 2;
    public static final int RATIO16_9 = 3;
    public static final int NORMAL_NOSCALEUP = 4;

    private static String axisPath;

    static {
        axisPath = "/sys/class/video/axis";
    }

    public VideoHandler()
    {
    }

    // Writes the video axis only when it differs from the current value.
    private void applyAxis(String value)
    {
        try {
            // PlayModeUtil gets screen mode "1" on every call, before the comparison, so this
            // happens even when the axis already matches.
            PlayModeUtil mode = new PlayModeUtil();
            mode.setScreenMode("1");
            BufferedReader fileReader = new BufferedReader(new FileReader(axisPath), 32);
            String buf = fileReader.readLine();
            if (value.equals(buf)) {
                Log.d("VideoHandler", "equals");
                fileReader.close();
                return;
            } else {
                fileReader.close();
            }
        }
        catch(Exception e) {
            // A failed read falls through to the write below, so the axis is still set.
            e.printStackTrace();
        }
        writeSysFile(axisPath, value);
    }

    public void SetPosition(VideoRect value)
    {
        int x = value.getX();
        int y = value.getY();
        // The file takes edges, not sizes: x=10, y=20, width=100, height=50 gives "10 20 110 70".
        int right = value.getWidth() + x;
        int bottom = value.getHeight() + y;
        String sPosition = String.valueOf(x) +
                    ' ' + String.valueOf(y) +
                    ' ' + String.valueOf(right) +
                    ' ' + String.valueOf(bottom);
        applyAxis(sPosition);
    }

    public void setVideoScreenMode(int screen_mode)
    {
        switch(screen_mode) {
            case NORMAL:
            case FULLSTRETCH:
                applyAxis("0 0 1280 720");
                break;
            case RATIO4_3:
                // A window 960 wide is 4:3 at height 720, and it sits centered in 1280 with 160
                // pixels on each side.
                applyAxis("160 0 1120 720");
                break;   
            case RATIO16_9:
                applyAxis("0 0 1280 720");
                break;   
            default:
                applyAxis("0 0 1280 720");
                break;
        }
    }

    private void writeSysFile(String path, String value) {
        BasePlayerActivity.runRootCommand("echo \"" + value + "\" > " + path);
    }
}
