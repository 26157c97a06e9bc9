/*
 * Plays a video-on-demand stream and, when it is given an episode list, lets the user step between
 * episodes and move on to the next one automatically. onCreate loads the list from a JSON file
 * named by the "episodes" extra and picks the entry matching mStreamId. onPostCreate copies that
 * entry's length and title into the time display. D-pad down and up wrap the index, and
 * playCurrentEpisode restarts playback. On completion, a coroutine counts down five seconds before
 * advancing; seek and direction keys or finish cancel the countdown.
 */
package com.caltaren.app.activity.player

import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.caltaren.app.api.json.ContentService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.iptvhub.app.R

import java.io.File
import java.io.FileNotFoundException

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.android.UI

class VodPlayerActivity : BasePlayerActivity() {
    private var seriesImage: ImageView? = null
    private var episodes: List<ContentService.ProgramGuideItem>? = null
    /**
     * Position in episodes. Manual navigation wraps it to stay within 0..size-1, and auto-advance
     * only increments it while it is below the last index.
     */
    private var episodeIndex = 0

    /**
     * Kept so that onKeyDown and finish can cancel a countdown that is still running.
     */
    private var autoNextJob: Deferred<Unit>? = null
    private val autoNextEnabled: Boolean = true

    /**
     * Reads a file from the app's files directory, or null if it doesn't exist
     */
    private fun readStoredText(fileName: String): String? {
        // Only FileNotFoundException is mapped to null; any other I/O error propagates to the
        // caller.
        return try {
            File(filesDir, fileName).readText()
        } catch (e: FileNotFoundException) {
            null
        }
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mStartTime = 1
        super.onPrepared(mediaPlayer)
    }

    private fun switchEpisode() {
        stopPlayer()
        applyCurrentEpisode()
        showControls()
    }

    private fun resetTimeDisplay() {
        mTvStartTime.text = getString(R.string.player_zero_time)
        // mLength is in seconds, so 5430 gives hours 1 and minutes 90 % 60 = 30, which displays as
        // "01:30".
        val hours = mLength / 3600
        val minutes = mLength / 60 % 60
        mTvEndTime.text = String.format("%02d:%02d", hours, minutes)
        mProgressBar.max = mLength
        mTimePlayed = 0

        setIndicator()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_player)

        mStartTime = 0
        mEndTime = mLength * 1000L
        mLengthInMinutes = mLength / 60

        val episodeCount = intent.getIntExtra("episode_count", 0)
        seriesImage = findViewById(R.id.iv_series)
        // The series icon is shown only when there is more than one episode.
        seriesImage!!.visibility = if (episodeCount > 1) View.VISIBLE else View.GONE

        intent.getStringExtra("episodes")?.let {
            val episodeJson = readStoredText(it)
            // If the file is missing or empty, episodes stays null, so episode navigation and
            // auto-advance are disabled.
            if (!episodeJson.isNullOrEmpty()) {
                val listType = object : TypeToken<List<ContentService.ProgramGuideItem>>() {}.type
                episodes = Gson().fromJson<List<ContentService.ProgramGuideItem>>(episodeJson, listType)
                // indexOfFirst returns -1 when the stream is not in the list; takeIf turns that
                // into null, and the fallback starts at the first episode.
                episodeIndex = episodes
                    ?.indexOfFirst { it.id == mStreamId }
                    ?.takeIf { it >= 0 }
                    ?: 0
            }
        }

        mOptionsMenu = findViewById(R.id.optionsMenu)
        mOptionsMenu.setOnOptionSelectedListener(this)
        mVOptionsMenuShadow = findViewById(R.id.optionsMenuShadow)
        Log.d(TAG, "mVOptionsMenuShadow $mVOptionsMenuShadow")
    }

    override fun finish() {
        autoNextJob?.cancel()
        super.finish()
    }

    private fun applyCurrentEpisode() {
        episodes?.also {
            // Indexes directly, so episodeIndex must already be within the list's bounds.
            val episode = it[episodeIndex]
            mStreamId = episode.id
            mLength = episode.length
            mLengthInMinutes = mLength / 60
            mEndTime = mLength * 1000L
            resetTimeDisplay()
            // The title is numbered from 1, so index 2 shows as "3. name".
            mProgramName = "${episodeIndex + 1}. ${episode.name}"
            mTvProgramName.text = mProgramName
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The DPAD_UP..DPAD_RIGHT range covers up, down, left and right, so any direction press
        // cancels a pending auto-advance.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            || keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT
        ) {
            // Cancel auto next
            autoNextJob?.cancel()
        }
        episodes?.also {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Next episode
                episodeIndex++
                if (episodeIndex == it.size) {
                    // Moving past the last episode wraps to the first.
                    episodeIndex = 0
                }
                playCurrentEpisode()
                // Down is consumed here, while up still falls through to super.onKeyDown after
                // switching episodes.
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Previous episode
                episodeIndex--
                if (episodeIndex < 0) {
                    episodeIndex = it.size - 1
                }
                playCurrentEpisode()
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun playCurrentEpisode() {
        switchEpisode()
        // The completion listener is detached and the player reset before a new URL is fetched.
        // Removing callbacks first leaves only one fetch pending.
        mVideoPlayer.mediaPlayer.setOnCompletionListener(null)
        mVideoPlayer.mediaPlayer.reset()
        mHandler.removeCallbacks(mGetVideoUrlRunnable)
        mHandler.post(mGetVideoUrlRunnable)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (episodes != null) {
            applyCurrentEpisode()
        }
        // Posted to the progress bar, so it runs on a later pass of the main loop after the views
        // are set up.
        mProgressBar.post {
            resetTimeDisplay()
        }
    }

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        autoNextJob = async(UI) {
            if (!autoNextEnabled) {
                super@VodPlayerActivity.onCompletion(mediaPlayer)
                return@async
            }

            if (episodes == null) {
                super@VodPlayerActivity.onCompletion(mediaPlayer)
                return@async
            }

            // With four episodes, index 3 is at least 3, so the last episode does not wrap; the
            // base completion behaviour runs instead.
            if (episodeIndex >= episodes!!.size - 1) {
                super@VodPlayerActivity.onCompletion(mediaPlayer)
                return@async
            }

            stopUpdateTimer()
            showControls()

            val nextSerieCounterLabel = findViewById<TextView>(com.caltaren.brtvbox.R.id.nextSerieCounter)!!

            nextSerieCounterLabel.typeface = Typeface.DEFAULT
            nextSerieCounterLabel.visibility = View.VISIBLE

            // Shows 5 down to 1, one second each. A cancel during delay stops the coroutine before
            // the index advances.
            for (counter in 5 downTo 1) {
                nextSerieCounterLabel.text =
                    getString(R.string.next_serie_in_secods, counter)
                // delay is like sleep but non blocking
                delay(1000L)
            }

            nextSerieCounterLabel.visibility = View.GONE

            episodeIndex++
            playCurrentEpisode()
        }
    }
}
