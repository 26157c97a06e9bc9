/*
 * Plays a stream in a full-screen video activity. onCreate reads the stream id, content type, name
 * and length from the intent, plus a bookmarked start offset when asked. onPostCreate binds the
 * views and posts the URL lookup, and a background thread asks the media service for the stream
 * URL before playVideo hands it to a MediaPlayer. The URL and the surface can arrive in either
 * order, so playVideo keeps the URL until surfaceCreated. onPrepared then starts playback, the 500
 * ms update timer and, for adaptive streams, the seek to the saved offset. Adaptive streams seek
 * inside the player through PlayerSeekController, while other streams seek in whole minutes by
 * changing mStreamOffset and requesting a new URL from that point.
 */
package com.caltaren.app.activity.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.BaseActivity;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.boxspecific.BoxSpecificUtils;
import com.caltaren.app.container.optionsMenu.IPlayerOptionsMenu;
import com.caltaren.app.container.optionsMenu.PlayerOptionsMenu;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.BookmarkUtils;
import com.caltaren.app.utils.Logger;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("Registered")
public class BasePlayerActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, PlayerSeekController.PlayerSeekDataProvider, IPlayerOptionsMenu {

    /**
     * Intent extra keys; onCreate reads the content type, stream id, program name, length and
     * need_seek entries.
     */
    public static final String KEY_PROGRAM_START_TIME = "program_start_time";
    public static final String KEY_PROGRAM_LENGTH = "program_length";
    public static final String KEY_CONTENT_TYPE = "content_type";
    public static final String KEY_STREAM_ID = "stream_id";
    public static final String KEY_STREAM_URL = "stream_url";
    public static final String KEY_PROGRAM_NAME = "program_name";
    public static final String KEY_PROGRAM_FAV_STATUS = "program_fav";
    public static final String KEY_EPISODE_COUNT = "episode_count";
    public static final String KEY_EPISODES = "episodes";
    public static final String KEY_NEED_SEEK = "need_seek";

    /**
     * Countdown dialog shown after a period without key input; unless OK is pressed, it backs out
     * of the activity when the count runs out.
     */
    public static class InactivityDialog {
        private Activity activity;
        private AlertDialog dialog;
        private Handler handler = new Handler();
        /**
         * Seconds left in the countdown; reset to 60 on each show and lowered once per tick.
         */
        private int countdownSeconds;

        public InactivityDialog(Activity activity) {
            this.activity = activity;
        }

        /**
         * Clearing dialog also ends the countdown, because tickRunnable returns as soon as dialog
         * is null.
         */
        public void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        public void showDialog() {
            // Runs directly on the caller's thread rather than being posted to the handler.
            showRunnable.run();
        }

        private void scheduleTick() {
            handler.postDelayed(tickRunnable, 1000);
        }

