/*
 * Robolectric tests for the application and firmware updater, from the silent check on the guide
 * and the manual check in Settings through download to hand-off. Host records what leaves the app:
 * handedOff keeps the intents given to other apps, such as the package installer, and
 * recoveryCommands keeps what is written for recovery, so tests check those lists instead of an
 * install. The updater's statics are reset before each test as for a new process, and tests that
 * must not see the guide's own offer set TvGuideActivity.mIsUpdateChecked first. Data tweaks, such
 * as a firmware entry, a version or a download URL, go through Host.useData before login.
 */
package com.caltaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.caltaren.app.activity.SettingsActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.utils.updater.AppUpdater;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.iptvhub.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.zip.ZipFile;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /** The updater's process-wide state as a new process starts. */
    @Before
    public void newProcess() {
        // These statics outlast a test, so each test starts from the same values whatever an
        // earlier one left.
        TvGuideActivity.mIsUpdateChecked = false;
        TVApp.sNotifyNewVersion = true;
        AppUpdater.sIsUpdating = false;
        AppUpdater.sIsRunningNonSilent = false;
    }


    @Test
    public void settingsUpdateOffersTheNewerAppDownloadsItAndHandsItToTheInstaller() throws Exception {
        // The guide skips its own check, so the offer seen is the one Settings asks for.
        TvGuideActivity.mIsUpdateChecked = true;
        Host host = checkForUpdates(Host.loggedIn());
        assertTrue(host.texts().toString(), host.texts().contains("Application update 1.2.0 (2025-01-20)"));
        // The message lists each change on a line of its own under the question.
        assertTrue(host.texts().toString(), host.texts().contains("Install the update now?\nFaster guide loading\nNew search screen"));

        // RIGHT then OK confirms the install.
        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(progressShown("100%"));
        // The last intent handed off is the installer's, pointing at the downloaded file.
        Intent install = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file is read as a zip, and its manifest must name the offered version.
        try (ZipFile apk = new ZipFile(install.getData().getPath())) {
            String manifest = new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(manifest.contains("version 1.2.0"));
        }
        // only the app may write the file that the installer is handed
        assertFalse(Files.getPosixFilePermissions(Path.of(install.getData().getPath())).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void silentCheckOffersTheAppOnceOnTheGuideAndKeepsTheDoNotNotifyBox() {
        Host host = Host.loggedIn();
        // No key has been pressed, so the offer shown comes from the guide's silent check.
        assertTrue(host.front() instanceof TvGuideActivity);
        assertTrue(host.texts().toString(), host.texts().contains("Application update 1.2.0 (2025-01-20)"));
        assertTrue(host.texts().toString(), host.texts().contains("Do not tell me about new versions"));

        // the box has the focus: ticked, unticked, ticked again, then Cancel
        host.press("DPAD_CENTER", "DPAD_CENTER");
        // Ticked twice, the box is clear again, and new versions are still reported.
        assertTrue(TVApp.getSettings().isNotifyNewVersion());
        // Ticked a third time, then RIGHT to Cancel: cancelling still keeps the box as a setting.
        host.press("DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER");
        assertFalse(TVApp.getSettings().isNotifyNewVersion());
        assertFalse(host.texts().toString(), host.texts().contains("Application update 1.2.0 (2025-01-20)"));

        // the guide opened again from the side menu checks no more
        host.press("DPAD_LEFT", "DPAD_CENTER");
        assertFalse(host.texts().toString(), host.texts().contains("Application update 1.2.0 (2025-01-20)"));
        // Nothing was handed to the installer, since the offer was cancelled.
        assertTrue(host.handedOff.isEmpty());
    }

    @Test
    public void newerFirmwareOnTheGuideStopsTheGuideLoaderDownloadsAndGoesToRecovery() throws Exception {
        // firmwarePopup lets the firmware offer appear on the guide, not only in Settings.
        Host.useData(all -> firmware(all).add("firmwarePopup", new JsonPrimitive(true)));
        // Registered on the default bus to count stop events, and unregistered in finally so later
        // tests' events aren't counted.
        GuideStops guideStops = new GuideStops();
        EventBus.getDefault().register(guideStops);
        try {
            Host host = Host.loggedIn();
            assertTrue(host.texts().toString(), host.texts().contains("System update 2.0.0 (2025-01-10)"));
            assertTrue(host.texts().toString(), host.texts().contains("A new system version is available:\nStability fixes"));

            // Confirming the firmware stops the guide loader once before the download.
            host.press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
            assertEquals(1, guideStops.count);
            String zip = new File(host.front().getFilesDir(), "update.zip").getCanonicalPath();
            assertEquals(1, host.recoveryCommands.size());
            // The recovery command names the canonical path of update.zip in the app's files and
            // ends in a newline.
            assertTrue(host.recoveryCommands.get(0).startsWith("--update_package=" + zip + "\n"));
            PowerManager power = (PowerManager) host.front().getSystemService(Context.POWER_SERVICE);
            // The device is then rebooted into recovery for the update.
            assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE), shadowOf(power).getRebootReasons());
        } finally {
            EventBus.getDefault().unregister(guideStops);
        }
    }

    @Test
    public void noNewerAppOrFirmwareSaysSo() throws Exception {
        // The offered app version is set to one the check does not count as newer, and there is no
        // firmware entry.
        Host.useData(all -> all.getAsJsonObject("update").add("appVersion", new JsonPrimitive("1.1.2")));
        Host host = Host.loggedIn();
        assertTrue(host.front() instanceof TvGuideActivity);
        // A silent check with nothing to offer shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        checkForUpdates(host);
        assertTrue(host.front() instanceof SettingsActivity);
        assertTrue(host.texts().toString(), host.texts().contains("You have the newest version"));
    }

    @Test
    public void firmwareWithAWrongMd5IsNotInstalled() throws Exception {
        // The firmware checksum is replaced by a value the download is expected not to match.
        Host.useData(all -> firmware(all).add("firmwareMd5", new JsonPrimitive("0123456789abcdef0123456789abcdef")));
        Host host = checkForUpdates(Host.loggedIn());
        assertTrue(host.texts().toString(), host.texts().contains("System update 2.0.0 (2025-01-10)"));

        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Could not download the new version"));
        // A refused download writes no recovery command.
        assertTrue(host.recoveryCommands.isEmpty());
    }

    @Test
    public void appThatCannotBeDownloadedIsNotHandedToTheInstaller() throws Exception {
        // The app URL points to a host that can't be reached, so the download fails.
        Host.useData(all -> all.getAsJsonObject("update").add("appUrl", new JsonPrimitive("http://missing-host.example/update/app.apk")));
        TvGuideActivity.mIsUpdateChecked = true;
        Host host = checkForUpdates(Host.loggedIn());
        assertTrue(host.texts().toString(), host.texts().contains("Application update 1.2.0 (2025-01-20)"));

        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Could not download the new version"));
        assertTrue(host.handedOff.isEmpty());
        // The free-space message must not stay on screen after the failure.
        assertFalse(host.texts().toString(), host.texts().contains(host.front().getString(R.string.updater_finding_space)));
    }

    /** Opens Settings, the side menu's last item, and clicks the "Check for updates" row, found by D-pad. */
    private static Host checkForUpdates(Host host) {
        // LEFT opens the side menu, seven DOWN presses reach Settings, and OK opens it.
        host.press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        return host.pressRow(host.front().getString(R.string.settings_update));
    }

    /** Whether a download progress dialog was shown and reached the given percentage. */
    private static boolean progressShown(String percent) {
        // All shown dialogs are searched, not only the latest, because the progress dialog can be
        // closed once the download ends.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView percents = dialog.findViewById(R.id.progressPercents);
            if (percents != null && percent.contentEquals(percents.getText())) {
                return true;
            }
        }
        return false;
    }


    /** The data's update with a firmware that the service's system file lists; returns the update. */
    private static JsonObject firmware(JsonObject all) {
        // Version, date and change list are added to the update entry, which is returned so
        // callers can add more.
        JsonObject update = all.getAsJsonObject("update");
        update.add("firmwareVersion", new JsonPrimitive("2.0.0"));
        update.add("firmwareDate", new JsonPrimitive("2025-01-10"));
        update.add("firmwareChanges", JsonParser.parseString("[\"Stability fixes\"]"));
        return update;
    }

    /** Counts the guide loader stops the updater posts. */
    public static class GuideStops {
        /**
         * Incremented on each stop event the bus delivers.
         */
        int count;

        /**
         * The bus calls a public onEvent method whose parameter type matches the event posted.
         */
        public void onEvent(TvGuideActivity.EBStopGuideLoader event) {
            count++;
        }
    }
}
