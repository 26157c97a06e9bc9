/*
 * Robolectric tests for the movie screens reached from the side menu or the TV_CONTENTS_MENU key:
 * genre lists and cover grids, sorting, details with favourite and PIN, series episodes handed to
 * the player, paging, and the subscription screen for users without the service. Keys go through
 * Host, and after moving to a genre each test waits GENRE_DELAY so the covers can load before
 * texts are read. Data is changed with Host.useData before login; one test fails page 2 of the
 * series list with an HTTP interceptor, and another drops the episodes request with
 * Host.dropRequestsTo. The helpers check cover order, read the episode file handed to the player,
 * and grow a series to 120 episodes.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.caltaren.app.activity.SubscriptionActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.activity.player.VodPlayerActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iptvhub.app.R;

import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
    /**
     * Time left after a genre change for its covers to load.
     */
    private static final Duration GENRE_DELAY = Duration.ofSeconds(2);

    @Before
    public void setUp() {
        // The app's update offer, shown once per process over the guide, is not part of these screens.
        TvGuideActivity.mIsUpdateChecked = true;
    }

    @Test
    public void moviesFromTheMenuShowGenresCoversAndTheChosenSort() {
        // LEFT opens the side menu, and two DOWN presses reach the movies item.
        Host host = Host.loggedIn().press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");

        assertEquals(VodActivity.class, host.front().getClass());
        assertTrue(host.texts().containsAll(Arrays.asList("Recently watched", "New", "Top 100", "Last week", "Films", "Series", "Kids")));

        // Sort by name while the recently watched list is shown: it stays, and nothing is left loading.
        host.press("MENU", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(VodActivity.class, host.front().getClass());
        // Choosing the sort must close the options panel and leave no loading bar on the info
        // line.
        assertFalse(host.front().findViewById(R.id.optionsMenu).isShown());
        assertFalse(host.front().findViewById(R.id.pb_info_line).isShown());

        // DOWN from Recently watched selects New, whose seven covers come in name order.
        host.press("DPAD_DOWN").waitFor(GENRE_DELAY);
        assertCovers(host, 7, "Cold Signal", "Glass City", "Harbour Detectives", "Long Table", "Paper Kites",
                "Summer in the Hills", "The Quiet Harbour");

        // Films, then its sub-genre Drama in the second list, then back to Films.
        host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        assertCovers(host, 5, "Cold Signal", "Glass City", "Long Table", "Summer in the Hills", "The Quiet Harbour");
        // OK opens Films' sub-genres, and DOWN selects Drama after Comedy.
        host.press("DPAD_CENTER", "DPAD_DOWN").waitFor(GENRE_DELAY);
        assertTrue(host.texts().containsAll(Arrays.asList("Comedy", "Drama", "Thriller")));
        assertCovers(host, 3, "Glass City", "Long Table", "The Quiet Harbour");
    }

    @Test
    public void movieDetailsShowTheFilmAndWatchStartsTheVodPlayer() {
        // Four DOWN presses from Recently watched reach Films.
        Host host = openVod().press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        // RIGHT moves into the covers, and OK opens the focused cover's details.
        host.press("DPAD_RIGHT", "DPAD_CENTER");

        assertTrue(host.texts().containsAll(Arrays.asList("Glass City", "Drama", "2 h 0 min",
                "An architect builds a city of glass.", "Clara Dunn, Leo Park", "Ravi Menon", "Add to favourites")));

        // DOWN selects the favourite button, which toggles to its other label.
        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("Remove favourite"));

        // UP returns to Watch, which opens the VOD player on the film's stream.
        host.press("DPAD_UP", "DPAD_CENTER");
        Activity player = host.front();
        assertEquals(VodPlayerActivity.class, player.getClass());
        assertEquals(5006, player.getIntent().getIntExtra("stream_id", 0));
        assertEquals("Glass City", player.getIntent().getStringExtra("program_name"));
    }

    @Test
    public void seriesEpisodesDialogPlaysTheChosenEpisodeWithItsList() throws Exception {
        Host host = openSeries();

        assertTrue(host.texts().containsAll(Arrays.asList("Harbour Detectives", "Episodes")));
        // OK opens the Episodes dialog on the series' details.
        host.press("DPAD_CENTER");
        assertTrue(host.texts().containsAll(Arrays.asList("Episode 1: The Lighthouse", "Episode 4: Fog")));

        // DOWN then OK picks an episode; the player also gets the whole list of 4 episodes.
        host.press("DPAD_DOWN", "DPAD_CENTER");
        Activity player = host.front();
        assertEquals(VodPlayerActivity.class, player.getClass());
        assertEquals(5102, player.getIntent().getIntExtra("stream_id", 0));
        assertEquals(4, episodes(player).size());
    }

    @Test
    public void seriesOfSeveralPagesListsAllItsEpisodes() throws Exception {
        Host.useData(VodTest::longSeries);
        // The longer series is played from the Episodes dialog as above.
        Host host = openSeries().press("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");

        List<?> episodes = episodes(host.front());
        // All 120 episodes are handed over, so every page of the list was read.
        assertEquals(120, episodes.size());
        assertEquals(5102, host.front().getIntent().getIntExtra("stream_id", 0));
    }

    // a later page of the series that can't be fetched fails the list, which is not offered
    // with the first page counted twice
    @Test
    public void seriesWhoseSecondPageFailsOffersNoEpisodes() {
        Host.useData(VodTest::longSeries);
        // Each request body is read, and a request for page 2 fails with an IOException instead of
        // reaching the stub.
        TVApp.sHttpClient.interceptors().add(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            if (body.readUtf8().contains("\"pageNumber\":2")) {
                throw new IOException("connection dropped");
            }
            return chain.proceed(chain.request());
        });
        Host host = openSeries().press("DPAD_CENTER");

        // No episode is listed, not even page 1's, so a partial list is never offered.
        assertFalse(host.texts().contains("Episode 1: The Lighthouse"));
    }

    // a series whose episodes can't be fetched is watched as the item itself
    @Test
    public void seriesWhoseEpisodesFailIsStillWatched() {
        // Requests for the episodes are dropped, so the details have no list to show.
        Host.dropRequestsTo("GetClientRelatedOnDemandContent");
        Host host = openSeries();
        // Without episodes the details offer Watch, which plays the series item itself.
        assertTrue(host.texts().contains("Watch"));

        host.press("DPAD_CENTER");
        assertEquals(VodPlayerActivity.class, host.front().getClass());
    }

    @Test
    public void rRatedFilmOpensOnlyWithThePin() {
        Host host = openVod().press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        // Two RIGHT presses select the second cover of Films, the R-rated film.
        host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().contains("Enter the PIN"));

        // A wrong PIN shows the toast, and the film's description stays hidden.
        host.type("0000").press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("toast: Incorrect PIN"));
        assertFalse(host.texts().contains("A radio operator hears a voice that should not exist."));

        // OK asks for the PIN again; the right one opens the details with the description.
        host.press("DPAD_CENTER").type("1234").press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().contains("A radio operator hears a voice that should not exist."));
    }

    @Test
    public void emptyListsAndAGenreReadToItsLastPage() {
        // Twenty kids films with ids 6001 to 6020 in genre 3, one day apart, and an archive
        // channel with nothing recorded.
        Host.useData(d -> {
            for (int n = 1; n <= 20; n++) {
                JsonObject f = new JsonObject();
                f.addProperty("id", 6000 + n);
                f.addProperty("name", "Kids film " + n);
                f.add("genres", JsonParser.parseString("[3]"));
                f.addProperty("date", "2010-01-" + (10 + n));
                f.addProperty("length", 3600);
                f.addProperty("addedDaysAgo", 60);
                d.getAsJsonArray("films").add(f);
            }
            d.getAsJsonArray("arcChannels").add(JsonParser.parseString("{\"id\": 34, \"name\": \"Archive Empty\", \"accessNum\": 4}"));
        });
        // Last week, 4 days ago: nothing was added that day.
        Host host = openVod().press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        // Four DOWN presses reach the entry for four days ago, whose counter reads 0/0 when empty.
        host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        assertTrue(host.texts().containsAll(Arrays.asList("4 days ago", "0/0")));
        assertFalse(host.texts().contains("Glass City"));

        // Kids: 22 films, 18 a page.
        host.press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        // RIGHT enters the covers, and the counter shows the first of 22.
        host.press("DPAD_RIGHT");
        assertTrue(host.texts().contains("1/22"));
        // Three rows down and three covers right reach the last cover, past the first page of 18.
        host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertTrue(host.texts().containsAll(Arrays.asList("22/22", "Kids film 1")));
        // The grid holds all 22 covers, so its second page was loaded too.
        assertEquals(22, ((android.widget.GridView) host.front().findViewById(R.id.coversGridView)).getCount());

        // Teleteka, Channels, Archive Empty: a channel with nothing recorded.
        host.press("MUSIC").waitFor(GENRE_DELAY).press("DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        // OK opens the channel list, and three DOWN presses reach Archive Empty, which shows no
        // programs.
        host.press("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Archive Empty", "No programs")));
    }

    @Test
    public void unsubscribedUserIsSentToSubscriptionFromMoviesAndTeleteka() {
        Host.useData(d -> {
            // The first user's entries for services 8 and 9 are changed so neither screen is open
            // to them.
            JsonObject services = d.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("services");
            services.addProperty("8", 3);
            services.addProperty("9", 3);
        });
        // The subscription screen gets the class of the screen asked for under KEY_CLASS.
        Host host = Host.loggedIn().press("TV_CONTENTS_MENU");
        assertEquals(SubscriptionActivity.class, host.front().getClass());
        assertEquals(VodActivity.class.getName(), host.front().getIntent().getStringExtra(SubscriptionActivity.KEY_CLASS));

        // The MUSIC key leads to the archive screen, which is refused the same way.
        host.press("MUSIC");
        assertEquals(SubscriptionActivity.class, host.front().getClass());
        assertEquals(com.caltaren.app.activity.TtkActivity.class.getName(),
                host.front().getIntent().getStringExtra(SubscriptionActivity.KEY_CLASS));
    }


    private static Host openVod() {
        // The TV_CONTENTS_MENU key opens the movie screens from the guide directly.
        return Host.loggedIn().press("TV_CONTENTS_MENU");
    }

    /** The details of the series Harbour Detectives (Series, Crime series). */
    private static Host openSeries() {
        // Five DOWN presses reach Series; OK opens its sub-genres, then RIGHT and OK open the
        // first cover's details.
        Host host = openVod().press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN").waitFor(GENRE_DELAY);
        return host.press("DPAD_CENTER").waitFor(GENRE_DELAY).press("DPAD_RIGHT", "DPAD_CENTER");
    }

    /** The counter shows the total, and the covers are shown in this order. */
    private static void assertCovers(Host host, int total, String... names) {
        List<String> texts = host.texts();
        // Some counter must end in the total, such as 3/7 for a total of 7.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+/" + total)));
        int from = texts.indexOf(names[0]);
        // All names must lie within two texts per cover from the first: 3 names means the first
        // name and the 5 texts after it.
        assertTrue(texts.toString(), from >= 0 && texts.subList(from, from + 2 * names.length).containsAll(Arrays.asList(names)));
        for (int i = 1; i < names.length; i++) {
            // Each name must come after the one before it among the screen's texts.
            assertTrue(texts.toString(), texts.indexOf(names[i - 1]) < texts.indexOf(names[i]));
        }
    }

    /** The episode list handed to the player with its intent. */
    private static List<?> episodes(Activity player) throws Exception {
        Intent intent = player.getIntent();
        // The intent names a file in the app's private files, which holds the episodes as a JSON
        // list.
        try (InputStreamReader in = new InputStreamReader(player.openFileInput(intent.getStringExtra("episodes")))) {
            return new com.google.gson.Gson().fromJson(in, List.class);
        }
    }

    /** The series Harbour Detectives with 120 episodes, which is three pages of the series list. */
    private static void longSeries(JsonObject data) {
        // Episodes are added after the existing ones up to 120, with ids 5100 + n and 2700 s each.
        JsonArray episodes = film(data, 5100).getAsJsonArray("episodes");
        for (int n = episodes.size() + 1; n <= 120; n++) {
            JsonObject ep = new JsonObject();
            ep.addProperty("id", 5100 + n);
            ep.addProperty("name", "Episode " + n);
            ep.addProperty("length", 2700);
            episodes.add(ep);
        }
    }

    private static JsonObject film(JsonObject data, int id) {
        // Finds a film of the data by id and throws when none has it.
        for (int i = 0; i < data.getAsJsonArray("films").size(); i++) {
            JsonObject f = data.getAsJsonArray("films").get(i).getAsJsonObject();
            if (f.get("id").getAsInt() == id) {
                return f;
            }
        }
        throw new IllegalArgumentException("no film " + id);
    }

}
