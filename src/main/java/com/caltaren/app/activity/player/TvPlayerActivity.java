/*
 * Plays live TV or DVR recordings of a channel, with the content type chosen by the base-class
 * mContentType. For live TV, up and down step through channels, and digit keys build a channel
 * number that is committed after a pause or by Enter; for DVR, up and down seek to the program
 * before or after the current one. Each move resolves a program through fetchProgramAt, which
 * tries the local database and then TaskGetGuide. applyProgram writes the program into the shared
 * base-class fields for stream id, start, length and end, and updateProgressBarLimits redraws from
 * those fields. onProgressUpdate advances the played time and fetches the next program once the
 * current one has ended, and each channel change is saved to the settings as the last channel
 * number.
 */
package com.caltaren.app.activity.player;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.AppCache;
import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.optionsMenu.PlayerOptionsMenu;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskGetGuide;
import com.caltaren.app.utils.Channels;
import com.caltaren.app.utils.DialogBuilder;
import com.iptvhub.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TvPlayerActivity extends BasePlayerActivity {

    /**
     * Intent extra keys that callers use to pass the channel id and whether the program is
     * archived.
     */
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_PROGRAM_ARCHIVED_STATUS = "program_archived";

    private int channelId;

    private int channelNumber;
    private TextView channelNumberText;

    private Channels channels;

    private View channelDialView;
    private TextView channelDialText;
    /**
     * The channel number dialed so far, 0 when no dial is in progress and capped at 9999.
     */
    private int digitBuffer;

    private ImageView channelIcon;
    private boolean archived;
    private ImageView archivedIcon;

    /**
     * Posted 2.3 s after each digit and run directly on Enter: it hides the dial, switches only if
     * a positive number was dialed, and always clears the buffer.
     */
    private Runnable channelDialCommit = new Runnable() {
        @Override
        public void run() {
            channelDialText.setText(null);
            channelDialView.setVisibility(View.GONE);
            if (digitBuffer > 0) {
                selectChannelNumber(digitBuffer);
            }
            digitBuffer = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_player);

        channelId = getIntent().getIntExtra(KEY_CHANNEL_ID, 0);
        mStartTime = getIntent().getLongExtra("program_start_time", 0);
        // mLength comes from the base class here; applyProgram later replaces all these times once
        // a program is resolved.
        mEndTime = mStartTime + mLength * 1000L;
        mLengthInMinutes = mLength / 60;
        Log.d("MediaPlayer", "mStartTime in onCreate(): " + mStartTime);
        Log.d("MediaPlayer", "mEndTime in onCreate(): " + mEndTime);

        channelIcon = (ImageView) findViewById(R.id.iv_channel_icon);
        AppCache.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);

        archived = getIntent().getBooleanExtra(KEY_PROGRAM_ARCHIVED_STATUS, false);
        archivedIcon = (ImageView) findViewById(R.id.iv_video_archived_status);
        archivedIcon.setVisibility(!archived ? View.GONE : View.VISIBLE);

        channelDialView = findViewById(R.id.vg_channel_dial);
        channelDialText = (TextView) findViewById(R.id.tv_channel_dial);

        mOptionsMenu = (PlayerOptionsMenu) findViewById(R.id.optionsMenu);
        mOptionsMenu.setOnOptionSelectedListener(this);
        mVOptionsMenuShadow = findViewById(R.id.optionsMenuShadow);
        Log.d("MediaPlayer", "mVOptionsMenuShadow " + mVOptionsMenuShadow);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        channels = new Channels(
                DatabaseHelper.getInstance().getAllChannels(
                        JsonService.ContentType.getByInt(mContentType)));
        channelNumber = channels.getChannelNumberById(channelId);
        // Saved at once so the settings hold the channel in use; getChannelNumberById may give -1,
        // which the label code below treats as no number.
        TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);

        channelNumberText = (TextView) findViewById(R.id.tv_channel_number);
        channelNumberText.setText(channelNumber == -1 ? null : String.valueOf(channelNumber));

        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                updateProgressBarLimits();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only ACTION_DOWN events are examined here; any other action goes straight to
        // super.onKeyDown.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Live: selectNextChannel selects the next channel, and reloadChannel loads its
                // stream.
                if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
                    selectNextChannel();
                    reloadChannel();
                    return true;
                } else if (mContentType == JsonService.ContentType.DVR.getValue()) {
                    Log.d("MediaPlayer", "mEndTime in onKeyDown(): " + mEndTime);
                    // Seeking 120,000 ms, two minutes, past the current end lands inside the
                    // following program, for example 21:02 for a program ending at 21:00.
                    seekToTime(mEndTime + 120000L);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
                    // selectPreviousChannel selects the previous channel here.
                    selectPreviousChannel();
                    reloadChannel();
                    return true;
                } else if (mContentType == JsonService.ContentType.DVR.getValue()){
                    // Two minutes before the current start lands inside the preceding program, so
                    // fetchProgramAt resolves that one.
                    seekToTime(mStartTime - 120000L);
                    Log.d("MediaPlayer", "mEndTime in onKeyDown(): " + mEndTime);
                    return true;
                }
            }
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Digits are for LiveTV only
                if (mContentType != JsonService.ContentType.LiveTV.getValue()) {
                    // But disable processing for other content types
                    return true;
                }

                // Each digit shifts the buffer one decimal place: pressing 1 then 2 gives 12; at
                // 9999 another digit would give 99995, so the cap holds it at 9999. A leading 0
                // leaves the buffer 0 and the dial hidden.
                digitBuffer = digitBuffer * 10 + keyCode - KeyEvent.KEYCODE_0;
                if (digitBuffer > 9999) {
                    digitBuffer = 9999;
                }
                if (digitBuffer > 0) {
                    if (channelDialView.getVisibility() != View.VISIBLE) {
                        channelDialView.setVisibility(View.VISIBLE);
                    }
                    channelDialText.setText(String.valueOf(digitBuffer));
                }

                mHandler.removeCallbacks(channelDialCommit);
                // Removing the pending commit first restarts the 2.3 s wait on every digit, so the
                // number commits only after the viewer stops typing.
                mHandler.postDelayed(channelDialCommit, 2300L);

                // Digits return false without reaching super.onKeyDown.
                return false;
            }
            // While a number is being dialed, any other key is consumed and cancels the dial.
            // Enter or center commits first; the commit must run before cancelChannelDial clears
            // digitBuffer.
            if (digitBuffer > 0) {
                if (keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    channelDialCommit.run();
                    cancelChannelDial();
                    return true;
                }
                cancelChannelDial();
                return true;
            }

            // In live TV these play and select keys return false here and are not passed to the
            // base class handler.
            if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER) && (mContentType == JsonService.ContentType.LiveTV.getValue())) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onProgressUpdate() {
        long curTime;
        // DVR uses the player position in ms, live uses the wall-clock time since the program
        // start, and other types use 0.
        if (mContentType == JsonService.ContentType.DVR.getValue()) {
            curTime = mVideoPlayer.mediaPlayer.getCurrentPosition();
        } else curTime = 0;
        if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
            curTime = System.currentTimeMillis()-mStartTime;
        }
        // Only forward steps of at most 7000 ms are accepted: with mTimePlayed at 60,000, a
        // reading of 64,000 moves the indicator but 70,000 or 55,000 leaves it unchanged.
        if (curTime >= mTimePlayed && curTime <= mTimePlayed + 7000L) {
            mTimePlayed = curTime;
            setIndicator();
            // Compares in ms, with the offset and length in seconds: for mLength 1800 and offset
            // 0, played time 1,800,500 passes the end, and the program one second after mEndTime
            // is fetched.
            if (mTimePlayed + (mStreamOffset*1000) > mLength*1000) {
                if (mContentType == JsonService.ContentType.DVR.getValue())
                    mStreamOffset = mStreamOffset-mLength;
                fetchProgramAt(mEndTime + 1000L);
            }
        }
    }

    /**
     * Unlike channelDialCommit, clears the dial without switching channels.
     */
    private void cancelChannelDial() {
        channelDialText.setText(null);
        channelDialView.setVisibility(View.GONE);
        mHandler.removeCallbacks(channelDialCommit);
        digitBuffer = 0;
    }

    private void showChannelInfo() {
        AppCache.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
        channelNumberText.setText(String.valueOf(channelNumber));
    }

    /**
     * Dialing the channel already playing returns early, so the stream is not restarted.
     */
    private void selectChannelNumber(int accessNum) {
        if (channelNumber == accessNum) {
            return;
        }
        channelNumber = accessNum;
        TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
        // channelId is looked up from the number before reloadChannel, which loads the icon and
        // program for that id.
        channelId = channels.getChannelIdByNumber(channelNumber);
        reloadChannel();
    }

    /**
     * reloadAt resolves the program at the current time, which sets mStreamId; a stream id of 0
     * means nothing can play, so no URL fetch is posted.
     */
    private void reloadChannel() {
        showChannelInfo();
        reloadAt(System.currentTimeMillis());
        mVideoPlayer.mediaPlayer.reset();
        mHandler.removeCallbacks(mGetVideoUrlRunnable);
        Log.d("MediaPlayer", "mStreamId: " + mStreamId);
        if (mStreamId != 0) {
            // A channel that fails its advisory check plays only after the PIN dialog confirms;
            // the dialog closes after either a match or a mismatch.
            if (channels.getChannelById(channelId).checkAdvisory()) {
                Log.d("MediaPlayer", "advisory checked out, channelId: " + channelId);
                mHandler.post(mGetVideoUrlRunnable);
            } else {
                final Dialog pinDialog = DialogBuilder.getPinDialog(this);
                final EditText pinField = (EditText) pinDialog.findViewById(R.id.et_pin);
                pinDialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed PIN is compared with the UserSystemPassword from the client
                        // app settings.
                        if (pinField.getText().toString().equals(TVApp.getSettings()
                                .getClientAppSettings().clientCredentials.UserSystemPassword)) {
                            Log.d("MediaPlayer", "posting mGetVideoUrlRunnable");
                            mHandler.post(mGetVideoUrlRunnable);
                        } else {
                            Toast.makeText(TvPlayerActivity.this, getString(R.string.incorrect_pin),
                                    Toast.LENGTH_SHORT).show();
                        }
                        pinDialog.dismiss();
                    }
                });
                pinDialog.show();
            }
        }
    }

    private void updateProgressBarLimits() {
        // If start, end or length is zero there is no program to draw, so the limits are reset
        // instead.
        if (mStartTime != 0 && mEndTime != 0 && mLength != 0) {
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
            int length = (int) (mEndTime - mStartTime) / 1000;
            mProgressBar.setMax(length);
            if (mContentType == JsonService.ContentType.LiveTV.getValue()) {
                Log.d("MediaPlayer", "live tv, mStartTime: " + new Date(mStartTime) + " current time: " + new Date(System.currentTimeMillis()));
            // For live TV the indicator starts at the wall-clock time since the program start, not
            // at zero.
            mTimePlayed = System.currentTimeMillis()-mStartTime;
            }
            if (mContentType == JsonService.ContentType.DVR.getValue())
                resetProgress();
            setIndicator();
        } else {
            resetProgressBarLimits();
        }
    }

    private void reloadAt(long timestamp) {
        // The offset is cleared before stopping and fetching, so the new program starts with no
        // offset.
        mStreamOffset = 0;
        stopPlayer();
        fetchProgramAt(timestamp);
        showControls();
    }

    private void fetchProgramAt(long timestamp) {

        // Guide results for a channel other than the current one are dropped, so a late reply
        // cannot overwrite a newer channel's program; a cancel, an error or an empty guide all
        // apply null.
        TaskGetGuide.IGetGuideTask listener = new TaskGetGuide.IGetGuideTask() {
            @Override
            public void onCanceled() {
                applyProgram(null);
            }

            @Override
            public void onGuideLoaded(TaskGetGuide task, int channelId, List<ContentService.ProgramGuideItem> guide) {
                if (task.getChannelId() != TvPlayerActivity.this.channelId) {
                    return;
                }
                if (guide.size() > 0) {
                    applyProgram(guide.get(0));
                } else {
                    applyProgram(null);
                }
            }

            @Override
            public void onLoadError(int errorCode) {
                applyProgram(null);
            }

        };

        // Firstly look up db for entry data.
        DatabaseHelper db = DatabaseHelper.getInstance();
        Log.d("MediaPlayer", "asking for program in db, enclosing time: " + timestamp);
        // The database result is applied even when it is null, which clears the program fields
        // until the guide request below answers.
        ContentService.ProgramGuideItem program = db.getEnclosingProgram(channelId, timestamp);
        Log.d("MediaPlayer", "recieved program form db: " + program);
        applyProgram(program);

        // Load the guide when the db has no program for this time
        if (program == null) {
            // The guide is requested for a window of 1 ms starting at the timestamp, so the first
            // item returned is the program covering that moment.
            new TaskGetGuide(this, listener, timestamp, timestamp + 1, channelId).execute((Void) null);
        }
    }

    private void applyProgram(ContentService.ProgramGuideItem program) {
        boolean live = (mContentType == JsonService.ContentType.LiveTV.getValue());
        // A program is shown only if it is live or archived; any other program ends the activity.
        if (program != null) {
            archived = program.recentAirTime.archived;
            Log.d("MediaPlayer", "live: " + live + " archived: " + archived);
            // Ensure that currently scrolled program is either live or archived
            if (live || archived) {
                // Live playback streams the channel itself, and archived playback streams the
                // program, so the stream id comes from different sources.
                mStreamId = live ? channelId : program.id;
                mStartTime = program.recentAirTime.startTime.getTime();
                // The guide length is in minutes here: 30 gives mLength 1800 s and an end
                // 1,800,000 ms after the start.
                mLength = program.length * 60;
                mLengthInMinutes = mLength / 60;
                mEndTime = mStartTime + mLength * 1000L;
                // Update time labels and progress bar
                updateProgressBarLimits();
                // And update program name
                mProgramName = program.name;
                mTvProgramName.setText(mProgramName);
                // Display archived icon
                archivedIcon.setVisibility(archived ? View.VISIBLE : View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "You've reached the end of recorded programs", Toast.LENGTH_SHORT).show();
                // The toast and finish run when the program resolved by a seek or by progress is
                // neither live nor archived.
                finish();
            }
        } else {
            archived = false;
            // There is no stream at current position
            mStreamId = live ? channelId : 0;
            mStartTime = 0;
            mLength = 0;
            mLengthInMinutes = 0;
            mEndTime = 0;
            Log.d("MediaPlayer", "RESETTING mEndTime!!!");
            mProgramName = null;
            mTvProgramName.setText("");
            // Hide archived icon
            archivedIcon.setVisibility(View.GONE);
            // And reset progress bar limits
            resetProgressBarLimits();
        }
    }

    private void selectPreviousChannel() {
        // Uses the current channelId to find the previous channel, so channelId has to stay
        // unchanged until the lookup is done.
        ContentService.Channel ch = channels.getPrevChannel(channelId);
        channelNumber = ch.accessNum;
        TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
        channelId = ch.id;
    }

    private void selectNextChannel() {
        // Same order as selectPreviousChannel: the lookup uses the old id before channelId is
        // replaced.
        ContentService.Channel ch = channels.getNextChannel(channelId);
        channelNumber = ch.accessNum;
        TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, channelNumber);
        channelId = ch.id;
    }

    private void seekToTime(long seekTo) {
        // reloadAt resolves the program at the target time before the player is reset and a single
        // URL fetch is queued.
        reloadAt(seekTo);
        mVideoPlayer.mediaPlayer.reset();
        mHandler.removeCallbacks(mGetVideoUrlRunnable);
        mHandler.post(mGetVideoUrlRunnable);
    }
}
