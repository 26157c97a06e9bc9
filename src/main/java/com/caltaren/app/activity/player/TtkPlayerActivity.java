/*
 * Plays one program of a series and lets the D-pad up and down keys cycle through its episodes,
 * wrapping at both ends. The episode list either arrives as JSON in the intent or, when only an
 * episode count above one is given, is loaded by TaskGetSeries, whose result comes back in
 * onSeriesLoaded. Until a list with more than one item exists, episodes stays null and the up and
 * down keys go straight to the base class. Switching an episode rewrites the base-class stream id,
 * start time and length, redraws the time labels, and posts the base-class runnable that fetches
 * the stream URL.
 */
package com.caltaren.app.activity.player;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.optionsMenu.PlayerOptionsMenu;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.app.utils.Channels;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iptvhub.app.R;

import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TtkPlayerActivity extends BasePlayerActivity implements TaskGetSeries.IGetSeries{

    /**
     * Read from the intent with -1 when missing, and used both to look up the channel number and
     * to load the channel icon.
     */
    private int channelId;

    private int channelNumber;
    private TextView channelNumberView;
    private ImageView channelIcon;
    private ImageView seriesIcon;
    private View channelInfoView;
    
    /**
     * The value from the intent decides whether the series icon shows and whether an episode list
     * is sought; onSeriesLoaded lowers it to 1 when the loaded series has fewer than two items.
     */
    int episodeCount;

    /**
     * Null while episode switching is off; onKeyDown checks it before touching episodeIndex.
     */
    private List<ContentService.ProgramGuideItem> episodes;
    /**
     * Position of the playing episode in episodes; the key handler keeps it in the range 0 to size
     * minus 1 by wrapping.
     */
    private int episodeIndex;
    
    private Channels channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttk_player);

        channelId = getIntent().getIntExtra("channel_id", -1);
        mStartTime = getIntent().getLongExtra("program_start_time", 0);
        // mLength is in seconds, so 1800 gives an end 1,800,000 ms after the start and
        // mLengthInMinutes 30.
        mEndTime = mStartTime + mLength * 1000L;
        mLengthInMinutes = mLength / 60;
        
        channelInfoView = findViewById(R.id.vg_channel_info);
        channelNumberView = (TextView) findViewById(R.id.tv_channel_number);
        channelIcon = (ImageView) findViewById(R.id.iv_channel_icon);
        
        episodeCount = getIntent().getIntExtra("episode_count", 0);
        seriesIcon = (ImageView) findViewById(R.id.iv_series);
        seriesIcon.setVisibility(episodeCount > 1 ? View.VISIBLE : View.GONE);
        
        String episodeJson = getIntent().getStringExtra("episodes");
        // A list is only wanted for more than one episode; JSON from the intent is used directly,
        // and only without it is the series requested, with its result arriving later in
        // onSeriesLoaded.
        if (episodeCount > 1) {
            if (episodeJson != null) {
                episodes = new Gson().fromJson(episodeJson, new TypeToken<List<ContentService.ProgramGuideItem>>() {
                }.getType());
            } else {
                new TaskGetSeries(this, JsonService.ContentType.ArcPlus, mStreamId, 0,1).execute();
            }
        }

        mOptionsMenu = (PlayerOptionsMenu) findViewById(R.id.optionsMenu);
        mOptionsMenu.setOnOptionSelectedListener(this);
        mVOptionsMenuShadow = findViewById(R.id.optionsMenuShadow);
        Log.d("MediaPlayer", "mVOptionsMenuShadow " + mVOptionsMenuShadow);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (episodes != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Wraps forward: with 3 episodes and index 2, the increment gives 3, which equals
                // the size, so the index becomes 0.
                if (++episodeIndex == episodes.size()) {
                    episodeIndex = 0;
                }
                playCurrentEpisode();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Wraps backward: from index 0 the decrement gives -1, so the index becomes size
                // minus 1, the last episode.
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

        // The channel list is read for the base-class content type, so the number shown comes from
        // that type's channels.
        channels = new Channels(
                DatabaseHelper.getInstance().getAllChannels(
                        JsonService.ContentType.getByInt(mContentType)));
        channelNumber = channels.getChannelNumberById(channelId);

        // A number of -1 or 0 is treated as no channel, so the whole channel info group is hidden
        // instead of showing a number and icon.
        if (channelNumber == -1 || channelNumber == 0) {
            channelInfoView.setVisibility(View.GONE);
        } else {
            channelNumberView.setText(String.valueOf(channelNumber));
            AppCache.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
        }

        // Posting to the progress bar's queue delays the time display until the work already
        // queued on the UI thread has run.
        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                resetTimeDisplay();
            }
        });
    }

    /**
     * The order matters: the player stops before applyCurrentEpisode swaps in the stream id and
     * times of the selected episode.
     */
    private void switchEpisode() {
        stopPlayer();
        applyCurrentEpisode();
        showControls();
    }

    private void resetTimeDisplay() {
        resetProgress();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartTime);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        mTvStartTime.setText(String.format("%02d:%02d", h, m));
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(mEndTime);
        int h2 = calendar2.get(Calendar.HOUR_OF_DAY);
        int m2 = calendar2.get(Calendar.MINUTE);
        mTvEndTime.setText(String.format("%02d:%02d", h2, m2));
        // The span is converted to seconds for the progress bar maximum, so a 45-minute program
        // gives 2700.
        int length = (int) (mEndTime - mStartTime) / 1000;
        mProgressBar.setMax(length);
        mTimePlayed = 0;
        setIndicator();
    }

    /**
     * removeCallbacks before post keeps at most one pending URL fetch, so quick repeated key
     * presses do not queue several loads for the same episode.
     */
    private void playCurrentEpisode() {
        switchEpisode();
        mVideoPlayer.mediaPlayer.reset();
        mHandler.removeCallbacks(mGetVideoUrlRunnable);
        mHandler.post(mGetVideoUrlRunnable);
    }
    
    private void applyCurrentEpisode() {
        // The new episode's length is taken as seconds, matching the use of mLength in onCreate.
        ContentService.ProgramGuideItem program = episodes.get(episodeIndex);
        mStreamId = program.id;
        mStartTime = program.recentAirTime.startTime.getTime();
        mLength = program.length;
        mEndTime = mStartTime + mLength * 1000L;
        mLengthInMinutes = mLength / 60;
        resetTimeDisplay();
        mProgramName = program.name;
        mTvProgramName.setText(mProgramName);
    }
    
    @Override
    public void onCanceled() {
    }

    @Override
    public void onSeriesLoaded(@NotNull List<ContentService.ProgramGuideItem> series) {
        // Only a series of two or more episodes turns switching on; the loop finds the playing
        // stream id so that up and down move from the right place, and if no id matches the index
        // keeps its value.
        if (series != null && series.size() > 1) {
            episodes = series;
            for (int i = 0; i < episodes.size(); i++) {
                if (episodes.get(i).id == mStreamId) {
                    episodeIndex = i;
                    Log.d("MediaPlayer", "found episode index: " + i);
                    break;
                }
            }
        } else {
            // Fewer than two episodes means there is nothing to switch between, so the icon is
            // hidden and episodes reset to null, which turns off the key handling.
            episodeCount = 1;
            seriesIcon.setVisibility(View.GONE);
            episodes = null;
        }
    }

    @Override
    public void onLoadError(int errorCode) {
    }
}
