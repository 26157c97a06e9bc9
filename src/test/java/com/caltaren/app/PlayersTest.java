/*
 * Drives each player screen with remote-key presses on a logged-in Host and checks what plays by
 * reading the shadowed MediaPlayer objects. setUp registers a create listener, so every
 * MediaPlayer the app builds goes into the players list. playing() scans that list from newest to
 * oldest for one in STARTED state, and player() returns the newest. Backend calls are counted from
 * log lines under the REQUEST tag. holdStreamAddresses blocks stream-address answers until the
 * test releases them. The update-offer flag on TVApp is static, so setUp saves and clears it and
 * tearDown restores it.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.activity.SettingsActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.activity.player.RadioPlayerActivity;
import com.caltaren.app.activity.player.TtkPlayerActivity;
import com.caltaren.app.activity.player.TvPlayerActivity;
import com.caltaren.app.activity.player.UrlPlayerActivity;
import com.caltaren.app.activity.player.VodPlayerActivity;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.iptvhub.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The players, started from the screens that start them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Filled in creation order by the create listener and never trimmed, so the last entry is the
     * newest player and earlier ones may already be stopped or released.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The TVApp.sNotifyNewVersion value seen before the test, put back in tearDown so clearing the
     * static flag does not carry over into other tests.
     */
    private boolean notifyNewVersion;

    @Before
    public void setUp() throws Exception {
        // The listener is set again in every setUp so that it adds to this test instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The update offer would cover the guide at the first start in the process.
        notifyNewVersion = TVApp.sNotifyNewVersion;
        TVApp.sNotifyNewVersion = false;
    }

    @After
    public void tearDown() {
        // Restores the flag saved in setUp.
        TVApp.sNotifyNewVersion = notifyNewVersion;
    }

    // ---- jobs ----

    @Test
    public void liveTvPlaysTheChannelSwitchesAndDials() {
        Host host = Host.loggedIn();
        List<String> guide = host.texts();
        // In the guide's texts the current program's name follows the "›" marker, and its span
        // follows the name; a span of "10:00-11:00" splits into "10:00" and "11:00", and the info
        // screen is later checked for both.
        String now = guide.get(guide.indexOf("›") + 1);
        String[] times = guide.get(guide.indexOf("›") + 2).split("-");
        // OK on the first guide row opens the live player on channel 1, whose stream ends in
        // 11.wav.
        host.press("DPAD_CENTER");
        assertTrue(host.front() instanceof TvPlayerActivity);
        assertEquals("http://service-host.example/stream/4/11.wav", playing());
        List<String> info = tap(host, "INFO");
        // The info screen must show the program name, both ends of its span and the channel number
        // 1.
        assertTrue(info.toString(), info.contains(now) && info.contains(times[0]) && info.contains(times[1]) && info.contains("1"));
        // It must also show a clock in hh:mm or hh:mm:ss form.
        assertTrue(info.toString(), info.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d(:\\d\\d)?")));

        // DOWN steps to channel 2 and UP back to 1; the next UP reaches a channel that first asks
        // for the PIN, and BACK dismisses that prompt.
        host.press("DPAD_DOWN");
        assertEquals("http://service-host.example/stream/4/12.wav", playing());
        assertTrue(tap(host, "INFO").contains("2"));
        host.press("DPAD_UP");
        assertEquals("http://service-host.example/stream/4/11.wav", playing());
        host.press("DPAD_UP");
        assertTrue(host.texts().contains("Enter the PIN"));
        host.press("BACK");

        // A digit key dials channel 3 directly rather than stepping through the channels.
        host.press("3");
        assertEquals("http://service-host.example/stream/4/13.wav", playing());
        assertTrue(tap(host, "INFO").contains("3"));

        // Channel 5 is R-rated: a wrong PIN plays nothing, the right one plays it.
        host.press("5");
        // The digits are typed into the PIN prompt, then DOWN and OK confirm them.
        host.type("0000").press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("toast: Incorrect PIN"));
        // String.valueOf keeps the check from throwing when nothing plays and playing() returns
        // null.
        assertFalse(String.valueOf(playing()).endsWith("/15.wav"));
        // Focus goes back up to the entry before the second, correct attempt.
        host.press("DPAD_UP", "DPAD_DOWN");
        host.type("1234").press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("http://service-host.example/stream/4/15.wav", playing());
    }

    @Test
    public void archiveKeysSeekBookmarksAndResume() {
        // From the guide, RIGHT twice and UP twice reach an earlier program whose recording is
        // served under stream/1.
        Host host = Host.loggedIn().press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
        assertTrue(host.front() instanceof TvPlayerActivity);
        String archived = playing();
        assertTrue(archived, archived.startsWith("http://service-host.example/stream/1/"));
        // The program id is the number before ".wav", so a stream ending in "/1/42.wav" gives 42;
        // the id keys the bookmark lookup.
        int id = Integer.parseInt(archived.replaceAll(".*/(\\d+)\\.wav", "$1"));
        String title = ((TextView) host.front().findViewById(R.id.tv_video_title)).getText().toString();

        // The controls hide while playing and any key brings them back.
        host.waitFor(Duration.ofSeconds(2));
        // Two seconds of playing with no key hides the controls, and with them the title.
        assertFalse(host.texts().contains(title));
        List<String> shown = tap(host, "INFO");
        assertTrue(title + " " + shown, shown.contains(title));

        // The position is kept as a bookmark; MarkAsWatched waits for the end.
        host.waitFor(Duration.ofSeconds(70));
        // After 70 seconds of play, the DVR bookmark must hold at least 60 seconds and must not
        // yet be marked as synced.
        BookmarkItem bookmark = DatabaseHelper.getInstance().bookmarkGetByProtoId(id, JsonService.ContentType.DVR.getValue());
        assertTrue(String.valueOf(bookmark == null ? null : bookmark.time), bookmark != null && bookmark.time >= 60 && !bookmark.synced);
        // MarkAsWatched must not have been called yet, because that call waits for the program's
        // end.
        assertEquals(0, requests("markaswatched"));

        // Pause uploads the bookmarks.
        host.press("MEDIA_PLAY_PAUSE");
        assertFalse(player().isPlaying());
        // Exactly one upload call on pause, after which the stored bookmark reads as synced.
        assertEquals(1, requests("SetItemsWatchedPosition"));
        assertTrue(DatabaseHelper.getInstance().bookmarkGetByProtoId(id, JsonService.ContentType.DVR.getValue()).synced);
        host.press("MEDIA_PLAY_PAUSE");
        assertTrue(player().isPlaying());

        // An adaptive stream seeks locally: RIGHT starts the seek, OK applies it.
        int before = player().getCurrentPosition();
        int streamRequests = requests("GetClientStreamUri");
        // The first RIGHT starts a seek and shows its speed as x1.
        assertTrue(host.press("DPAD_RIGHT").texts().contains("x1"));
        host.press("DPAD_CENTER");
        assertTrue(player().isPlaying());
        // After OK the position is more than 20 seconds past the one read before the seek.
        assertTrue(player().getCurrentPosition() > before + 20000);
        // No new stream-address request, so the seek happened within the same stream.
        assertEquals(streamRequests, requests("GetClientStreamUri"));

        // Down and up step to the next, watched a while, and back to this archived program; blue
        // keeps the controls up.
        host.press("PROG_BLUE", "DPAD_DOWN").waitFor(Duration.ofSeconds(3));
        assertFalse(archived.equals(playing()));
        assertFalse(host.texts().contains(title));
        host.press("DPAD_UP");
        // UP returns to exactly the same archived stream, and its title is shown again.
        assertEquals(archived, playing());
        assertTrue(host.texts().contains(title));

        host.press("MEDIA_STOP");
        // STOP leaves the player for the guide.
        assertTrue(host.front() instanceof TvGuideActivity);

        // The same program again offers the bookmarked position: resume starts there...
        host.press("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Do you want to resume at ")));
        choose(host, "Resume");
        assertTrue(host.texts().toString(), host.front() instanceof TvPlayerActivity);
        // Resume starts past 60000 ms, that is, past the at least 60 seconds the bookmark held.
        assertTrue(player().getCurrentPosition() > 60000);
        host.press("MEDIA_STOP");
        // ...and the other button starts from the beginning.
        host.press("DPAD_CENTER");
        choose(host, "Watch from the beginning");
        assertTrue(host.front() instanceof TvPlayerActivity);
        // Starting from the beginning puts the position under 10 seconds.
        assertTrue(player().getCurrentPosition() < 10000);
    }

    @Test
    public void archiveMarkedWatchedNearTheEndAndNextProgramFollows() {
        Host host = Host.loggedIn();
        // A recording that runs on past the program's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12 * 3600 * 1000, 0));
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
        String title = ((TextView) host.front().findViewById(R.id.tv_video_title)).getText().toString();
        assertEquals(0, requests("markaswatched"));
        // Fast forward at growing speed until the seek stops at the program's end.
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        host.waitFor(Duration.ofSeconds(180));
        // The seek reaches the program's end within 180 seconds, which triggers exactly one
        // MarkAsWatched call.
        assertEquals(1, requests("markaswatched"));
        String next = ((TextView) host.front().findViewById(R.id.tv_video_title)).getText().toString();
        // The title then belongs to a following program, and it must not be empty.
        assertFalse(next.isEmpty() || next.equals(title));
    }

    @Test
    public void externalPlayerSwitchHandsTheStreamOver() {
        // The switch as the settings screen leaves it.
        TVApp.getSettings().setExternalPlayer(true);
        Host host = Host.loggedIn();
        host.press("DPAD_CENTER");
        assertTrue(host.front() instanceof TvGuideActivity);
        // Instead of a player opening, the newest intent handed to another app carries the live
        // stream, and the guide stays in front.
        Intent view = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://service-host.example/stream/4/11.wav", view.getDataString());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void vodEpisodesStepAndCountDownToTheNext() {
        // LEFT opens the menu; the second row down leads to the films screen, and the following
        // presses reach the series and start its first episode.
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        host.press("DPAD_DOWN").press("DPAD_RIGHT");
        host.press("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.front() instanceof VodPlayerActivity);
        assertEquals("http://service-host.example/stream/9/5101.wav", playing());
        // Episode labels read as "number. title".
        assertTrue(host.texts().contains("1. Episode 1: The Lighthouse"));

        // The blue key keeps the controls up while the episodes change.
        host.press("PROG_BLUE", "DPAD_DOWN");
        assertEquals("http://service-host.example/stream/9/5102.wav", playing());
        assertTrue(host.texts().contains("2. Episode 2: Low Tide"));
        host.press("DPAD_UP");
        assertEquals("http://service-host.example/stream/9/5101.wav", playing());

        // At the end of an episode a countdown starts the next one.
        shadowOf(player()).invokeCompletionListener();
        host.waitFor(Duration.ofMillis(1500));
        // A countdown text appears within 1.5 seconds, and about 5 seconds later the next episode,
        // 5102, is playing.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Next episode in")));
        host.waitFor(Duration.ofSeconds(5));
        assertEquals("http://service-host.example/stream/9/5102.wav", playing());

        // The end of the last episode leaves the player.
        host.press("DPAD_UP", "DPAD_UP");
        assertEquals("http://service-host.example/stream/9/5104.wav", playing());
        shadowOf(player()).invokeCompletionListener();
        host.waitFor(Duration.ofSeconds(6));
        // After the last episode ends there is no next one, so within 6 seconds the player gives
        // way to the films screen.
        assertTrue(host.front() instanceof VodActivity);
    }

    @Test
    public void teletekaSeriesLoadsItsEpisodesAndSteps() {
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER");
        host.press("DPAD_DOWN", "DPAD_RIGHT");
        // Scrolls down until the focused row shows the series; the cap of 40 presses keeps the
        // loop finite if the series never appears.
        for (int i = 0; i < 40 && !focusedTexts(host).contains("The Long Road"); i++) {
            host.press("DPAD_DOWN");
        }
        int related = requests("GetClientRelatedProgramGuide");
        host.press("DPAD_CENTER");
        assertTrue(host.front() instanceof TtkPlayerActivity);
        // Starting the series makes exactly one more related-program request, which is where its
        // episodes come from.
        assertEquals(related + 1, requests("GetClientRelatedProgramGuide"));
        // The blue key keeps the controls up while the episodes change.
        host.press("PROG_BLUE", "DPAD_DOWN");
        String second = playing();
        // The order of the episodes is not pinned down, so the check accepts any of the four
        // episode streams.
        assertTrue(second, second.matches("http://service-host.example/stream/8/810[1-4].wav"));
        // Episode titles are shown with the series name and a colon in front.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("The Long Road: ")));
        host.press("DPAD_DOWN");
        // DOWN must pick a different one of the four episodes, and UP must return to the second.
        assertTrue(playing().matches("http://service-host.example/stream/8/810[1-4].wav") && !second.equals(playing()));
        host.press("DPAD_UP");
        assertEquals(second, playing());
    }

    @Test
    public void radioShowsTheLogoAndStepsThroughStations() {
        // The fifth menu row leads to the radio list, and OK starts station 51.
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        host.press("DPAD_CENTER");
        assertTrue(host.front() instanceof RadioPlayerActivity);
        assertEquals("http://service-host.example/stream/7/51.wav", playing());
        // The station's logo must be loaded into the image view.
        assertNotNull(((ImageView) host.front().findViewById(R.id.iv_radio_channel_icon)).getDrawable());
        // RIGHT and DOWN step forward, UP and LEFT step back, and the three stations wrap round:
        // 52, then DOWN twice gives 53 and then 51, UP gives 53, and LEFT gives 52.
        host.press("DPAD_RIGHT");
        assertEquals("http://service-host.example/stream/7/52.wav", playing());
        host.press("DPAD_DOWN", "DPAD_DOWN");
        assertEquals("http://service-host.example/stream/7/51.wav", playing());
        host.press("DPAD_UP");
        assertEquals("http://service-host.example/stream/7/53.wav", playing());
        host.press("DPAD_LEFT");
        assertEquals("http://service-host.example/stream/7/52.wav", playing());
    }

    @Test
    public void settingsTourPlaysTheTourUntilItEnds() {
        // The tour row is found by its label string, so the test does not depend on where the row
        // sits.
        Host host = Host.loggedIn().menuItem(MenuContainer.MENU_ITEM_ID_SETTINGS);
        host.pressRow(host.front().getString(R.string.settings_tour));
        assertTrue(host.front() instanceof UrlPlayerActivity);
        assertEquals(PlayProgramUtil.TOUR_URL, playing());
        assertTrue(player().isPlaying());
        // Ending the tour's playback returns to the settings screen once the looper has settled.
        shadowOf(player()).invokeCompletionListener();
        host.settle();
        assertTrue(host.front() instanceof SettingsActivity);
    }

    /** A box of its own: BoxSpecificUtils reads the box's Build.ID when it is first loaded. */
    @Test
    @Config(instrumentedPackages = "com.tellato.Video")
    public void aspectChosenFromTheMenuAndTheAspectKey() {
        // The Build id is set before login, so it is already in place when the box-specific code
        // first reads it.
        ShadowBuild.setId("VBOX_MX_20150101");
        Host host = Host.loggedIn().press("DPAD_CENTER");
        // Each press of the aspect key moves the ratio on: 1 here, then after the menu choice 2,
        // then default.
        host.press("TV_ZOOM_MODE");
        assertTrue(host.front() instanceof TvPlayerActivity);
        assertEquals("setting aspect ratio: 1", lastLog("BoxSpecificAspectSetting"));
        assertTrue(host.press("MENU").texts().contains("Aspect"));
        // In the menu, OK opens Aspect, two DOWNs move to an entry and OK applies it; the menu
        // then closes.
        host.press("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.front() instanceof TvPlayerActivity);
        assertFalse(host.texts().contains("Aspect"));
        assertEquals("setting aspect ratio: 2", lastLog("BoxSpecificAspectSetting"));
        host.press("TV_ZOOM_MODE");
        assertEquals("setting aspect ratio: default", lastLog("BoxSpecificAspectSetting"));
        // The aspect is kept apart from the films' sort order.
        host.press("MEDIA_STOP", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        host.press("DPAD_DOWN");
        assertTrue(host.front() instanceof VodActivity);
        assertTrue(host.texts().toString(), host.texts().contains("Glass City"));
    }

    @Test
    public void inactivityCountsDownAndStops() {
        // A delay of 2 minutes, or 120 seconds.
        TVApp.getSettings().setInactivityDelay(2 * 60 * 1000);
        Host host = Host.loggedIn().press("DPAD_CENTER");
        // At 110 seconds the player is still up; at 120 seconds the warning text is shown.
        host.waitFor(Duration.ofSeconds(110));
        assertTrue(host.front() instanceof TvPlayerActivity);
        host.waitFor(Duration.ofSeconds(10));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("No key was pressed for a long time")));
        host.waitFor(Duration.ofSeconds(62));
        // The countdown then runs out within 62 more seconds and returns to the guide.
        assertTrue(host.front() instanceof TvGuideActivity);
    }

    // ---- branches ----

    @Test
    public void refusedStreamPlaysNothing() throws Exception {
        // Before login, the first user's entry "1" under services is set to 3. The archive player
        // then opens and asks once for the stream, yet starts no player.
        Host.useData(d -> d.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("services").addProperty("1", 3));
        Host host = Host.loggedIn().press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
        assertTrue(host.front() instanceof TvPlayerActivity);
        assertEquals(1, requests("GetClientStreamUri"));
        assertEquals(null, playing());
        host.press("MEDIA_STOP");
        assertTrue(host.front() instanceof TvGuideActivity);
    }

    @Test
    public void nonAdaptiveArchiveSeeksByAskingForAnOffset() throws Exception {
        // Before login, entry "1" under mediaFormats is set to 1. A seek then reopens the stream
        // with an offset query instead of seeking within it.
        Host.useData(d -> d.getAsJsonObject("mediaFormats").addProperty("1", 1));
        Host host = Host.loggedIn().press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.front() instanceof TvPlayerActivity);
        String archived = playing();
        host.press("DPAD_RIGHT");
        host.settle();
        assertEquals(archived + "?offset=1", playing());
        List<String> info = tap(host, "INFO");
        // The info screen then shows a position starting with "01:0".
        assertTrue(info.toString(), info.stream().anyMatch(t -> t.startsWith("01:0")));
    }

    // play and pause before the stream's address has come do nothing, and the stream then plays
    @Test
    public void playPauseWhileTheStreamIsAskedForWaitsForIt() {
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        host.press("DPAD_DOWN").press("DPAD_RIGHT");
        // The hold must be in place before the OK presses so that the address request blocks.
        CountDownLatch answer = holdStreamAddresses();
        host.press("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "MEDIA_PLAY_PAUSE");
        assertTrue(host.front() instanceof VodPlayerActivity);
        // Play/pause while the address is pending leaves nothing playing, and it does not cancel
        // the later start.
        assertEquals(null, playing());

        answer.countDown();
        host.settle();
        // Once the answer is released and the looper settles, the first episode plays.
        assertEquals("http://service-host.example/stream/9/5101.wav", playing());
    }

    // a station's address that comes after the player was left starts no player
    @Test
    public void radioLeftWhileItsStreamIsAskedForPlaysNothing() {
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        // The address request is held, and BACK leaves the station before the answer comes.
        CountDownLatch answer = holdStreamAddresses();
        host.press("DPAD_CENTER");
        assertTrue(host.front() instanceof RadioPlayerActivity);
        host.press("BACK");

        answer.countDown();
        host.settle();
        // The late answer must not start a player.
        assertEquals(null, playing());
    }

    // ---- helpers ----

    /** Holds the service's answers for stream addresses until the latch is counted down. */
    private static CountDownLatch holdStreamAddresses() {
        CountDownLatch answer = new CountDownLatch(1);
        // Only requests whose URL ends in /GetClientStreamUri wait; all others pass straight on.
        // After one countDown, later requests no longer wait either, since await returns at once.
        TVApp.sHttpClient.interceptors().add(chain -> {
            if (chain.request().urlString().endsWith("/GetClientStreamUri")) {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    // The interceptor may throw only IOException, so an interrupt while waiting is
                    // wrapped in one.
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        });
        return answer;
    }


    /** Presses a key as the remote does, and reads the screen a second later. */
    private static List<String> tap(Host host, String key) {
        // Sends down and up straight to the front window's decor view, then advances the main
        // looper by one second so delayed UI work runs before the texts are read.
        View window = host.front().getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Host.keyCode(key)));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Host.keyCode(key)));
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        return host.texts();
    }

    /** Moves the focus along the dialog's buttons to the one with the label, and presses it. */
    private static void choose(Host host, String label) {
        // Two LEFT presses put the focus on the leftmost button, then at most three RIGHT presses
        // look for the label; the assert fails with the label that is actually focused.
        host.press("DPAD_LEFT", "DPAD_LEFT");
        for (int i = 0; i < 3 && !label.equals(focusedLabel(host)); i++) {
            host.press("DPAD_RIGHT");
        }
        assertEquals(label, focusedLabel(host));
        host.press("DPAD_CENTER");
    }

    private static String focusedLabel(Host host) {
        // Reads focus in the newest dialog, and gives null when the focused view is not a
        // TextView.
        View focused = ShadowDialog.getLatestDialog().getWindow().getDecorView().findFocus();
        return focused instanceof TextView ? ((TextView) focused).getText().toString() : null;
    }

    private MediaPlayer player() {
        // Throws IndexOutOfBoundsException if no player has been created.
        return players.get(players.size() - 1);
    }

    /** The stream the media player plays now, or null. */
    private String playing() {
        // Scans newest first, so when several players are started the newest one wins; gives null
        // when none is started, for example while an address is still pending.
        for (int i = players.size() - 1; i >= 0; i--) {
            ShadowMediaPlayer media = shadowOf(players.get(i));
            if (media.getState() == ShadowMediaPlayer.State.STARTED) {
                return media.getSourceUri().toString();
            }
        }
        return null;
    }

    /** How many backend calls the app made to a path containing the given part. */
    private static int requests(String part) {
        // Matching is a case-sensitive substring test on each message, so a part counts every call
        // whose path contains it.
        return (int) ShadowLog.getLogsForTag("REQUEST").stream().filter(l -> l.msg.contains(part)).count();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // The newest message under the tag, or null when there is none.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private static List<String> focusedTexts(Host host) {
        View focused = host.front().getWindow().getDecorView().findFocus();
        // In a list the focus sits on the AdapterView itself, so the selected row is read instead;
        // with no focus or no selected row the result is an empty list.
        if (focused instanceof android.widget.AdapterView) {
            focused = ((android.widget.AdapterView<?>) focused).getSelectedView();
        }
        return focused == null ? new ArrayList<>() : Host.texts(focused);
    }

}
