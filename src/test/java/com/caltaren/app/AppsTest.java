/*
 * Installs packages with launcher entries on the host, logs in, opens the apps screen with
 * ALL_APPS and checks the launch intents the app hands to the host and what the screen then lists.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltaren.app.activity.AppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    /**
     * Package of the last intent handed off, or null when none was; Host.start hands off any
     * intent resolving outside the app.
     */
    private static String launched(Host host) {
        return host.handedOff.isEmpty() ? null : host.handedOff.get(host.handedOff.size() - 1).getPackage();
    }

    @Test
    public void okLaunchesTheFirstAppAndItJoinsTheRecentColumn() {
        Host.install("org.example.alpha", "Alpha");
        Host.install("org.example.beta", "Beta");
        TVApp.getSettings().setNotNotify();
        Host host = Host.loggedIn();

        host.press("ALL_APPS");
        assertEquals(AppsActivity.class, host.front().getClass());
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Alpha", "Beta")));

        host.press("DPAD_CENTER");
        // On failure the message shows the screen's texts and the focused view.
        assertEquals(host.texts() + " " + host.front().getWindow().getDecorView().findFocus(), "org.example.alpha", launched(host));

        // back on the screen, the launched app heads the recent-apps column
        host.press("ALL_APPS");
        // Alpha counts twice, in the full list and the recent column; Beta, never launched, counts
        // once.
        assertEquals(2, Collections.frequency(host.texts(), "Alpha"));
        assertEquals(1, Collections.frequency(host.texts(), "Beta"));
    }

    @Test
    public void appOnTheSecondPageLaunchesItself() {
        for (int i = 0; i < 36; i++) {
            Host.install(String.format("org.example.app%02d", i), String.format("App %02d", i));
        }
        TVApp.getSettings().setNotNotify();
        Host host = Host.loggedIn();

        host.press("ALL_APPS");
        // down from the fifth row turns to the second page, which holds the 36th app
        host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertTrue(host.texts().contains("App 35"));

        host.press("DPAD_CENTER");
        // OK must launch the entry focused on the second page.
        assertEquals("org.example.app35", launched(host));
    }
}
