/*
 * Starts playback of radio, live TV, program, episode and VOD items, either in the app's own
 * player activities or in any external app that handles video URLs. Each play method reads the
 * external-player setting first. When that setting is on, fetchStreamAndPlay asks the media
 * service for a stream URL on a background thread and hands it to launchPlayerIntent. Otherwise
 * the method fills an Intent with stream id, content type and program details for the matching
 * player activity, and several of them go through startWithResumePrompt, which offers to resume
 * from a stored bookmark before starting it. Episode lists are written to a file in internal
 * storage, and only the file name travels in the Intent.
 */
package com.caltaren.app.activity.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.google.gson.Gson;
import com.iptvhub.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PlayProgramUtil {

    public static final String TOUR_URL = "http://203.0.113.10:8088/demo/menu.ism/menu.m3u8";

    /**
     * Writes the string, encoded with the platform default charset, into the app's private files
     * directory, replacing any earlier file of that name. When the directory cannot be written it
     * returns without writing or throwing. The stream is closed in finally so a failed write keeps
     * no descriptor open, and the IOException still reaches the caller.
     */
    private static void writeFile(String filename, String json, Activity context) throws IOException {
        File dir = context.getFilesDir();
        if (!dir.canWrite()) return;

        File file = new File(dir, filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(json.getBytes());
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    public static void launchPlayerIntent(final Activity activity, String streamUrl){
        try {
            String url = streamUrl;
            if (url.startsWith("mms"))
                url = url.replace("mms:", "http:");
            Uri uri = Uri
                    .parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    uri);
            intent.setData(uri);
            // setDataAndType replaces the data set on the line above and adds the MIME type used
            // to pick a player app.
            intent.setDataAndType(uri, "video/*");
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.no_player_found), Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * The channel list is serialized with Gson so RadioPlayerActivity can rebuild it and step to
     * neighbouring channels. channelIndex must point at the entry for id in that list.
     */
    public static void playRadioChannel(final Activity activity, final int id, int channelIndex, List<ContentService.Channel> channels) {
        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            fetchStreamAndPlay(activity, id, JsonService.ContentType.Radio.getValue());
        } else {
            Intent intent = new Intent(activity, RadioPlayerActivity.class);
            intent.putExtra(RadioPlayerActivity.KEY_STREAM_ID, id);
            intent.putExtra(RadioPlayerActivity.KEY_RADIO_CHANNEL_INDEX, channelIndex);
            intent.putExtra(RadioPlayerActivity.KEY_RADIO_CHANNELS, new Gson().toJson(channels));
            activity.startActivity(intent);
        }
    }

    /**
     * Unlike playTtkProgram this starts the player directly, with no resume prompt.
     * item.recentAirTime and its startTime must be non-null, since both are dereferenced.
     */
    public static void playTtkEpisode(final Activity activity, ContentService.ProgramGuideItem item, final List<ContentService.ProgramGuideItem> items){
        if (item == null)
            return;

        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            fetchStreamAndPlay(activity, item.id, JsonService.ContentType.ArcPlus.getValue());
        }
        else {
            Intent intent = new Intent(activity, TtkPlayerActivity.class);
            intent.putExtra("stream_id", item.id);
            intent.putExtra("content_type", JsonService.ContentType.ArcPlus.getValue());
            intent.putExtra("program_name", item.name);
            intent.putExtra("program_fav", item.bookmarked);
            intent.putExtra("channel_id", item.recentAirTime.channelID);
            intent.putExtra("program_start_time", item.recentAirTime.startTime.getTime());
            intent.putExtra("program_length", item.length);
            intent.putExtra("episode_count", item.episodesCount);


            // The whole episode list goes to "json.txt", and only that name is put in the extras,
            // which keeps a long list out of the Intent. Each call overwrites the file. If writing
            // throws, the player is not started and nothing is shown to the user.
            String json = new Gson().toJson(items);
            try {
                writeFile("json.txt", json, activity);
                intent.putExtra("episodes", "json.txt");
                activity.startActivity(intent);
            } catch (IOException e) {
            }
        }
    }

    public static void playTtkProgram(final Activity activity, ContentService.ProgramGuideItem item){
        if (item == null)
            return;

        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            fetchStreamAndPlay(activity, item.id, JsonService.ContentType.ArcPlus.getValue());
        }
        else {
            Intent intent = new Intent(activity, TtkPlayerActivity.class);
            intent.putExtra("stream_id", item.id);
            intent.putExtra("content_type", JsonService.ContentType.ArcPlus.getValue());
            intent.putExtra("program_name", item.name);
            intent.putExtra("program_fav", item.bookmarked);
            intent.putExtra("channel_id", item.recentAirTime.channelID);
            intent.putExtra("program_start_time", item.recentAirTime.startTime.getTime());
            intent.putExtra("program_length", item.length);
            intent.putExtra("episode_count", item.episodesCount);


            startWithResumePrompt(activity, item, intent);
        }
    }

    /**
     * A plain channel has no program, so name, times and length are zero or empty, and the channel
     * id is used for both stream_id and channel_id.
     */
    public static void playTvChannel(final Activity activity, final int id) {
        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            fetchStreamAndPlay(activity, id, JsonService.ContentType.LiveTV.getValue());
        } else {
            Intent intent = new Intent(activity, TvPlayerActivity.class);
            intent.putExtra("stream_id", id);
            intent.putExtra("content_type", JsonService.ContentType.LiveTV.getValue());
            intent.putExtra("program_name", "");
            intent.putExtra("program_fav", false);
            intent.putExtra("program_archived", false);
            intent.putExtra("channel_id", id);
            intent.putExtra("program_start_time", 0);
            intent.putExtra("program_length", 0);
            activity.startActivity(intent);
        }
    }

    public static void playTvProgram(final Activity activity, ContentService.ProgramGuideItem item, JsonService.ContentType contentType) {
        if (item == null)
            return;

        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            // Live TV is streamed by channel, other types by program. For example, a LiveTV item
            // with id 55 on channel 7 requests stream 7.
            int streamId = contentType == JsonService.ContentType.LiveTV? item.recentAirTime.channelID : item.id;
            fetchStreamAndPlay(activity, streamId, contentType.getValue());
        } else {
            Intent intent = new Intent(activity, TvPlayerActivity.class);
            int streamId = contentType == JsonService.ContentType.LiveTV? item.recentAirTime.channelID : item.id;
            intent.putExtra("stream_id", streamId);
            intent.putExtra("content_type", contentType.getValue());
            intent.putExtra("program_name", item.name);
            intent.putExtra("program_fav", item.bookmarked);
            intent.putExtra("program_archived", item.recentAirTime.archived);
            intent.putExtra("channel_id", item.recentAirTime.channelID);
            intent.putExtra("program_start_time", item.recentAirTime.startTime.getTime());
            intent.putExtra("program_length", item.length * 60); // in min
            // Changes the caller's item so that startWithResumePrompt looks up the bookmark stored
            // under the DVR content type, not under the type passed in.
            item.contentType = JsonService.ContentType.DVR.getValue();

            startWithResumePrompt(activity, item, intent);
        }
    }

    /**
     * Always uses the app's own URL player, whatever the external-player setting, and accepts any
     * Context, not only an Activity.
     */
    public static void playUrl(Context context, String url) {
        Intent intent = new Intent(context, UrlPlayerActivity.class);
        intent.putExtra("stream_url", url);
        context.startActivity(intent);
    }

    public static void playVodEpisode(final Activity activity, ContentService.ProgramGuideItem item, final List<ContentService.ProgramGuideItem> items){
        if (item == null)
            return;

        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            fetchStreamAndPlay(activity, item.id, JsonService.ContentType.VOD.getValue());
        }
        else {
            Intent intent = new Intent(activity, VodPlayerActivity.class);
            intent.putExtra("stream_id", item.id);
            intent.putExtra("content_type", JsonService.ContentType.VOD.getValue());
            intent.putExtra("program_name", item.name);
            intent.putExtra("program_fav", item.bookmarked);

            intent.putExtra("episode_count", item.episodesCount);
            intent.putExtra("program_length", item.length);

            // Uses the same file hand-off as playTtkEpisode, but here the resume prompt runs once
            // the file is written.
            String json = new Gson().toJson(items);
            try {
                writeFile("json.txt", json, activity);
                intent.putExtra("episodes", "json.txt");
                startWithResumePrompt(activity, item, intent);
            } catch (IOException e) {
            }
        }
    }

    public static void playVodProgram(final Activity activity, ContentService.ProgramGuideItem item) {
        if (item == null)
            return;

        boolean isExternalPlayer = TVApp.getSettings().isExternalPlayer();
        if (isExternalPlayer) {
            fetchStreamAndPlay(activity, item.id, JsonService.ContentType.VOD.getValue());
        } else {
            Intent intent = new Intent(activity, VodPlayerActivity.class);
            intent.putExtra("stream_id", item.id);
            intent.putExtra("content_type", JsonService.ContentType.VOD.getValue());
            intent.putExtra("program_name", item.name);
            intent.putExtra("program_fav", item.bookmarked);

            intent.putExtra("episode_count", item.episodesCount);
            intent.putExtra("program_length", item.length);


            startWithResumePrompt(activity, item, intent);
        }
    }

    /**
     * Looks up the bookmark by item id and item.contentType. With no bookmark, or a stored time of
     * zero, the activity starts at once. Otherwise a dialog offers both choices, and closing it
     * without pressing a button starts nothing.
     */
    private static void startWithResumePrompt(final Activity activity,  final ContentService.ProgramGuideItem item, final Intent intent){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        final BookmarkItem bookmarkItem = databaseHelper.bookmarkGetByProtoId(item.id, item.contentType);
        if (bookmarkItem != null && bookmarkItem.time > 0) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button carries the resume label, so only resuming adds
                    // need_seek. Both buttons then start the same Intent.
                    if (which == AlertDialog.BUTTON_NEGATIVE)
                        intent.putExtra("need_seek", true);
                    dialog.dismiss();
                    activity.startActivity(intent);
                }
            };

            // formatElapsedTime takes seconds, so a stored time of 3725 is shown as "1:02:05".
            String resumePos = DateUtils.formatElapsedTime(bookmarkItem.time);
            String message = activity.getString(R.string.do_you_want_to_resume_at_1s_, resumePos);
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(item.name)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.watch_from_the_beginning), listener)
                    .setNegativeButton(activity.getString(R.string.resume), listener)
                    .create().show();
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The media request runs on a new thread, off the main thread. A failed request ends there
     * with no message to the user. On success the returned URL goes to launchPlayerIntent, still
     * on that thread.
     */
    private static void fetchStreamAndPlay(final Activity activity, final int id, final int contentType) {
        new Thread() {
            @Override
            public void run() {
                MediaService.GetClientStreamUri stream = MediaService.GetClientStreamUri.create(
                        TVApp.getSettings().getSsid(),
                        contentType,
                        id,
                        0,
                        TVApp.getSettings().getClientSettings().streamPreference);
                if (stream.sendRequest()) {
                    String url = stream.response.URL;
                    PlayProgramUtil.launchPlayerIntent(activity, url);
                }
            }
        }.start();
    }

}
