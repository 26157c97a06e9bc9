/*
 * Plays a stream whose URL comes from the intent, starting in onPostCreate through the base-class
 * playVideo. The duration is known only once the player is prepared, so onPrepared fills in the
 * length, redraws the time labels and starts the update timer. Times run from zero to the
 * duration, not clock times. An optional episode list from intent JSON lets up and down switch
 * episodes, and the activity finishes when playback completes.
 */
package com.caltaren.app.activity.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.optionsMenu.PlayerOptionsMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iptvhub.app.R;

import java.io.IOException;
import java.util.List;

/**
 * URL player.
 * Will retrieve URL from intent.
 */
public class UrlPlayerActivity extends BasePlayerActivity {

    private ImageView seriesIcon;
    /**
     * Index into episodes; wraps in onKeyDown.
     */
    private int episodeIndex = 0;
    /**
     * Null when the intent has no episode JSON, which turns off the up and down handling.
     */
    private List<ContentService.ProgramGuideItem> episodes;

    private void switchEpisode() {
        stopPlayer();
        applyCurrentEpisode();
        showControls();
    }

    private void resetTimeDisplay() {

        mTvStartTime.setText(getString(R.string.player_zero_time));
        // mLength in seconds is shown as minutes and seconds within the hour: 3725 gives 62 % 60 =
        // 2 minutes and 5 seconds, shown as 02:05.
        int minutes = (mLength/60)%60;
        int seconds = mLength%60;
        mTvEndTime.setText(String.format("%02d:%02d", minutes, seconds));
        // The progress bar counts seconds, so its maximum is the length itself.
        mProgressBar.setMax(mLength);
        mTimePlayed = 0;
        setIndicator();
    }

    private void applyCurrentEpisode() {
        ContentService.ProgramGuideItem program = episodes.get(episodeIndex);
        mStreamId = program.id;
        mLength = program.length;
        mLengthInMinutes = mLength / 60;
        // With the start taken as zero, the end is just the length in ms.
        mEndTime = mLength * 1000L;
        resetTimeDisplay();
        mProgramName = program.name;
        mTvProgramName.setText(mProgramName);
    }
    
    private void playCurrentEpisode() {
            switchEpisode();
            mVideoPlayer.mediaPlayer.reset();
            mHandler.removeCallbacks(mGetVideoUrlRunnable);
            mHandler.post(mGetVideoUrlRunnable);
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        // Finishing after the base handling closes the player once playback ends.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        
        findViewById(R.id.iv_video_archived_status).setVisibility(View.GONE);
        mStartTime = 0;
        // mLength comes from the base class here and is replaced in onPrepared once the real
        // duration is known.
        mEndTime = mLength * 1000L;
        mLengthInMinutes = mLength / 60;

        int episodeCount = getIntent().getIntExtra("episode_count", 0);
        seriesIcon = (ImageView) findViewById(R.id.iv_series);
        seriesIcon.setVisibility(episodeCount > 1 ? View.VISIBLE : View.GONE);
        
        String episodeJson = getIntent().getStringExtra("episodes");
        if (episodeJson != null) {
            // Only JSON from the intent fills the list; there is no network fallback here.
            episodes = new Gson().fromJson(episodeJson, new TypeToken<List<ContentService.ProgramGuideItem>>(){}.getType());
        }
        
        mIsAdaptiveStream = true;
        mOptionsMenu = (PlayerOptionsMenu) findViewById(R.id.optionsMenu);
        mOptionsMenu.setOnOptionSelectedListener(this);
        mVOptionsMenuShadow = findViewById(R.id.optionsMenuShadow);
        Log.d("MediaPlayer", "mVOptionsMenuShadow " + mVOptionsMenuShadow);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (episodes != null) {
            // Same wrapping as in the series player: moving past the last episode returns to index
            // 0, and moving before the first goes to the last.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (++episodeIndex == episodes.size()) {
                    episodeIndex = 0;
                }
                playCurrentEpisode();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (--episodeIndex < 0) {
                    episodeIndex = episodes.size() - 1;
                }
                playCurrentEpisode();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                resetTimeDisplay();
            }
        });
        // A failure to start playback of the URL ends the activity.
        String stream_url = getIntent().getStringExtra("stream_url");
        try {
            playVideo(stream_url);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player reports ms, so dividing by 1000 gives seconds; a 5,400,000 ms stream gives
        // mLength 5400 and mLengthInMinutes 90.
        mLength = mVideoPlayer.getDuration()/1000;
        mStartTime = 1L;
        mEndTime = mLength * 1000L;
        mLengthInMinutes = mLength / 60;
        resetTimeDisplay();
        startUpdateTimer();
        super.onPrepared(mp);
    }
}
