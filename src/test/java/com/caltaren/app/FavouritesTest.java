/*
 * Tests of the favourites screen opened with BOOKMARK: each logs in, adds favourites through
 * TaskAddToFavorite, walks the screen with remote keys and checks its texts, chiefly the
 * position/total counter, the details' favourite button, the PIN prompt and second-page loading.
 * Tests needing other backend data call Host.useData first, since it only applies to the next
 * launch.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.adapter.VodCoversAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.TaskAddToFavorite;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.iptvhub.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /** Adds a favourite for the logged-in user, as the details panel's favourite button does. */
    private static void favourite(Host host, JsonService.ContentType type, int id) {
        // Only the id is filled in; settle then runs the looper until the app's background work
        // goes quiet (Host.busy), so the favourite is stored before the test goes on.
        ContentService.OnDemandItem item = new ContentService.OnDemandItem();
        item.id = id;
        new TaskAddToFavorite(null, type, item).execute();
        host.settle();
    }

    /** Programs of the first channel over the last three days, as the guide asks the backend for them. */
    private static List<ContentService.ProgramGuideItem> programs() {
        // The window starts three days (3 × 86,400,000 ms) before now; the assertion stops the
        // test if the request fails.
        long now = System.currentTimeMillis();
        ContentService.GetClientProgramGuide request = ContentService.GetClientProgramGuide.create(TVApp.getSettings().getSsid(),
                JsonService.ContentType.LiveTV.getValue(), 11, now - 3 * 86400000L, now, TVApp.getSettings().getWatchZone(), TVApp.getSettings().getShiftTimeZoneName());
        request.apiVersion = "2.0";
        assertTrue(request.sendRequest());
        return request.response.items;
    }

    private static Host loggedIn() {
        TVApp.getSettings().setNotNotify();
        return Host.loggedIn();
    }

    @Test
    public void tvFavouritesListOpenAndRemoveInTheDetails() {
        Host host = loggedIn();
        List<ContentService.ProgramGuideItem> programs = programs();
        favourite(host, JsonService.ContentType.DVR, programs.get(0).id);
        favourite(host, JsonService.ContentType.DVR, programs.get(1).id);

        host.press("BOOKMARK");
        assertEquals(FavActivity.class, host.front().getClass());
        // The counter reads selected position over total: 1/2 for two favourites.
        assertTrue(host.texts().contains("1/2"));
        assertTrue(host.texts().contains(programs.get(1).name));

        // into the grid, OK opens the first favourite's details, whose button removes it
        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().contains("Remove favourite"));
        // Down to the details' button and OK removes the favourite: the button flips to its add
        // label and the total drops from 2 to 1.
        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("Add to favourites"));
        assertTrue(host.texts().contains("1/1"));

        host.press("BACK");
        assertFalse(host.texts().contains("Remove favourite"));
        assertTrue(host.texts().contains(programs.get(1).name));
    }

    @Test
    public void unsubscribedSectionStaysOutOfReachAfterTheDetails() {
        // no Movies subscription
        Host.useData(d -> d.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("services").addProperty("9", 3));
        Host host = loggedIn();
        List<ContentService.ProgramGuideItem> programs = programs();
        favourite(host, JsonService.ContentType.DVR, programs.get(0).id);

        host.press("BOOKMARK", "DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().contains("Remove favourite"));
        // Leaving the details and moving down twice must not land the section selector on the
        // unsubscribed section.
        host.press("BACK", "DPAD_DOWN", "DPAD_DOWN");
        assertNotEquals("Movies", ((TextView) host.front().findViewById(R.id.tv_fav_section)).getText().toString());
    }

    @Test
    public void rRatedFilmAsksForThePin() {
        Host host = loggedIn();
        favourite(host, JsonService.ContentType.VOD, 5004);

        host.press("BOOKMARK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().contains("Enter the PIN"));
        host.type("1234");
        // After the PIN, down and OK confirm it; the details then open with the film's cast label
        // and the remove button, since the film is a favourite.
        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("Starring"));
        assertTrue(host.texts().contains("Remove favourite"));
    }

    @Test
    public void noFavouritesShowsTheEmptyText() {
        Host host = loggedIn();

        host.press("BOOKMARK");
        assertTrue(host.texts().contains(host.front().getString(com.iptvhub.app.R.string.fav_empty)));
        // With no favourites the counter reads 0/0, not 1/0.
        assertTrue(host.texts().contains("0/0"));
    }

    @Test
    public void secondPageLoadsAndKeepsTheTotal() throws Exception {
        Host.useData(FavouritesTest::sixteenFilms);
        Host host = loggedIn();
        List<ContentService.ProgramGuideItem> programs = programs();
        // 32 adds in all, 16 programs of the guide and the 16 copied films, each settled before
        // the next.
        for (int k = 0; k < 16; k++) {
            favourite(host, JsonService.ContentType.DVR, programs.get(k).id);
            favourite(host, JsonService.ContentType.VOD, 6000 + k);
        }

        // Three rows down and three right reach the last TV favourite; 16/16 shows the total
        // counts every favourite, not just the first page loaded.
        host.press("BOOKMARK", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertTrue(host.texts().contains("16/16"));

        // BOOKMARK again, then the route to the films grid; Copy 15, the last film added, shows
        // the later page reached the grid.
        host.press("BOOKMARK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertTrue(host.texts().contains("Copy 15"));
        assertTrue(host.texts().contains("16/16"));
    }

    @Test
    public void secondFilmPageKeepsTheSelectedFilmsCounter() {
        Host.useData(FavouritesTest::sixteenFilms);
        Host host = loggedIn();
        for (int k = 0; k < 16; k++) {
            favourite(host, JsonService.ContentType.VOD, 6000 + k);
        }

        host.press("BOOKMARK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT");
        // down the grid until the second page has come
        GridView grid = host.front().findViewById(R.id.coversGridView);
        VodCoversAdapter covers = (VodCoversAdapter) grid.getAdapter();
        // At most four presses, stopping as soon as the adapter holds all 16 items.
        for (int i = 0; i < 4 && covers.getData().items.size() < 16; i++) {
            host.press("DPAD_DOWN");
        }
        assertEquals(16, covers.getData().items.size());
        // The counter follows the selection: position 12, for example, shows 13/16.
        assertTrue(host.texts().contains((grid.getSelectedItemPosition() + 1) + "/16"));
    }

    /** 16 films to favour: the data's first film copied under new ids. */
    private static void sixteenFilms(JsonObject data) {
        JsonArray films = data.getAsJsonArray("films");
        for (int k = 0; k < 16; k++) {
            // deepCopy keeps each entry apart from the first film; ids 6000 to 6015 match those
            // the tests favour.
            JsonObject copy = films.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", 6000 + k);
            copy.addProperty("name", "Copy " + k);
            films.add(copy);
        }
    }
}
