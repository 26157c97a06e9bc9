/*
 * Drives the logged-in app into the Teleteka screen and walks its tree of genres and channels down
 * to a day's programs, then into program and series details and the player. The helpers at the end
 * reach the same starting points by the same key paths, so each test begins from a known focus.
 * GENRE_DELAY follows the moves in the tree so the lists that load after a pause are filled before
 * the next key or check. Each test asserts on the texts on screen and on the extras the player
 * activity was started with.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaren.app.activity.TtkActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.player.TtkPlayerActivity;
import com.caltaren.app.api.json.ContentService;
import com.iptvhub.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TeletekaTest {
    /**
     * Two seconds of host time after each move in the tree, long enough for the delayed list loads
     * to finish.
     */
    private static final Duration GENRE_DELAY = Duration.ofSeconds(2);

    @Before
    public void setUp() {
        // The app's update offer, shown once per process over the guide, is not part of these screens.
        TvGuideActivity.mIsUpdateChecked = true;
    }

    @Test
    public void teletekaFromTheMenuShowsTheTreeAndAChannelsPrograms() {
        // LEFT opens the side menu and one DOWN reaches its second item, the Teleteka screen.
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER").waitFor(GENRE_DELAY);

        assertEquals(TtkActivity.class, host.front().getClass());
        assertTrue(host.texts().containsAll(Arrays.asList("Genres", "Popular", "Channels")));

        // Two DOWNs move from Genres to Channels, and OK opens its list of channels.
        host.press("DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY).press("DPAD_CENTER").waitFor(GENRE_DELAY);
        assertTrue(host.texts().containsAll(Arrays.asList("Archive One", "Archive Docs", "Archive Kids")));

        // DOWN and OK open the second channel, Archive Docs; DOWN then moves from Today to
        // Yesterday, whose four programs show with the counter at 0/4.
        host.press("DPAD_DOWN", "DPAD_CENTER").waitFor(GENRE_DELAY).press("DPAD_DOWN").waitFor(GENRE_DELAY);
        assertTrue(host.texts().containsAll(Arrays.asList("Today", "Yesterday", "Week", "0/4",
                "Docs Replay", "Ancient Empires", "Inside the Atom", "Wars and Peace")));
    }

    @Test
    public void programDetailsShowItsChannelAndWatchStartsTheTeletekaPlayer() {
        // RIGHT enters the program list on its first entry, Docs Replay, and DOWN moves to Ancient
        // Empires.
        Host host = openYesterdayOfArchiveDocs().press("DPAD_RIGHT", "DPAD_DOWN").waitFor(Duration.ofSeconds(1));
        host.press("DPAD_RIGHT");

        assertTrue(host.texts().containsAll(Arrays.asList("Ancient Empires", "Archive Docs", "06:00", "Watch", "Add to favourites")));
        // DOWN from Watch reaches the favourites button, and pressing it turns its label to the
        // removal text.
        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("Remove favourite"));

        // UP returns to Watch, which starts the player with the program's name and its channel id
        // 32.
        host.press("DPAD_UP", "DPAD_CENTER");
        Activity player = host.front();
        assertEquals(TtkPlayerActivity.class, player.getClass());
        assertEquals("Ancient Empires", player.getIntent().getStringExtra("program_name"));
        assertEquals(32, player.getIntent().getIntExtra("channel_id", 0));
    }

    @Test
    public void seriesDetailsPlayTheChosenEpisode() {
        Host host = openTheLongRoad();
        assertTrue(host.texts().containsAll(Arrays.asList("The Long Road", "Episodes")));

        host.press("DPAD_CENTER");
        assertTrue(host.texts().containsAll(Arrays.asList("The Long Road: The Coast", "The Long Road: The City")));
        // DOWN then OK plays the episode below the focused one, and the player gets its full
        // title.
        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals(TtkPlayerActivity.class, host.front().getClass());
        assertEquals("The Long Road: The Mountains", host.front().getIntent().getStringExtra("program_name"));
    }

    // a series whose episodes can't be fetched is watched as the program itself
    @Test
    public void seriesWhoseEpisodesFailIsStillWatched() {
        // Requests for the series' related guide are dropped, so the details fall back to a single
        // Watch button.
        Host.dropRequestsTo("GetClientRelatedProgramGuide");
        Host host = openTheLongRoad();
        assertTrue(host.texts().containsAll(Arrays.asList("The Long Road", "Watch")));

        host.press("DPAD_CENTER");
        assertEquals(TtkPlayerActivity.class, host.front().getClass());
        assertEquals("The Long Road", host.front().getIntent().getStringExtra("program_name"));
    }

    @Test
    public void rRatedProgramPlaysOnlyWithThePin() {
        // From Docs Replay, three DOWNs reach the fourth program, Wars and Peace, and OK asks for
        // the PIN.
        Host host = openYesterdayOfArchiveDocs().press("DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("Enter the PIN"));

        // A wrong PIN leaves Teleteka in front with a toast and starts no player.
        host.type("0000").press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals(TtkActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("toast: Incorrect PIN"));

        // OK on the still-focused program opens the PIN prompt again, and 1234 is accepted and
        // starts the player.
        host.press("DPAD_CENTER").type("1234").press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals(TtkPlayerActivity.class, host.front().getClass());
        assertEquals("Wars and Peace", host.front().getIntent().getStringExtra("program_name"));
    }

    @Test
    public void channelWeekReadToItsLastPage() {
        // Channels, Archive One: its programs of the last seven days, 20 a page.
        Host host = openTeleteka().press("DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY).press("DPAD_CENTER").waitFor(GENRE_DELAY);
        host.press("DPAD_RIGHT");
        // the genre list steps aside for the programs, Channels' list collapses to its strip
        assertEquals(View.INVISIBLE, host.front().findViewById(R.id.lv1).getVisibility());
        TextView counter = host.front().findViewById(R.id.itemCounterTextView);
        // The total is the part of the counter after the slash.
        String total = counter.getText().toString().split("/")[1];
        // More than 40 programs means at least three pages of 20 have to load.
        assertTrue(Integer.parseInt(total) > 40);
        // PAGE_DOWN until the counter reads total/total, at most 20 presses so a stuck list ends
        // the loop and fails the check below.
        for (int i = 0; i < 20 && !counter.getText().toString().equals(total + "/" + total); i++) {
            host.press("PAGE_DOWN");
        }
        assertEquals(total + "/" + total, counter.getText().toString());
        // The list holds every program, so each page was appended as the end was reached.
        assertEquals(Integer.parseInt(total), ((ListView) host.front().findViewById(R.id.programsListview)).getCount());

    }

    private static Host openTeleteka() {
        // The MUSIC hot key opens Teleteka directly from the guide.
        return Host.loggedIn().press("MUSIC").waitFor(GENRE_DELAY);
    }

    /** The details of the series The Long Road (Genres, Documentaries, History). */
    private static Host openTheLongRoad() {
        // OK opens Genres, then DOWN and OK and a further OK reach History under Documentaries,
        // and RIGHT enters its program list.
        Host host = openTeleteka().press("DPAD_CENTER").waitFor(GENRE_DELAY);
        host.press("DPAD_DOWN", "DPAD_CENTER").waitFor(GENRE_DELAY).press("DPAD_CENTER").waitFor(GENRE_DELAY);
        host.press("DPAD_RIGHT").waitFor(Duration.ofSeconds(1));
        ListView list = host.front().findViewById(R.id.programsListview);
        // Up to ten DOWNs until the selected item is The Long Road; RIGHT then opens its details.
        for (int i = 0; i < 10 && !"The Long Road".equals(((ContentService.ProgramGuideItem) list.getSelectedItem()).name); i++) {
            host.press("DPAD_DOWN");
        }
        return host.waitFor(Duration.ofSeconds(1)).press("DPAD_RIGHT");
    }

    private static Host openYesterdayOfArchiveDocs() {
        // Channels, then DOWN and OK open Archive Docs, and the last DOWN moves from Today to
        // Yesterday.
        Host host = openTeleteka().press("DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY).press("DPAD_CENTER").waitFor(GENRE_DELAY);
        host.press("DPAD_DOWN", "DPAD_CENTER").waitFor(GENRE_DELAY);
        return host.press("DPAD_DOWN").waitFor(GENRE_DELAY);
    }
}
