/*
 * Computes where the video layer should sit on the TV output for a chosen aspect mode and hands
 * that rectangle to VideoHandler. setupScreenSize must run first to fill the screen size from the
 * output-mode property, and setVideoAr supplies the source size. setAspectRatio then uses fixed
 * presets when the source size is unknown or 16:9, or fits the source ratio to the screen
 * otherwise. Each placement first runs root commands on /sys/class/video/axis, and onStop changes
 * that node's mode to 666.
 */
package com.caltaren.app.boxspecific;

import android.os.SystemProperties;
import android.util.Log;

import com.caltaren.app.activity.player.BasePlayerActivity;
import com.tellato.Video.VideoHandler;
import com.tellato.Video.VideoRect;

public class BoxSpecificAspectSetting {

    final String logTag = BoxSpecificAspectSetting.class.getSimpleName();

    private int screenWidth;
    private int screenHeight;
    /**
     * Boxed so that null can mean an unknown source size, which sends setAspectRatio to the preset
     * branch just like 0 does.
     */
    private Integer videoWidth;
    private Integer videoHeight;

    public static final int ASPECT_LETTERBOX = 0;
    public static final int ASPECT_WIDE_CROP = 1;
    public static final int ASPECT_WIDE = 2;

    /**
     * Sets the axis node to owner root and mode 644 before each positioning call, and builds a new
     * VideoHandler every time.
     */
    private void applyVideoRect(VideoRect rect) {

        BasePlayerActivity.runRootCommand("chown root:root /sys/class/video/axis");
        BasePlayerActivity.runRootCommand("chmod 644 /sys/class/video/axis");

        VideoHandler handler = new VideoHandler();
        handler.SetPosition(rect);
    }


    public void onStop() {
        BasePlayerActivity.runRootCommand("chmod 666 /sys/class/video/axis");
    }

    /**
     * Expects setupScreenSize to have run; until then screenWidth and screenHeight are 0 and every
     * computed rectangle collapses to zero size.
     */
    public void setAspectRatio(int aspect) {

        // -1 is ignored and leaves the current placement unchanged.
        if (aspect == -1) {
            return;
        }

            //Common cases
            if ((videoWidth == null || videoWidth == 0 || videoWidth == 16) && (videoHeight == null || videoHeight == 0 || videoHeight == 9)) {
                VideoRect vr;

                switch (aspect) {
                    case ASPECT_WIDE:
                        // Widens by 32% with a 16% left shift so both sides are cropped equally at
                        // full height; on 1280x720 this gives left -204.8 and width 1689.6.
                        vr = new VideoRect(-0.16f * screenWidth, 0, 1.32f * screenWidth, screenHeight);
                        applyVideoRect(vr);
                        Log.d(logTag, "setting aspect ratio: " + aspect);
                        return;

                    case ASPECT_LETTERBOX:
                        vr = new VideoRect(0, 0, screenWidth, screenHeight);
                        applyVideoRect(vr);
                        Log.d(logTag, "setting aspect ratio: " + aspect);
                        return;

                    case ASPECT_WIDE_CROP:
                        // Enlarges both axes by the same 1.32 factor around the centre, so the
                        // picture keeps its shape and loses a border on every side.
                        vr = new VideoRect(-0.16f * screenWidth, -0.16f * screenHeight, 1.32f * screenWidth, 1.32f * screenHeight);
                        applyVideoRect(vr);
                        Log.d(logTag, "setting aspect ratio: " + aspect);
                        return;

                    // Any other aspect value falls through to the fixed rectangle below, which
                    // does not depend on the screen size.
                    default:
                        // do nothing
                }

                // fixed 1280x544 area centered vertically on a 720p screen
                vr = new VideoRect(0, 88, 1280, 544);
                applyVideoRect(vr);
                Log.d(logTag, "setting aspect ratio: default");
                return;
            }


            // all other cases
            float videoAr = (float) videoWidth / videoHeight;
            // These starting values are replaced in every branch below.
            float rectWidth = screenWidth;
            float rectHeight = screenHeight;

            // Compares against the screen's own ratio: 16:9 on 1280x720, 5:4 on 720x576.
            boolean videoWiderThanScreen = videoAr > (float) screenWidth / screenHeight;

            // == binds tighter than ^, so this is the wider-than-screen flag XOR letterbox. For
            // example, a 1920x800 crop on 1280x720 has ratio 2.4 against 1.78, which gives true,
            // so the picture fills the height with width 3072*720/1280... 1920*720/800 = 1728 and
            // left -224.
            boolean needHorizontalShrink = videoWiderThanScreen ^ aspect == ASPECT_LETTERBOX;

            // Stretches to the full screen whatever the source ratio.
            if (aspect == ASPECT_WIDE) {
                rectWidth = screenWidth;
                rectHeight = screenHeight;
            } else if (needHorizontalShrink) {
                rectHeight = screenHeight;
                // With 640x480 on 1280x720 in letterbox, rectHeight is 720, rectWidth is 960 and
                // left is 160.
                rectWidth = videoWidth * rectHeight / videoHeight;
            } else {
                rectWidth = screenWidth;
                // Fits the width. For example, 1920x800 in letterbox on 1280x720 gives height
                // 533.3 and top 93.3.
                rectHeight = videoHeight * rectWidth / videoWidth;
            }

            // Centres the rectangle; a rectangle larger than the screen gets negative offsets, so
            // the overflow is cropped equally on both sides.
            float left = (screenWidth - rectWidth) / 2.0f;
            float top = (screenHeight - rectHeight) / 2.0f;

            VideoRect rect = new VideoRect(left, top, rectWidth, rectHeight);
            applyVideoRect(rect);
            Log.d(logTag, "setting aspect ratio: fill screen");
    }

    /**
     * Values are stored as given; null or 0 in either one selects the presets in setAspectRatio.
     */
    public void setVideoAr(Integer width, Integer height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * Matches by substring, so "1080i" also maps to 1920x1080. Any mode that matches none of the
     * checks, including the "720p" default, gives 1280x720.
     */
    public void setupScreenSize() {
        String outputMode = SystemProperties.get("ubootenv.var.outputmode", "720p");
        System.out.println(outputMode);
        if (outputMode.contains("1080")) {
            screenWidth = 1920;
            screenHeight = 1080;
        } else if (outputMode.contains("480")) {
            screenWidth = 720;
            screenHeight = 480;
        } else if (outputMode.contains("576")) {
            screenWidth = 720;
            screenHeight = 576;
        } else {
            screenWidth = 1280;
            screenHeight = 720;
        }
    }
}