        private Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                // No dialog is built for an activity that is already closing.
                if (activity.isFinishing()) {
                    return;
                }
                countdownSeconds = 60;
                String message = activity.getString(R.string.dialog_message_video_will_be_stopped_automatically, countdownSeconds);
                dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog();
                            }
                        })
                        .create();
                dialog.show();
                // The first tick comes one second after the dialog appears.
                scheduleTick();
            }
        };

        private Runnable tickRunnable = new Runnable() {

            @Override
            public void run() {
                // Stops the tick chain once the dialog was dismissed, for example through its OK
                // button.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                countdownSeconds--;
                // Counts 59 down to 0 with one message update per second; the tick that would
                // reach -1 closes it, about 61 seconds after showing.
                if (countdownSeconds >= 0) {
                    dialog.setMessage(activity.getString(R.string.dialog_message_video_will_be_stopped_automatically, countdownSeconds));
                    scheduleTick();
                } else {
                    dismissDialog();
                    // Two back presses are sent. With BasePlayerActivity's onBackPressed, a first
                    // press that only closes a visible options menu is followed by one that
                    // reaches the default back handling.
                    activity.onBackPressed();
                    activity.onBackPressed();
                }
            }
        };
    }

    protected final String TAG = "MediaPlayer";

    /**
     * Posted to mHandler on every update timer tick, so both calls run on the main thread.
     */
    protected Runnable mTimeUpdateRunnable = () -> {
        updateProgressBar();
        onProgressUpdate();
    };
    protected VideoPlayer mVideoPlayer;
    protected String mProgramName;
    protected TextView mTvStartTime;
    protected TextView mTvEndTime;
    protected TextView mTvProgramName;
    private TextView positionIndicator;
    private View positionContainer;
    /**
     * Program length from the intent, default 0; saveBookmark compares it with a playback time in
     * seconds.
     */
    protected int mLength;
    protected int mLengthInMinutes;
    protected long mStartTime;
    protected long mEndTime;
    protected ProgressBar mProgressBar;

    protected int mContentType;
    private View topControls;
    private View bottomControls;
    protected PlayerOptionsMenu mOptionsMenu;
    protected View mVOptionsMenuShadow;
    /**
     * Position in milliseconds used for the label and seeking. startPlayback sets it to wall-clock
     * time since mStartTime for live TV, to the offset for adaptive streams, or to 0.
     */
    protected long mTimePlayed;
    protected int mStreamId;
    private Timer updateTimer;
    private String mediaUrl;
    private MediaService.MediaStream mediaStream;
    /**
     * True between startPlayback and any stop, error or completion; gates updateProgressBar and
     * the auto-hide of the controls.
     */
    private boolean playbackActive;
    private SurfaceHolder surfaceHolder;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; playVideo only starts a player while
     * it is true.
     */
    private boolean surfaceReady;
    /**
     * Index into the aspect string array, loaded from settings in onCreate and saved again by
     * onAspectChanged.
     */
    private int aspectIndex;
    /**
     * Whether the current stream is adaptive
     */
    protected boolean mIsAdaptiveStream = true;
    /**
     * Offset in seconds where the stream starts playing
     */
    protected int mStreamOffset;
    /**
     * Set after onPrepared and cleared by stopPlayer; canSeek and surfaceChanged depend on it.
     */
    protected boolean mIsPrepared;

    private PlayerSeekController seekController;
    private TextView seekSpeedText;
    /**
     * Toggled by the blue key; while true, hideControlsRunnable leaves the controls visible.
     */
    private boolean controlsLocked;
    private InactivityDialog inactivityDialog;
    private BookmarkItem bookmark;
    /**
     * Set on the first mark-as-watched request and not cleared in this class, so that request is
     * sent at most once per activity instance.
     */
    private boolean bookmarkSaved;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Created together with the activity, so its posts run on the main thread. Timer ticks, URL
     * lookups, seek application, control hiding and the inactivity countdown all go through it.
     */
    protected Handler mHandler = new Handler();

    /**
     * Starts the su binary at a fixed path and writes the command, then exit, to its standard
     * input. It then waits for the process to end. The exit value is read but not compared, so
     * true means only that no exception was thrown.
     */
    public static boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("/system/xbin/su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.exitValue();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the stream URL on a new thread so the network request stays off the main thread. It
     * returns at once when the intent carried no stream id, since the default there is -1.
     */
    protected Runnable mGetVideoUrlRunnable = new Runnable() {

        @Override
        public void run() {
            if (mStreamId == -1) {
                return;
            }
            Thread t = new Thread() {

                @Override
                public void run() {
                    // The id is captured before the request, so a stream change made while the
                    // request runs can be detected below.
                    final int streamId = mStreamId;
                    // An adaptive stream is requested from its start and seeked later in
                    // onPrepared; other streams are requested from the offset, converted to whole
                    // minutes.
                    int strOffset = mIsAdaptiveStream ? 0 : mStreamOffset;
                    Log.d("MediaPlayer", "mStreamOffset in get stream: " + mStreamOffset);
                    MediaService.GetClientStreamUri request = MediaService.GetClientStreamUri.create(TVApp.getSettings().getSsid(), mContentType, streamId, strOffset / 60,
                            TVApp.getSettings().getClientSettings().streamPreference);
                    if (request.sendRequest() && request.response != null) {
                        // hack for adaptive stream to correct playback
                        if (mIsAdaptiveStream && mStreamOffset > 0 && request.response.MediaFormatID != 4) {
                            // Rounds the offset down to a whole minute before asking again. For
                            // example, 754 s becomes 720 s and is sent as start offset 12.
                            mStreamOffset = (mStreamOffset / 60) * 60;
                            request.mediaRequest.startOffset = mStreamOffset / 60;
                            Logger.v("mediaRequest.startOffset" + mStreamOffset / 60);
                            request.sendRequest();
                            if (request.response == null) {
                                // If the repeated request returns no stream, the activity closes.
                                finish();
                                return;
                            }
                        }
                        mediaStream = request.response;
                        // The format from the response replaces the earlier guess, so all later
                        // seeks and the completion handling follow the real stream type.
                        mIsAdaptiveStream = (request.response.MediaFormatID == 4);
                        Log.d(TAG, "media format id: " + request.response.MediaFormatID + " mLength: " + mLength);
                        mediaUrl = request.response.URL;
                        Log.i(TAG, mediaUrl);
                        // An mms address is played over http by swapping only its scheme prefix.
                        if (mediaUrl.startsWith("mms")) {
                            mediaUrl = mediaUrl.replace("mms:", "http:");
                            Log.i(TAG, mediaUrl);
                        }
                        try {
                            // A result for a stream that is no longer current is dropped instead
                            // of being played.
                            if (streamId == mStreamId) {
                                playVideo(mediaUrl);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, ">>>error", e);
                        }
                    }
                }
            };
            t.start();
        }
    };

    /**
     * Shows zero times at both ends and resets the bar and position label through resetProgress.
     */
    protected void resetProgressBarLimits() {
        resetProgress();
        mTvStartTime.setText(getString(R.string.player_zero_time));
        mTvEndTime.setText(getString(R.string.player_zero_time));
    }

    protected void startUpdateTimer() {
        // Without start time, end time and length, the position label cannot be scaled, so no
        // timer is started.
        if (mStartTime == 0 || mEndTime == 0 || mLength == 0) {
            return;
        }

        if (updateTimer != null) {
            // Cancels the old timer first, so that only one timer ever posts updates.
            stopUpdateTimer();
        }
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                mHandler.post(mTimeUpdateRunnable);
            }
        };
        updateTimer = new Timer();
        // Ticks every 500 ms after a 500 ms delay. The timer thread only posts, so views are
        // touched only on the main thread.
        updateTimer.scheduleAtFixedRate(task, 500, 500);
    }

    protected void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        // An update already posted by the timer thread is dropped too.
        mHandler.removeCallbacks(mTimeUpdateRunnable);
    }

    protected void resetProgress() {
        // Posted rather than run directly, so it may be called from any thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                positionIndicator.setText(getString(R.string.player_pb_undefined_position));
                mProgressBar.setProgress(0);
                // Only moves the label back to the bar's left edge when it is not already at x 0.
                if (positionContainer.getX() != 0) {
                    positionContainer.setX(mProgressBar.getX());
                }
            }
        });
    }

    /**
     * Resets the progress bar when no playback is active.
     */
    protected void updateProgressBar() {
        // Only the no-playback case is handled here; the normal advance of the bar comes from
        // onProgressUpdate through setIndicator.
        if (mVideoPlayer == null || !playbackActive) {
            mTimePlayed = 0;
            mProgressBar.setProgress(0);
        }
    }

    @Override
    protected void onResume() {
        // Each time the activity resumes, the inactivity countdown is scheduled again.
        resetInactivityTimer();
        super.onResume();
    }

    /**
     * Starts the player for the given URL once the surface is ready,
     * otherwise keeps the URL for later.
     */
    protected void playVideo(String media_url) throws IOException {
        // The surface and the URL arrive independently. Whichever comes second starts playback,
        // since surfaceCreated calls back here with the stored mediaUrl.
        if (surfaceReady && media_url != null) {
            // One MediaPlayer is reused across stream changes and seeks; it is released and
            // dropped only in onStop.
            if (mVideoPlayer == null) {
                Log.d(TAG, "creating new media player");
                mVideoPlayer = new VideoPlayer();
                mVideoPlayer.mediaPlayer.setDisplay(surfaceHolder);
                mVideoPlayer.mediaPlayer.setOnBufferingUpdateListener(this);
                mVideoPlayer.mediaPlayer.setOnPreparedListener(this);
                mVideoPlayer.mediaPlayer.setOnInfoListener(this);
                mVideoPlayer.mediaPlayer.setOnErrorListener(this);
                mVideoPlayer.mediaPlayer.setOnSeekCompleteListener(this);
            }
            mVideoPlayer.mediaPlayer.setOnCompletionListener(this);
            Log.d(TAG, "setting data source");
            // MediaPlayer accepts setDataSource only in its idle state, which is why
            // applySeekRunnable resets the player before the next URL is fetched.
            mVideoPlayer.mediaPlayer.setDataSource(this, Uri.parse(media_url));
            mVideoPlayer.mediaPlayer.prepareAsync();
        } else {
            // Keeps the URL for surfaceCreated. A null argument also clears any URL kept earlier.
            mediaUrl = media_url;
            Log.d(TAG, "returning from playVideo() :(");
        }
    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts a prepared player that is paused or stopped, attaching it to the new surface
        // first.
        if (mVideoPlayer != null && mIsPrepared && !mVideoPlayer.mediaPlayer.isPlaying()) {
            mVideoPlayer.mediaPlayer.setDisplay(holder);
            startPlayback();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        try {
            playVideo(mediaUrl);
        } catch (Exception e) {
            Log.e(TAG, ">>>error", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is stopped but kept; mIsPrepared becomes false, so a later surfaceChanged
        // will not restart it.
        surfaceReady = false;
        stopPlayer();
        Log.d(TAG, "stopping player from surfaceDestroyed()");
        Log.v(TAG, ">>>surface destroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "in on prepared");
        // Does nothing unless the start time, end time and length are all set.
        startUpdateTimer();
        mVideoPlayer.mediaPlayer = mp;
        mVideoPlayer.streamId = mStreamId;
        mVideoPlayer.setMediaInfo(mediaStream);
        mVideoPlayer.setAspectRatio(aspectIndex);
        // startPlayback runs before the offset seek, so for adaptive streams it sets mTimePlayed
        // from the offset, which is then used again below.
        startPlayback();
        mIsPrepared = true;
        // Adaptive streams were requested from their start, so the saved offset is reached by
        // seeking: 754 s seeks to 754000 ms. Zeroing the offset makes later positions plain player
        // time.
        if (mIsAdaptiveStream && mStreamOffset > 0) {
            mTimePlayed = mStreamOffset * 1000; // move progress indicator
            mVideoPlayer.mediaPlayer.seekTo((int) mTimePlayed);
            mStreamOffset = 0; // reset offset for further seeking
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, ">>>on info" + what + "|" + extra);
        // Returning false marks the info event as not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopUpdateTimer();
        // Resetting returns the player to idle, so the next URL from applySeekRunnable can be set
        // as its data source.
        mp.reset();
        playbackActive = false;
        Log.e(TAG, ">>>on error" + what + "|" + extra);
        // Returning false lets MediaPlayer go on to call onCompletion, so an adaptive stream that
        // fails also closes the activity.
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Views are looked up here rather than in onCreate, so the layout must already be set when
        // onPostCreate runs.
        surfaceHolder = ((SurfaceView) findViewById(R.id.sfv_video)).getHolder();
        surfaceHolder.addCallback(this);
        mProgressBar = findViewById(R.id.pb_video);
        mTvStartTime = findViewById(R.id.tv_video_start_time);
        mTvEndTime = findViewById(R.id.tv_video_end_time);
        positionContainer = findViewById(R.id.vg_video_position);
        positionIndicator = findViewById(R.id.tv_video_position);
        seekSpeedText = findViewById(R.id.tv_seek_speed);
        mTvProgramName = findViewById(R.id.tv_video_title);
        topControls = findViewById(R.id.vg_controls_top);
        bottomControls = findViewById(R.id.vg_controls_bottom);
        Log.d(TAG, "info. Name: " + mProgramName + " length: " + mLength);
        mTvProgramName.setText(mProgramName);
        // The URL lookup is posted, so it runs after the current main-thread work has finished.
        mHandler.post(mGetVideoUrlRunnable);
        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopUpdateTimer();
        playbackActive = false;
        Log.d(TAG, ">>>on completion");
        // Only an adaptive stream closes the activity when playback ends.
        if (mIsAdaptiveStream && !isFinishing()) {
            finish();
        }
    }

    protected void stopPlayer() {
        // Clears the prepared flag first, so surfaceChanged and canSeek stop acting on this
        // player.
        mIsPrepared = false;
        stopUpdateTimer();
        playbackActive = false;
        if (mVideoPlayer != null && mVideoPlayer.mediaPlayer != null) {
            mVideoPlayer.mediaPlayer.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopUpdateTimer();
        playbackActive = false;
        if (mVideoPlayer != null) {
            mVideoPlayer.onStop();
            // The player is released and dropped, so playVideo would build a new one if the
            // surface came back.
            mVideoPlayer.mediaPlayer.release();
            mVideoPlayer = null;
        }
        Log.d(TAG, ">>>on stop");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Each seek, from the seek controller, onPrepared or an adaptive minute step, resumes
        // playback and restarts the timer once it completes.
        mp.start();
        startUpdateTimer();
        Log.d(TAG, "on seek complete");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentType = getIntent().getIntExtra(KEY_CONTENT_TYPE, -1);
        // -1 means no stream was passed; mGetVideoUrlRunnable then does nothing.
        mStreamId = getIntent().getIntExtra(KEY_STREAM_ID, -1);
        mProgramName = getIntent().getStringExtra(KEY_PROGRAM_NAME);
        mLength = getIntent().getIntExtra(KEY_PROGRAM_LENGTH, 0);
        // When the caller asks for a seek, a bookmark stored in seconds with a positive time
        // becomes the start offset. The negative special values are ignored.
        if (getIntent().getBooleanExtra(KEY_NEED_SEEK, false)) {
            BookmarkItem item = DatabaseHelper.getInstance().bookmarkGetByProtoId(mStreamId, mContentType);
            if (item != null && item.time > 0) {
                mStreamOffset = item.time;
            }
        }

        seekController = new PlayerSeekController(this);
        aspectIndex = TVApp.getSettings().getLastAspectIndex();
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void onProgressUpdate() {
        if (mVideoPlayer != null && mVideoPlayer.mediaPlayer != null) {
            long time = mVideoPlayer.mediaPlayer.getCurrentPosition();
            // Positions that go backwards or jump more than 7 s ahead of mTimePlayed are ignored,
            // so values read while a seek or new stream settles do not move the label. At 500 ms
            // ticks, normal playback passes this check.
            if (time >= mTimePlayed && time <= mTimePlayed + 7000) {
                mTimePlayed = time;
                setIndicator();
            }
        }
    }

    protected void setIndicator() {
        // Adds the offset so the label shows time from the program start. For example, mTimePlayed
        // 125000 ms with offset 600 s gives 725000 ms.
        int time = (int) (mTimePlayed + mStreamOffset * 1000);
        Log.d(TAG, "time displayed: " + time);
        // Worked example: 3725000 ms gives 5 seconds, 62 minutes, 1 hour and 2 minutes left over,
        // shown as 1:02:05. Times under an hour use mm:ss.
        int seconds = (time / 1000) % 60;
        int minutes = time / 60000;
        int hours = minutes / 60;
        int minutesLeft = (time / 60000) % 60;
        // Both times and the position are in milliseconds. A zero span with a zero position gives
        // NaN, which is treated as 0.
        float scale = (float) time / (float) (mEndTime - mStartTime);
        if (Float.isNaN(scale)) {
            scale = 0;
        }
        mProgressBar.setProgress((int) (mProgressBar.getMax() * scale));
        // Called on every update, which makes this the regular trigger for saving bookmarks.
        saveBookmark();

        int barWidth = mProgressBar.getWidth();
        int labelWidth = positionIndicator.getWidth();
        float barLeft = mProgressBar.getX();
        float barRight = barLeft + barWidth;
        // Centres the label on the bar's position, then clamps it to the bar ends. Example: bar x
        // 100, width 1000, label 80, scale 0.5 gives 560. Scale 0 gives 60, clamped to 100. Scale
        // 1 gives 1060, moved to 1020.
        float indicatorLeft = barWidth * scale + barLeft - labelWidth / 2;
        float indicatorRight = indicatorLeft + labelWidth;
        if (indicatorLeft < barLeft) {
            indicatorLeft = barLeft;
        } else if (indicatorRight > barRight) {
            indicatorLeft = barRight - labelWidth;
        }
        positionContainer.setX(indicatorLeft);

        positionIndicator.setText(hours == 0 ? String.format("%02d:%02d", minutesLeft, seconds) : String.format("%1d:%02d:%02d", hours, minutesLeft, seconds));
    }

    /**
     * Starts playing player after surface creation.
     */
    private void startPlayback() {
        mVideoPlayer.mediaPlayer.start();
        playbackActive = true;
        // Live TV positions are measured by wall clock from the program start. Adaptive streams
        // start at the offset they will seek to, and all other streams at 0 because the offset is
        // added in setIndicator.
        mTimePlayed = mContentType == JsonService.ContentType.LiveTV.getValue() ? System.currentTimeMillis() - mStartTime
                : mIsAdaptiveStream ? (mStreamOffset * 1000) : 0;
        Log.d(TAG, "duration (ms): " + mVideoPlayer.mediaPlayer.getDuration() + ", (min): " + mVideoPlayer.mediaPlayer.getDuration() / 60000);
        // The controls fade 3 seconds after playback starts, unless a key press reschedules the
        // hide.
        mHandler.postDelayed(hideControlsRunnable, 3000);
    }


    protected boolean canSeek() {
        // Only DVR, VOD and ArcPlus content can seek, and only once a player is prepared.
        return mVideoPlayer != null && mIsPrepared && (mContentType == JsonService.ContentType.DVR.getValue() || mContentType == JsonService.ContentType.VOD.getValue()
                || mContentType == JsonService.ContentType.ArcPlus.getValue());
    }

    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, stopped or locked, the controls stay on screen.
            if (playbackActive && !controlsLocked) {
                hideControls();
            }
        }
    };

    private void hideControls() {
        AnimationTools.animateDisappear(topControls);
        AnimationTools.animateDisappear(bottomControls);
    }

    protected void showControls() {
        bottomControls.setVisibility(View.VISIBLE);
        bottomControls.setAlpha(1);
        topControls.setVisibility(View.VISIBLE);
        topControls.setAlpha(1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        resetInactivityTimer();
        return super.dispatchKeyEvent(event);
    }

    private void resetInactivityTimer() {
        long inactivityDelay = TVApp.getSettings().getInactivityDelay();
        // A delay of 0 switches the inactivity countdown off.
        if (inactivityDelay == 0) {
            return;
        }
        mHandler.removeCallbacks(inactivityRunnable);
        // Removing the pending runnable first means each key event pushes the countdown back by
        // the full delay.
        mHandler.postDelayed(inactivityRunnable, TVApp.getSettings().getInactivityDelay());
    }

    private Runnable inactivityRunnable = new Runnable() {
        @Override
        public void run() {
            // Any dialog already on screen is closed before a new one starts its own 60-second
            // count.
            dismissInactivityDialog();
            inactivityDialog = new InactivityDialog(BasePlayerActivity.this);
            inactivityDialog.showDialog();
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down actions are handled; anything else goes straight to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "keyCode: " + keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The seek controller sees back first, and default back handling still follows.
                seekController.onKeyDown(keyCode);
                return super.onKeyDown(keyCode, event);
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // On boxes without an aspect setting, the menu key is consumed and does nothing.
                if (!BoxSpecificUtils.hasAspectSetting()) {
                    return true;
                }
                // A second menu press closes the open menu through onBackPressed.
                if (mOptionsMenu.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return true;
                }
                mOptionsMenu.setVisibility(View.VISIBLE);
                mVOptionsMenuShadow.setVisibility(View.VISIBLE);
                mOptionsMenu.requestFocus();
                return true;
            }
            // While the options menu is open, every other key is consumed so it cannot reach the
            // player.
            if (mOptionsMenu.getVisibility() == View.VISIBLE) {
                return true;
            }

            if (bottomControls.getVisibility() != View.VISIBLE) {
                showControls();
            }
            // Any other key shows the controls and restarts their 3-second hide.
            mHandler.removeCallbacks(hideControlsRunnable);
            mHandler.postDelayed(hideControlsRunnable, 3000);

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // When seeking is not allowed, the arrow and media keys fall through to the
                // default handling.
                if (canSeek()) {
                    seekForward();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (canSeek()) {
                    seekBackward();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // During a seek, the controller consumes these keys, and play or pause is not
                // toggled.
                if (seekController.onKeyDown(keyCode)) {
                    return true;
                }
                if (mVideoPlayer == null) {
                    // Nothing plays until the stream's URL has come.
                } else if (mVideoPlayer.mediaPlayer.isPlaying()) {
                    // Bookmarks are sent before pausing, so the server gets the latest position.
                    BookmarkUtils.sendBookmarksAsync(this);
                    mVideoPlayer.mediaPlayer.pause();
                } else {
                    mVideoPlayer.mediaPlayer.start();
                }
            }

            // The blue key toggles the lock that keeps the controls visible; unlocking hides them
            // at once.
            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                if (controlsLocked) {
                    hideControls();
                    controlsLocked = false;
                } else {
                    showControls();
                    controlsLocked = true;
                }
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                // Stop first ends a seek in progress; only when no seek is running does it close
                // the player.
                if (seekController.isSeeking()) {
                    seekController.onKeyDown(keyCode);
                } else {
                    finish();
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public int plcGetMinSeekPosition() {
        // Seek positions are player time in milliseconds. Subtracting the offset makes the program
        // start the lowest reachable point; with offset 600 s this is -600000.
        return -mStreamOffset * 1000;
    }

    @Override
    public int plcGetMaxSeekPosition() {
        // Upper bound is the program end on the same scale. With offset 600 s and 90 minutes, it
        // is -600000 + 5400000 = 4800000.
        return -mStreamOffset * 1000 + mLengthInMinutes * 60 * 1000;
    }

    @Override
    public int plcGetCurrentPosition() {
        return (int) mTimePlayed;
    }


    @Override
    public void plcSeekStart() {
        // Shows the seek speed, keeps the controls up, and pauses playback and the timer so only
        // the controller moves the label.
        seekSpeedText.setVisibility(View.VISIBLE);
        seekSpeedText.setText("x" + seekController.getMultiplier());
        mHandler.removeCallbacks(hideControlsRunnable);
        mVideoPlayer.mediaPlayer.pause();
        stopUpdateTimer();
    }

    @Override
    public void plcSeekStop(boolean confirmed) {
        seekSpeedText.setVisibility(View.GONE);
        plcSeekUpdated();
        // The final controller position becomes the seek target; onSeekComplete then resumes
        // playback and the timer.
        mVideoPlayer.mediaPlayer.seekTo((int) mTimePlayed);
        mHandler.postDelayed(hideControlsRunnable, 3000);
    }

    @Override
    public void plcSeekUpdated() {
        seekSpeedText.setText("x" + seekController.getMultiplier());
        // The label follows the controller's position while the player stays paused.
        mTimePlayed = seekController.getSeekPosition();
        setIndicator();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining window focus closes any spinner left open in the options menu.
            mOptionsMenu.closeSpinners();
        }
    }

    @Override
    public void onAspectChanged(int position) {
        // Selecting the current aspect leaves the player and the menu as they are.
        if (aspectIndex == position) {
            return;
        }
        aspectIndex = position;
        // The choice is saved so that onCreate starts the next playback with it.
        TVApp.getSettings().saveInt(Settings.KEY_LAST_ASPECT_INDEX, position);
        mVideoPlayer.setAspectRatio(position);
        mOptionsMenu.setVisibility(View.INVISIBLE);
        mVOptionsMenuShadow.setVisibility(View.GONE);
    }

    @Override
    protected void aspectPressed() {
        if (BoxSpecificUtils.hasAspectSetting()) {
            // Steps to the next aspect and wraps around: with 4 entries, index 3 goes to 0.
            onAspectChanged((aspectIndex + 1) % getResources().getStringArray(R.array.aspect).length);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the options menu, unless one of its spinners is open.
        if (!mOptionsMenu.isAnySpinnerOpen() && mOptionsMenu.getVisibility() == View.VISIBLE) {
            mOptionsMenu.setVisibility(View.INVISIBLE);
            mVOptionsMenuShadow.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * -1 means no minute step is pending. Further presses before applySeekRunnable runs count from
     * the offset set by the previous press, because these fields are then no longer -1.
     */
    private int seekMinutes = -1;
    private int seekRemainderMs = -1;

    private void seekBackward() {
        // Nothing to rewind when both position and offset are zero.
        if (mTimePlayed + mStreamOffset == 0) {
           return;
        }
        mHandler.removeCallbacks(hideControlsRunnable);
        // The first press keeps the milliseconds into the current minute. Later presses before the
        // seek is applied use 0.
        seekRemainderMs = seekRemainderMs == -1 ? mVideoPlayer.mediaPlayer.getCurrentPosition() % (60 * 1000) : 0;
        // Adaptive streams seek inside the player through the controller instead of by minute.
        if (mIsAdaptiveStream) {
            seekController.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT);
            return;
        }
        // The first press uses the player's whole minutes; later pending presses use 0.
        seekMinutes = seekMinutes == -1 ? mVideoPlayer.mediaPlayer.getCurrentPosition() / (60 * 1000) : 0;
        if (seekRemainderMs > 0) {
            ++seekMinutes;
        }
        // Example: offset 600 s and position 125000 ms give 2 minutes plus a remainder, so 3. The
        // target is 10 + 3 - 1 = 12, the start of the current minute 12:05. The next press gives
        // 12 + 0 - 1 = 11.
        int seekToMinutes = mStreamOffset / 60 + seekMinutes - 1;
        if (seekToMinutes < 0) {
            return;
        }
        // The new offset takes effect once the new URL has been requested from it.
        mStreamOffset = seekToMinutes * 60;
        applySeek();
    }

    private void seekForward() {
        mHandler.removeCallbacks(hideControlsRunnable);
        if (mIsAdaptiveStream) {
            seekController.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
            return;
        }
        seekMinutes = seekMinutes == -1 ? mVideoPlayer.mediaPlayer.getCurrentPosition() / (60 * 1000) : 0;
        // Example: offset 600 s and position 125000 ms give 10 + 2 + 1 = 13 minutes. A further
        // press before the seek applies gives 14.
        int seekToMinutes = mStreamOffset / 60 + seekMinutes + 1;
        Log.d(TAG, "seekToMinutes: " + seekToMinutes);
        // A target at or beyond the last minute is ignored.
        if (seekToMinutes >= mLengthInMinutes) {
            return;
        }
        mStreamOffset = seekToMinutes * 60;
        applySeek();
    }

    private Runnable applySeekRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.v();
            if (mVideoPlayer == null) {
                return;
            }
            Logger.v();
            // An adaptive seek stays in the same stream. A non-adaptive one stops and resets the
            // player and requests a new URL starting at mStreamOffset.
            if (mIsAdaptiveStream) {
                Logger.v("adaptive" + mTimePlayed);
                mVideoPlayer.mediaPlayer.seekTo((int) mTimePlayed);
                mHandler.postDelayed(hideControlsRunnable, 3000);
            } else {
                Logger.v("nonadaptive");
                stopPlayer();
                Log.d(TAG, "stopping player from applySeekRunnable()");
                mVideoPlayer.mediaPlayer.reset();
                // Any lookup still queued is dropped, so only one request follows the seek.
                mHandler.removeCallbacks(mGetVideoUrlRunnable);
                mHandler.post(mGetVideoUrlRunnable);
            }
            // Ends the pending step, so the next press reads the player position again.
            seekRemainderMs = -1;
            seekMinutes = -1;
        }

    };

    private void applySeek() {
        Logger.v();
        // Playback and the timer stop while the seek waits. mTimePlayed is zeroed so the label
        // shows just the new offset.
        mVideoPlayer.mediaPlayer.pause();
        stopUpdateTimer();
        mTimePlayed = 0;
        setIndicator();
        mHandler.removeCallbacks(applySeekRunnable);
        // Each press restarts the 3-second wait, so a quick run of presses ends in one applied
        // seek.
        mHandler.postDelayed(applySeekRunnable, 3000);
    }

    private void dismissInactivityDialog() {
        if (inactivityDialog != null) {
            inactivityDialog.dismissDialog();
            inactivityDialog = null;
        }
    }

    private void saveBookmark() {
        // Bookmarks are kept only for seekable content that is currently playing.
        if (!canSeek()) {
            return;
        }
        if (!mVideoPlayer.mediaPlayer.isPlaying()) {
            return;
        }
        // A fresh bookmark starts at -1 so its first write can be recognised below; it is rebuilt
        // when the stream id changes.
        if ((bookmark == null || bookmark.protoId != mStreamId)) {
            bookmark = new BookmarkItem();
            bookmark.protoId = mStreamId;
            bookmark.protoType = mContentType;
            bookmark.synced = false;
            bookmark.time = -1;
            bookmark.updatedTime = System.currentTimeMillis();
        }
        // Time in seconds from the program start, player position plus offset.
        int time = mVideoPlayer.mediaPlayer.getCurrentPosition() / 1000 + mStreamOffset;
        // The watched mark is sent once the time passes 85% of the length. Integer division: 3600
        // s gives 36 * 85 = 3060 s.
        if (time > mLength / 100 * 85 && !bookmarkSaved) {
            bookmarkSaved = true;
            markAsWatched(bookmark);
        }
        // special bookmark times: -4 near the end, -5 near the start
        if (mLength - time <= 60) {
            time = -4;
        } else if (time < 60) {
            time = -5;
        }
        // Unchanged values are not written again. This is what keeps the 500 ms updates from
        // rewriting the same second or the same special value.
        if (bookmark.time == time) {
            return;
        }
        // A new bookmark is not written while still in the first minute, where time is -5. Once a
        // bookmark exists, or the position is past the first minute or near the end, each change
        // is stored.
        if ((bookmark.time != -1 || time > 0 || time == -4)) {
            bookmark.time = time;
            DatabaseHelper.getInstance().bookmarkAdd(bookmark);
        }
    }

    private void markAsWatched(final BookmarkItem bookmarkItem) {
        // The request is sent on its own thread and its result is not read here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentService.MarkAsWatched markAsWatched = new ContentService.MarkAsWatched();
                markAsWatched.sessionID = TVApp.getSettings().getSsid();
                markAsWatched.request = new JsonService.ProtoItem();
                markAsWatched.request.id = bookmarkItem.protoId;
                markAsWatched.request.contentType = bookmarkItem.protoType;
                markAsWatched.sendRequest();
            }
        }).start();
    }
}
