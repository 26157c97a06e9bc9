/*
 * Drives the logged-in app through the Host helper with remote keys. It opens the radio screen
 * from the side menu and checks that the station names are listed, then plays a station and checks
 * which stream and index the player screen was started with.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltaren.app.activity.RadioActivity;
import com.caltaren.app.activity.player.RadioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @Test
    public void menuOpensTheStationsAndOkPlaysTheFocusedOne() {
        TVApp.getSettings().setNotNotify();
        Host host = Host.loggedIn();

        // the side menu: LEFT from the channel list, then the fifth item
        host.press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(RadioActivity.class, host.front().getClass());
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Radio Jazz", "Radio Classic", "Radio Talk")));

        // One RIGHT from the station focused on arrival reaches the one at index 1, whose stream
        // id the test expects to be 52.
        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertEquals(RadioPlayerActivity.class, host.front().getClass());
        assertEquals(52, host.front().getIntent().getIntExtra(RadioPlayerActivity.KEY_STREAM_ID, 0));
        // The default of -1 keeps a missing extra from passing as index 0.
        assertEquals(1, host.front().getIntent().getIntExtra(RadioPlayerActivity.KEY_RADIO_CHANNEL_INDEX, -1));
    }
}
