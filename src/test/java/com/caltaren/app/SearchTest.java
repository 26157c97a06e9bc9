package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.caltaren.app.activity.SearchActivity;
import com.caltaren.app.activity.player.TvPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The search screen by its key, with the search field focused. */
    private static Host searchScreen() {
        TVApp.getSettings().setNotNotify();
        Host host = Host.loggedIn().press("SEARCH");
        assertEquals(SearchActivity.class, host.front().getClass());
        // from the recent-searches button past the scope spinner
        return host.press("DPAD_RIGHT", "DPAD_RIGHT");
    }

    /** Types the text and lets the pause before the search pass. */
    private static Host typeAndPause(Host host, String text) {
        return host.type(text).waitFor(Duration.ofSeconds(3));
    }

    /** LEFT from the search field until the scope spinner has the focus: the cursor walks back first. */
    private static void toScopeSpinner(Host host) {
        for (int i = 0; i < 20 && host.front().getWindow().getDecorView().findFocus().getId() != com.iptvhub.app.R.id.spinner; i++) {
            host.press("DPAD_LEFT");
        }
    }

    /** The total of the result counter "n/total" on screen, or -1. */
    private static int total(Host host) {
        return host.texts().stream().filter(t -> t.matches("\\d+/\\d+")).map(t -> Integer.parseInt(t.substring(t.indexOf('/') + 1))).findFirst().orElse(-1);
    }

    /**
     * Opens the focused scope spinner and picks the entry at that position. On this host the
     * first drop-down shown closes itself on the next layout (the activity window reports itself
     * gone), so OK is pressed again when the entries are not on screen.
     */
    private static void pickScope(Host host, int position) {
        host.press("DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_UP");
        for (int i = 0; i < position; i++) {
            host.press("DPAD_DOWN");
        }
        host.press("DPAD_CENTER");
    }

    @Test
    public void wordFindsLiveProgramsWhoseDetailsPlay() {
        Host host = searchScreen();

        typeAndPause(host, "news");
        assertTrue(host.texts().toString(), host.texts().contains("1/" + total(host)) && total(host) > 0);
        assertTrue(host.texts().toString(), host.texts().contains("Evening News"));

        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Watch"));
        host.press("DPAD_CENTER");
        assertEquals(TvPlayerActivity.class, host.front().getClass());
    }

    @Test
    public void oneLetterGivesTheHintNothingFoundAndRecentSearches() {
        Host host = searchScreen();

        // one letter: the pause starts nothing, the Search button gives the hint
        typeAndPause(host, "n");
        assertFalse(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("\\d+/\\d+")));
        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("toast: " + host.front().getString(com.iptvhub.app.R.string.enter_two_or_more)));

        host.press("DPAD_LEFT");
        typeAndPause(host, "qx");
        assertTrue(host.texts().toString(), host.texts().contains(host.front().getString(com.iptvhub.app.R.string.search_nothing_found)));

        // the recent-searches button, left of the scope spinner, offers the query again
        toScopeSpinner(host);
        host.press("DPAD_LEFT", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("nqx"));
    }

    @Test
    public void secondPageOfResultsLoadsAtTheEnd() {
        Host host = searchScreen();

        // more than the 20 results of a page
        typeAndPause(host, "on");
        int total = total(host);
        assertTrue(host.texts().toString(), total > 20 && host.texts().contains("1/" + total));
        for (int i = 0; i < total; i++) {
            host.press("DPAD_DOWN");
        }
        assertTrue(host.texts().toString(), host.texts().contains(total + "/" + total));
    }

    @Test
    public void scopeSpinnerSearchesFilmsAndApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.harbourmap";
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Harbour Map";
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = info.packageName;
        launcher.activityInfo.name = info.packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
        TVApp.getSettings().setNotNotify();
        // the apps screen fills the local apps table that the search reads
        Host host = Host.loggedIn().press("ALL_APPS", "SEARCH", "DPAD_RIGHT");

        pickScope(host, 2);
        assertTrue(host.texts().toString(), host.texts().contains("Movies"));
        host.press("DPAD_RIGHT");
        typeAndPause(host, "harbour");
        assertTrue(host.texts().toString(), host.texts().contains("The Quiet Harbour"));
        assertTrue(host.texts().toString(), host.texts().contains("Harbour Detectives"));

        toScopeSpinner(host);
        pickScope(host, 3);
        assertTrue(host.texts().toString(), host.texts().contains("Harbour Map"));
        host.press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("org.example.harbourmap", host.handedOff.get(host.handedOff.size() - 1).getPackage());
    }
}
