/*
 * Robolectric tests that drive the TV guide with simulated remote keys through Host and check what
 * the screen shows: the selected rows of the channel, date and program columns, the info line, and
 * the Intent of any player opened on top. Each test that needs other channels or schedules changes
 * the stub backend's data with Host.useData before it calls Host.loggedIn.
 * TvGuideActivity.mIsUpdateChecked is static and shared with the updater, so it is set before each
 * test to keep the update offer off the guide, and cleared after; the update test clears it itself
 * to let the check run. The helpers at the end find the selected row by its position at the
 * vertical centre of a column, not by any selection state.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.player.TvPlayerActivity;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.fragment.details.BaseDetailsFragment;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.utils.DateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.iptvhub.app.R;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {

    @Before
    public void updateAlreadyChecked() {
        // The silent update check runs once per process; its dialog would cover the guide.
        TvGuideActivity.mIsUpdateChecked = true;
    }

    /**
     * The flag is static, so it outlives each test; clearing it puts back the value it has before
     * any check has run.
     */
    @After
    public void restore() {
        TvGuideActivity.mIsUpdateChecked = false;
    }

    // 1
    @Test
    public void guideOpensOnTodayWithTheChannelsAndTheLastChannel() {
        // Logging in lands on the guide, which the first assertion checks before any key is
        // pressed.
        Host h = Host.loggedIn();

        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertTrue(h.texts().containsAll(Arrays.asList("City News", "Family One", "Sport Plus", "Nature World", "Night Cinema")));
        // A channel row reads access number then name, so the guide opens on channel 1.
        assertEquals(Arrays.asList("1", "City News"), centre(h, R.id.vg_channels));
        assertEquals(Collections.singletonList(day(0)), centre(h, R.id.vg_dates));
        // The second text of a program row is its name; on opening, the centre program is the one
        // named on the info line.
        assertEquals(text(h, R.id.tv_path_child), centre(h, R.id.programsListview).get(1));

        // DOWN selects channel 2, and GUIDE opens the guide again, which must start on that last
        // channel rather than on channel 1.
        h.press("DPAD_DOWN", "GUIDE");

        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertEquals(Arrays.asList("2", "Family One"), centre(h, R.id.vg_channels));
        assertEquals("Family One", text(h, R.id.tv_path_parent));
    }

    // 2
    @Test
    public void dpadBrowsesChannelsAndDaysAndPagesInTheDayBefore() {
        Host h = Host.loggedIn();

        h.press("DPAD_DOWN");
        assertEquals(Arrays.asList("2", "Family One"), centre(h, R.id.vg_channels));
        assertEquals("Family One", text(h, R.id.tv_path_parent));

        // RIGHT moves the focus to the date column and DOWN to tomorrow.
        h.press("DPAD_RIGHT", "DPAD_DOWN");
        assertEquals(Collections.singletonList(day(1)), centre(h, R.id.vg_dates));

        // RIGHT enters the program list; UP pages back through tomorrow until the list crosses
        // into today, with at most 12 presses so a list that never crosses fails the assertion
        // below instead of looping forever.
        h.press("DPAD_RIGHT");
        for (int i = 0; i < 12 && centre(h, R.id.vg_dates).contains(day(1)); i++) {
            h.press("DPAD_UP");
        }
        assertEquals(Collections.singletonList(day(0)), centre(h, R.id.vg_dates));
        // Crossing back lands on the last program of the day before, which in the stub data starts
        // at 21:30.
        assertEquals(Arrays.asList("21:30", "Comedy Night"), centre(h, R.id.programsListview));
    }

    // 3
    @Test
    public void infoLineShowsTheProgramOnAirAndFollowsWhenItEnds() {
        // A channel of one-minute programs; the first one ends 25 s after the start (schedule times
        // are UTC, to the second).
        long base = System.currentTimeMillis() - 35000;
        // Channel 17, dialled as 6, gets five one-minute slots, the first starting 35 s before the
        // test began.
        Host.useData(d -> {
            JsonObject c = new JsonObject();
            c.addProperty("id", 17);
            c.addProperty("name", "News Flash");
            c.addProperty("accessNum", 6);
            JsonArray schedule = new JsonArray();
            for (int i = 0; i < 5; i++) {
                schedule.add(slot(base + i * 60000L, "Flash " + i));
            }
            c.add("schedule", schedule);
            d.getAsJsonArray("tvChannels").add(c);
        });
        // The digit is pressed and the dial's pause allowed to run out, so the guide moves to the
        // channel.
        Host h = Host.loggedIn().press("6").waitFor(Duration.ofSeconds(2));
        // Which slot is on air depends on how long setup took, so its index is read back from the
        // info line: "Flash 0" gives k = 0.
        int k = Integer.parseInt(text(h, R.id.tv_path_child).substring("Flash ".length()));
        // Slot k ends a minute after its start; with k = 0 that is base + 60000, 25 s after the
        // test began.
        long end = base + (k + 1) * 60000L;
        // The span is start and end in HH:mm of the default time zone, the form the info line
        // uses.
        assertEquals(Arrays.asList("News Flash", "Flash " + k, time(end - 60000) + "-" + time(end)),
                Arrays.asList(text(h, R.id.tv_path_parent), text(h, R.id.tv_path_child), text(h, R.id.tv_program_span)));

        // Waits in real time, half a second per step, until a second past the slot's end; with k =
        // 0 that is about 24 s after the two-second pause.
        while (System.currentTimeMillis() < end + 1000) {
            h.waitFor(Duration.ofMillis(500));
        }
        // Runs the pending UI work, so the info line has moved to the next slot before it is read.
        h.settle();

        assertEquals(Arrays.asList("News Flash", "Flash " + (k + 1), time(end) + "-" + time(end + 60000)),
                Arrays.asList(text(h, R.id.tv_path_parent), text(h, R.id.tv_path_child), text(h, R.id.tv_program_span)));
    }

    // 4, and a number no channel has
    @Test
    public void digitsDialAChannelThatOkOrThePauseJumpsTo() {
        Host h = Host.loggedIn();

        // All digits arrive within one looper pass, so the dial's pause cannot run out and the
        // number stays in the dial box.
        dial(h, "4");
        assertEquals("4", text(h, R.id.tv_channel_dial));
        // OK jumps at once, without waiting for the pause.
        h.press("DPAD_CENTER");
        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertEquals(Arrays.asList("4", "Nature World"), centre(h, R.id.vg_channels));
        assertEquals("Nature World", text(h, R.id.tv_path_parent));

        // A single digit pressed through Host lets the pause run out, which jumps to channel 2
        // without OK.
        h.press("2");
        assertEquals(Arrays.asList("2", "Family One"), centre(h, R.id.vg_channels));

        // No channel has number 9: the dial box closes and the selection stays on channel 2.
        h.press("9");
        assertFalse(h.front().findViewById(R.id.vg_channel_dial).isShown());
        assertEquals(Arrays.asList("2", "Family One"), centre(h, R.id.vg_channels));
        assertEquals("Family One", text(h, R.id.tv_path_parent));
    }

    // 5, and the last channel restored in a filtered list
    @Test
    public void genreFromTheOptionsPanelFiltersTheChannels() {
        Host h = Host.loggedIn();

        // MENU opens the options panel; BACK must close it without changing anything.
        h.press("MENU");
        assertTrue(h.texts().containsAll(Arrays.asList("Genre", "All genres")));
        h.press("BACK");
        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertFalse(h.texts().contains("Genre"));

        h.press("MENU");
        // OK opens the genre list, two steps down choose a genre, and OK applies it.
        h.press("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");

        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertFalse(h.texts().contains("Genre"));
        // Channel 1 is filtered out, so the selection lands on Family One, and Nature World is
        // still listed.
        assertEquals(Arrays.asList("2", "Family One"), centre(h, R.id.vg_channels));
        assertFalse(h.texts().contains("City News"));
        assertTrue(h.texts().contains("Nature World"));

        // With the filter on, DOWN reaches Nature World; the reopened guide must restore it as the
        // last channel and keep the filter.
        h.press("DPAD_DOWN", "GUIDE");

        assertEquals(Arrays.asList("4", "Nature World"), centre(h, R.id.vg_channels));
        assertEquals("Nature World", text(h, R.id.tv_path_parent));
        assertFalse(h.texts().contains("City News"));
    }

    // 6
    @Test
    public void refreshKeyGoesBackToToday() {
        Host h = Host.loggedIn();
        String onAir = text(h, R.id.tv_path_child);
        // RIGHT reaches the date column, and two DOWN presses select the day after tomorrow.
        h.press("DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals(Collections.singletonList(day(2)), centre(h, R.id.vg_dates));

        // REFRESH returns to today with the program on air at the centre again.
        h.press("REFRESH");

        assertEquals(Collections.singletonList(day(0)), centre(h, R.id.vg_dates));
        assertEquals(onAir, centre(h, R.id.programsListview).get(1));
    }

    // 7: channel and live program play live, a past program from its start, a live archived one asks
    @Test
    public void okPlaysLiveOrFromTheBeginning() {
        // Channel 11, the first one, gets the start-over flag, so its programs offer playing from
        // their beginning.
        Host.useData(d -> channel(d, 11).addProperty("startOver", true));
        Host h = Host.loggedIn();

        // OK on the channel column plays live: content type 4 and the channel as stream_id.
        h.press("DPAD_CENTER");
        Intent live = player(h);
        assertEquals(4, live.getIntExtra("content_type", 0));
        assertEquals(11, live.getIntExtra("stream_id", 0));
        h.press("BACK");

        // Two RIGHT presses reach the program list; OK on the program on air of a start-over
        // channel asks which way to play.
        h.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(h.texts().containsAll(Arrays.asList("Play live", "Play from the beginning")));
        focusButton(h, "Play from the beginning");
        h.press("DPAD_CENTER");
        Intent startOver = player(h);
        // Starting over sends content type 1 with channel_id and the program's start, which can't
        // be later than now.
        assertEquals(1, startOver.getIntExtra("content_type", 0));
        assertEquals(11, startOver.getIntExtra("channel_id", 0));
        assertTrue(startOver.getLongExtra("program_start_time", 0) <= System.currentTimeMillis());
        h.press("BACK");

        // Back in the channel column, DOWN selects channel 12, which has no start-over flag, so OK
        // on its program on air plays live at once.
        h.press("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        Intent liveOnly = player(h);
        assertEquals(4, liveOnly.getIntExtra("content_type", 0));
        assertEquals(12, liveOnly.getIntExtra("stream_id", 0));
        h.press("BACK");

        // UP selects the earlier program, which is past, so OK plays it from its start without
        // asking.
        h.press("DPAD_UP", "DPAD_CENTER");
        Intent archived = player(h);
        assertEquals(1, archived.getIntExtra("content_type", 0));
        assertEquals(12, archived.getIntExtra("channel_id", 0));
        // The live intent also carries its program's start, and the past program must start before
        // it.
        assertTrue(archived.getLongExtra("program_start_time", 0) < liveOnly.getLongExtra("program_start_time", 0));
    }

    // 7: R-rated channel, wrong and right PIN
    @Test
    public void rRatedChannelAsksForTheUsersPin() {
        Host h = Host.loggedIn();
        // Dialling 5 selects Night Cinema, whose channel id is 15 and whose rating asks for the
        // PIN.
        h.press("5");

        h.press("DPAD_CENTER");
        assertTrue(h.texts().contains("Enter the PIN"));
        // Host adds toasts to texts with a "toast: " prefix; after the wrong PIN, DOWN and OK
        // confirm and the guide stays in front.
        h.type("1111");
        h.press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertTrue(h.texts().contains("toast: Incorrect PIN"));

        // Playing from the program list asks again; the PIN the stub user has is accepted and the
        // channel plays live.
        h.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(h.texts().contains("Enter the PIN"));
        h.type("1234");
        h.press("DPAD_DOWN", "DPAD_CENTER");
        Intent live = player(h);
        assertEquals(4, live.getIntExtra("content_type", 0));
        assertEquals(15, live.getIntExtra("channel_id", 0));
    }

    // 8
    @Test
    public void rightOnAProgramOpensItsDetailsWithTheFavouriteToggle() throws Exception {
        Host h = Host.loggedIn();
        // The loop stops on either named program, at most 12 presses up, so the test can run at
        // any time of day.
        h.press("DPAD_RIGHT", "DPAD_RIGHT");
        for (int i = 0; i < 12 && !Arrays.asList("Morning Report", "Evening News").contains(centre(h, R.id.programsListview).get(1)); i++) {
            h.press("DPAD_UP");
        }
        String title = centre(h, R.id.programsListview).get(1);
        // The row's recorded icon decides whether the details show a Watch button.
        boolean archived = centreRow(h, R.id.programsListview).findViewById(R.id.iv_status_recorded).isShown();

        // RIGHT on a program opens its details in the fragment container over the guide.
        h.press("DPAD_RIGHT");

        View details = h.front().findViewById(R.id.vg_details_fragment);
        List<String> shown = Host.texts(details);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("City News", title, "Add to favourites")));
        assertEquals(archived, details.findViewById(R.id.b_watch).isShown());
        // The program id is taken from the details fragment, so the favourite can be checked
        // against the service.
        int id = ((BaseDetailsFragment) h.front().getFragmentManager().findFragmentById(R.id.vg_details_fragment)).getItemId();

        // Focus starts on Watch when it is shown, so one DOWN is needed to reach the favourite
        // button.
        if (h.focused().getId() != R.id.b_fav) {
            h.press("DPAD_DOWN");
        }
        h.press("DPAD_CENTER");
        assertEquals("Remove favourite", ((TextView) details.findViewById(R.id.b_fav)).getText().toString());
        // The state is read back from the service, not only from the button's label.
        assertTrue(favourite(id));
        h.press("DPAD_CENTER");
        assertEquals("Add to favourites", ((TextView) details.findViewById(R.id.b_fav)).getText().toString());
        assertFalse(favourite(id));

        // BACK closes the details and returns the focus to the program list.
        h.press("BACK");
        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertFalse(h.texts().contains("Add to favourites"));
        assertEquals(R.id.programsListview, h.focused().getId());
    }

    // 9
    @Test
    public void updateCheckRunsOnceAndItsEventStopsTheGuideLoader() {
        // 80 channels without schedules, ids 200 to 279 and access numbers 10 to 89, give the
        // guide loader a long prefetch to stop.
        Host.useData(d -> {
            JsonArray channels = d.getAsJsonArray("tvChannels");
            for (int i = 0; i < 80; i++) {
                JsonObject c = new JsonObject();
                c.addProperty("id", 200 + i);
                c.addProperty("name", "Extra " + i);
                c.addProperty("accessNum", 10 + i);
                channels.add(c);
            }
        });
        // Cleared for this test only, so the silent update check runs when the guide opens.
        TvGuideActivity.mIsUpdateChecked = false;
        Host h = Host.loggedIn();
        assertTrue(h.texts().toString(), h.texts().stream().anyMatch(t -> t.startsWith("Application update")));
        h.press("BACK");

        // The stop event is posted here as the updater posts it; the count is taken once the
        // looper has settled.
        EventBus.getDefault().post(new TvGuideActivity.EBStopGuideLoader());
        h.settle();
        int loaded = extraChannelDaysLoaded();
        h.waitFor(Duration.ofSeconds(5));
        // No further steps may be logged during five more seconds.
        assertEquals(loaded, extraChannelDaysLoaded());
        // The loader must have stopped before 19 steps for each of the 80 extra channels.
        assertTrue(loaded < 80 * 19);

        // The check is done once per process, so the guide opened again shows no offer.
        h.press("GUIDE");
        assertEquals(TvGuideActivity.class, h.front().getClass());
        assertFalse(h.texts().stream().anyMatch(t -> t.startsWith("Application update")));
        h.press("BACK");
    }

    // a day with no programs
    @Test
    public void dayWithoutProgramsSaysSo() {
        // Channel 16, dialled as 6, has no schedule at all.
        Host.useData(d -> {
            JsonObject c = new JsonObject();
            c.addProperty("id", 16);
            c.addProperty("name", "Test Card");
            c.addProperty("accessNum", 6);
            d.getAsJsonArray("tvChannels").add(c);
        });
        Host h = Host.loggedIn();
        // Channel 1, where the guide opens, has programs, so the message must not show yet.
        assertFalse(h.texts().contains("No programs"));

        h.press("6").waitFor(Duration.ofSeconds(2));

        assertEquals("Test Card", text(h, R.id.tv_path_parent));
        assertTrue(h.texts().contains("No programs"));
        assertFalse(h.front().findViewById(R.id.programsListview).isShown());
    }

    // a page that fails to load leaves the program list usable
    @Test
    public void programListMovesOnAfterAPageFailsToLoad() {
        Host h = Host.loggedIn();
        // The service forgets the session and the box holds no guide before today.
        stub.backend.StubBackend.reset();
        // The deleted span runs 30 days, 30 × 86400000 ms, back from the day boundary that
        // DateUtils gives for now.
        long today = DateUtils.getFromTime(System.currentTimeMillis());
        DatabaseHelper.getInstance().deletePrograms(11, today - 30 * 86400000L, today);

        h.press("DPAD_RIGHT", "DPAD_RIGHT");
        List<String> before = null;
        // UP is pressed until the centre row stops changing, at most 20 times, so before holds the
        // row where the earlier page failed to load.
        for (int i = 0; i < 20 && !centre(h, R.id.programsListview).equals(before); i++) {
            before = centre(h, R.id.programsListview);
            h.press("DPAD_UP");
        }
        // Moving down afterwards must still change the row, so the failed page has not blocked the
        // list.
        h.press("DPAD_DOWN");

        assertNotEquals(before, centre(h, R.id.programsListview));
    }

    // ---- helpers ----

    /** A one-minute schedule slot starting at the time (UTC time of day, to the second). */
    private static JsonObject slot(long start, String name) {
        JsonObject slot = new JsonObject();
        // Seconds of the UTC day: a start at 00:01:05 UTC gives 65 and "00:01:05"; LocalTime drops
        // the seconds when they are zero.
        slot.addProperty("at", java.time.LocalTime.ofSecondOfDay(start / 1000 % 86400).toString());
        slot.addProperty("min", 1);
        slot.addProperty("name", name);
        return slot;
    }

    private static String time(long at) {
        // Uses the default locale and time zone, as the screen formats times.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(at));
    }

    /**
     * Today moved by offset days, in the pattern the date column shows, such as day(1) for
     * tomorrow.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("E, MMM dd", Locale.getDefault()).format(c.getTime());
    }


    private static String text(Host h, int id) {
        CharSequence text = ((TextView) h.front().findViewById(id)).getText();
        return text == null ? "" : text.toString();
    }

    /** The row shown at the vertical centre of a guide column: the selected one. */
    private static View centreRow(Host h, int listId) {
        ViewGroup list = h.front().findViewById(listId);
        View best = null;
        // Children are compared from index 1, so the first child is never chosen, and a list with
        // fewer than two children gives null.
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Distance between the row's centre and the list's: in a 600 px list a row at y 250,
            // 100 px high, has its centre at 300 and distance 0.
            float distance = Math.abs(row.getY() + row.getHeight() / 2f - list.getHeight() / 2f);
            if (best == null || distance < Math.abs(best.getY() + best.getHeight() / 2f - list.getHeight() / 2f)) {
                best = row;
            }
        }
        return best;
    }

    private static List<String> centre(Host h, int listId) {
        View row = centreRow(h, listId);
        // No row gives an empty list, so assertions fail by comparison instead of with a
        // NullPointerException.
        return row == null ? new ArrayList<>() : Host.texts(row);
    }

    /** Digit keys pressed one after another, quicker than the dial's pause. */
    private static void dial(Host h, String digits) {
        // Keys go straight to the decor view and the looper idles once after all of them, so the
        // dial's pause can't run out between digits.
        View window = h.front().getWindow().getDecorView();
        for (char digit : digits.toCharArray()) {
            int code = Host.keyCode(String.valueOf(digit));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowMainLooper().idle();
    }

    /** Moves the focus across the dialog's buttons until the one with the text has it. */
    private static void focusButton(Host h, String text) {
        // Down, then left twice and right three times, sweeps across a row of dialog buttons from
        // wherever the focus starts.
        String[] moves = {"DPAD_DOWN", "DPAD_LEFT", "DPAD_LEFT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT"};
        for (String move : moves) {
            View focus = ShadowDialog.getLatestDialog().getCurrentFocus();
            // The focus is checked before each move, so the search stops as soon as the wanted
            // button holds it.
            if (focus instanceof TextView && text.equals(((TextView) focus).getText().toString())) {
                return;
            }
            h.press(move);
        }
        throw new AssertionError("no button " + text + " in " + h.texts());
    }

    private static Intent player(Host h) {
        // Fails unless a player is in front, and returns the intent it was started with.
        Activity front = h.front();
        assertEquals(TvPlayerActivity.class, front.getClass());
        return front.getIntent();
    }

    private static boolean favourite(int programId) {
        // The query uses the session of the logged-in settings and asks only for the favorite
        // property of one item.
        ContentService.RequestItemProperties request = new ContentService.RequestItemProperties();
        request.sessionID = TVApp.getSettings().getSsid();
        request.ct = 1;
        request.items = Collections.singletonList(programId);
        request.props = Collections.singletonList("favorite");
        assertTrue(request.sendRequest());
        // The request must succeed, and the first property's value 1 counts as a favourite.
        return request.response[0].properties.get(0).value == 1;
    }

    /** Steps of the guide loader's prefetch over the extra channels, as it logs them. */
    private static int extraChannelDaysLoaded() {
        int n = 0;
        // Each line logged under ALL_LOAD_GUIDE that names an extra channel counts as one prefetch
        // step.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ALL_LOAD_GUIDE")) {
            if (item.msg.contains("channel: Extra ")) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject channel(JsonObject data, int id) {
        // Finds a channel of the data by id and fails the test when none has it.
        for (com.google.gson.JsonElement c : data.getAsJsonArray("tvChannels")) {
            if (c.getAsJsonObject().get("id").getAsInt() == id) {
                return c.getAsJsonObject();
            }
        }
        throw new AssertionError("no channel " + id);
    }

}
