/*
 * Plays one radio channel at a time through a MediaPlayer and lets the user step through the
 * channel list passed in by PlayProgramUtil.playRadioChannel. Each tune posts
 * mGetAudioUrlRunnable, which fetches the stream URL on a worker thread and then calls startPlayer
 * back on the main thread. prepareAsync then leads to onPrepared and playback. Channel keys move
 * channelIndex and channelId together, with wrap-around, and tuneToChannel stops the old stream
 * before the new fetch. onStop releases the player and sets stopped so late replies are ignored,
 * and onRestart fetches again.
 */
package com.caltaren.app.activity.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.api.json.MediaService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iptvhub.app.R;

import java.io.IOException;
import java.util.List;

public class RadioPlayerActivity extends Activity implements
      MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
      MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = RadioPlayerActivity.class.getSimpleName();

    public static final String KEY_STREAM_ID = "stream_id";
    public static final String KEY_RADIO_CHANNEL_INDEX = "radio_channel_index";
    public static final String KEY_RADIO_CHANNELS = "radio_channels";

    /**
     * Set in startPlayer or onPrepared and cleared in onStop. When it is null, the next
     * startPlayer builds a new player.
     */
    private MediaPlayer mMediaPlayer;
    private Handler handler = new Handler();

    private String audioUrl;
    private int channelId;
    private int channelIndex;
    private List<ContentService.Channel> channels;
    private ImageView channelIcon;
    /**
     * True between onStop and onRestart. A stream URL that arrives during that time is not played.
     */
    private boolean stopped;

  /*
    *  fetches the stream url of the current channel and starts playing it
    */

    protected Runnable mGetAudioUrlRunnable = new Runnable() {
        @Override
        public void run() {
                // Posted on the main handler, but the request runs on a new thread, which posts
                // startPlayer back to the main thread. channelId is copied first, so a reply that
                // arrives after the user switched channel, or left the screen, is dropped there.
                new Thread(){
                    @Override
                    public void run(){
                        final int requestedChannelId = channelId;
                        int contentType = JsonService.ContentType.Radio.getValue();
                        MediaService.GetClientStreamUri stream = MediaService.GetClientStreamUri.create(TVApp.getSettings().getSsid(), contentType, requestedChannelId, 0, TVApp.getSettings().getClientSettings().streamPreference);
                        // A failed request or a null response starts nothing and keeps the
                        // previous audioUrl.
                        if (stream.sendRequest() && stream.response != null) {
                            audioUrl = stream.response.URL;
                            Log.i(TAG, audioUrl);
                            //if this is a mms: url, replace it with http:
                            if (audioUrl.startsWith("mms")) {
                                audioUrl = audioUrl.replace("mms:", "http:");
                                Log.i(TAG, audioUrl);
                            }
                            final String url = audioUrl;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //ensure we have the right channel on a shown screen. A user might have changed or left it in the meantime
                                        if (requestedChannelId == channelId && !stopped) startPlayer(url);
                                    } catch (Exception e) {
                                        Log.e(TAG, ">>>error", e);
                                    }
                                }
                            });
                        }
                    }
                }.start();

        }
    };

    /**
     * Wraps from the first entry to the last, so index 0 in a list of 5 becomes 4. channels must
     * be non-null and non-empty, and onKeyDown only calls this with more than one entry.
     */
    private void previousChannel() {
        channelIndex--;
        if (channelIndex<0){
            channelIndex = channels.size() -1;
        }

        ContentService.Channel channel = channels.get(channelIndex);
        channelId = channel.id;
    }

  /**
   * Wraps from the last entry to the first, so index 4 in a list of 5 becomes 0.
   */
  private void nextChannel() {
        channelIndex++;
        if (channelIndex == channels.size()) channelIndex = 0;

        ContentService.Channel channel = channels.get(channelIndex);
        channelId = channel.id;
  }

  /**
   * Updates the icon, silences the old stream and requests the new one.
   */
  private void tuneToChannel(){
        AppCache.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
        stopPlayer();
        if (mMediaPlayer != null) {
            // reset returns the player to the idle state, where MediaPlayer accepts the new data
            // source that startPlayer will set.
            mMediaPlayer.reset();
        }
        // This only drops a fetch that has not run yet. A fetch already on its worker thread is
        // dropped later by its channelId check.
        handler.removeCallbacks(mGetAudioUrlRunnable);
        Log.d(TAG, "mChannelId: " + channelId);
        // A channel id of 0, or a channel whose checkAdvisory returns false, leaves the player
        // silent after the stop above.
        if (channelId != 0) {
            ContentService.Channel channel = channels.get(channelIndex);
            if (channel.checkAdvisory()) {
                Log.d(TAG, "advisory checked out, channelId: " + channelId);
                handler.post(mGetAudioUrlRunnable);
            }

        }
    }

    /*
     * fires when the stream is prepared and playback can begin
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, ">>> onPrepared");
        mMediaPlayer = mp;
        startPlayback();
    }

    protected void stopPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

/*
 * start the playback
 */
    private void startPlayback() {

        mMediaPlayer.start();
        Log.d(TAG, "duration (ms): " + mMediaPlayer.getDuration() + ", (min): " + mMediaPlayer.getDuration() / 60000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel keys are handled only when there are at least two channels. Otherwise, and for
        // any other key, the default handling applies, so Back still closes the screen.
        if (channels != null && channels.size() > 1) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    nextChannel();
                    tuneToChannel();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    previousChannel();
                    tuneToChannel();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
        Log.d(TAG, ">>> onInfo");

        return false;
    }

    /*
     * this event fires if there's an error
     */
    @Override
    public boolean onError(MediaPlayer mp, int arg1, int arg2) {
        Log.d(TAG, ">>> onError");
        // Returning false makes MediaPlayer call onCompletion, which here only logs. Nothing
        // restarts the stream.
        return false;
    }

    /*
        * this event fires as the stream is buffering
        */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int arg1) {
        Log.d(TAG, ">>> onBufferingUpdate");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, ">>> onCompletion");
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
        Log.d(TAG, ">>> onSeekComplete");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio_player);

        // With no stream_id extra, channelId is -1 and that id is still requested. channelIndex
        // defaults to 0.
        channelId = getIntent().getIntExtra(KEY_STREAM_ID, -1);
        channelIndex = getIntent().getIntExtra(KEY_RADIO_CHANNEL_INDEX, 0);
        channelIcon = findViewById(R.id.iv_radio_channel_icon);

        AppCache.assignAsync(channelIcon, channelId, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);

        String channelsJson = getIntent().getStringExtra(KEY_RADIO_CHANNELS);
        if (channelsJson != null) {
            // Without this extra, channels stays null and the channel keys are ignored.
            channels = new Gson().fromJson(channelsJson, new TypeToken<List<ContentService.Channel>>(){}.getType());
        }
        // The first fetch is posted directly rather than through tuneToChannel, because no player
        // exists yet to stop or reset.
        handler.post(mGetAudioUrlRunnable);
    }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The player that onStop released is made again for the current channel.
    stopped = false;
    handler.post(mGetAudioUrlRunnable);
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopped = true;
    // kill the mediaplayer
    if (mMediaPlayer != null) {
      // A released player cannot be reused, so the field is cleared and startPlayer builds a new
      // one after onRestart.
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    Log.d(TAG, ">>> onStop");
  }

  /*
   * set up the mediaplayer to play the given url
   */
    private void startPlayer(String url) throws IOException {
        // init the mediaplayer
        if (mMediaPlayer == null) {
            Log.d(TAG, "creating new media player");
            mMediaPlayer = new MediaPlayer();

            //set up listeners for the mediaplayer
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        }

        Log.d(TAG, "setting data source");
        // setDataSource needs the player in the idle state: a new player is in it, and
        // tuneToChannel resets a reused one first. prepareAsync returns at once, and onPrepared
        // later starts playback.
        mMediaPlayer.setDataSource(this, Uri.parse(url));
        mMediaPlayer.prepareAsync();
    }

}
