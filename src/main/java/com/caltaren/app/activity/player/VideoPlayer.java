package com.caltaren.app.activity.player;

import android.media.MediaPlayer;

import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.boxspecific.BoxSpecificAspectSetting;

/**
 * Holds the MediaPlayer used by the player activities together with a BoxSpecificAspectSetting.
 * setMediaInfo parses the stream's DAR text as width:height and passes the two numbers on; the
 * other methods delegate to the player or to the aspect setting.
 */
public class VideoPlayer {

    int streamId;
    /**
     * Package-private so the activities can reset it directly.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaService.MediaStream mediaStream;
    private Integer aspectWidth;
    private Integer aspectHeight;
    BoxSpecificAspectSetting aspectSetting = new BoxSpecificAspectSetting();

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void onStop() {
        aspectSetting.onStop();
    }

    public void setAspectRatio(int value) {
        aspectSetting.setAspectRatio(value);
    }

    /**
     * setupScreenSize runs before the ratio is read; DAR "16:9" splits into 16 and 9.
     */
    public void setMediaInfo(MediaService.MediaStream mediaStream) {
        aspectSetting.setupScreenSize();
        this.mediaStream = mediaStream;
        // Video aspect ratio
        try {
            String[] ar = this.mediaStream.DAR.split(":");
            this.aspectWidth = Integer.valueOf(ar[0]);
            this.aspectHeight = Integer.valueOf(ar[1]);
        } catch (Exception e) {
            this.aspectWidth = 0;
            this.aspectHeight = 0;
            if (this.mediaStream != null && this.mediaStream.DAR != null) {
                if (this.mediaStream.DAR.equals("4:3")) {
                    this.aspectWidth = 4;
                    this.aspectHeight = 3;
                } else if (this.mediaStream.DAR.equals("16:9")) {
                    this.aspectWidth = 16;
                    this.aspectHeight = 9;
                }
            }
        }
        // Runs after both paths, so the aspect setting always receives a width and height.
        this.aspectSetting.setVideoAr(aspectWidth, aspectHeight);
    }
}
