/*
 * Checks that a launch with no stored settings opens the setup wizard and that the wizard shows
 * the connection-ok text, meaning it reached the service.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.iptvhub.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensTheWizardThatFindsTheService() {
        Host host = Host.launch();

        assertEquals(ConfiguratorActivity.class, host.front().getClass());
        assertTrue(host.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.connection_ok)));
    }
}
