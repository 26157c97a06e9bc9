/*
 * Drives the whole app on Robolectric through the Host helper, pressing remote keys and reading
 * the texts, activities and handed-off intents that result. The tests cover the first-start
 * wizard, login (with retry, errors and auto-login), the side menu and hot keys, the subscription
 * screen, the settings rows, screen position and bookmark sync. Process-wide statics survive from
 * test to test, so the update-check flag, the default locale and the bookmark sync time are reset
 * here. Host.useData edits the JSON data the service answers from before a login, so the same flow
 * can meet a changed end point or a changed user.
 */
package com.caltaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.caltaren.app.activity.AppsActivity;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.LoginActivity;
import com.caltaren.app.activity.RadioActivity;
import com.caltaren.app.activity.SearchActivity;
import com.caltaren.app.activity.SettingsActivity;
import com.caltaren.app.activity.SubscriptionActivity;
import com.caltaren.app.activity.TtkActivity;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.activity.configurator.ScreenSettingsActivity;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.utils.BookmarkUtils;
import com.iptvhub.app.R;
import com.settings.ScreenPositionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The Robolectric application of the running test, used for resources, the package manager and
     * system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @Before
    public void updateCheckDone() {
        // The once-per-process silent update check (the updater's own job) has run.
        TvGuideActivity.mIsUpdateChecked = true;
    }

    /**
     * One test switches the default locale to Russian, and later tests in the same process would
     * otherwise resolve their strings in it.
     */
    @After
    public void plainLanguage() {
        Locale.setDefault(locale);
    }

    /**
     * Resolves through the application's resources, so the text follows the current locale as the
     * app's own screens do.
     */
    private String str(int id) {
        return app.getString(id);
    }

    /**
     * The most recent element; an empty list makes get(-1) throw, failing the test.
     */
    private static Intent last(List<Intent> intents) {
        return intents.get(intents.size() - 1);
    }

    /**
     * Marks the app as configured so the launch skips the wizard and opens login, then types the
     * user name, DOWN to the password, types it, and two more DOWNs reach the control that OK
     * submits.
     */
    private static Host loginTyping(String login, String password) {
        TVApp.getSettings().saveBoolean(Settings.KEY_APP_CONFIGURATED, true);
        return Host.launch().type(login).press("DPAD_DOWN").type(password).press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    }

    @Test
    public void firstStartRunsTheWizardToLoginAndLaterStartsOpenLogin() {
        // With no stored settings, the first launch opens the wizard, which reports that the
        // service was reached.
        Host host = Host.launch();
        assertEquals(ConfiguratorActivity.class, host.front().getClass());
        assertTrue(host.texts().contains(str(R.string.connection_ok)));

        // LEFT then OK on the wizard's first step hands the box's own settings screen to the
        // system instead of opening a screen of the app.
        host.press("DPAD_LEFT", "DPAD_CENTER");
        assertEquals(android.provider.Settings.ACTION_SETTINGS, last(host.handedOff).getAction());

        host.press("DPAD_RIGHT", "DPAD_CENTER");
        assertEquals(ConfiguratorActivity.class, host.front().getClass());
        assertEquals(Arrays.asList(str(R.string.setup_back), str(R.string.setup_next)), host.texts());

        // OK on the last step ends the wizard at login, and the fresh launch after it opens login
        // too, so finishing the wizard is stored.
        host.press("DPAD_CENTER");
        assertEquals(LoginActivity.class, host.front().getClass());

        assertEquals(LoginActivity.class, Host.launch().front().getClass());
    }

    @Test
    public void loginKeepsTheSessionAndOpensTheGuideAndLaterStartsLogInByThemselves() {
        // A known ANDROID_ID, so the check on TVApp.deviceId below can see that the app takes it
        // from the system.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Host host = Host.loggedIn();
        assertEquals(TvGuideActivity.class, host.front().getClass());
        Settings settings = TVApp.getSettings();
        // After login the session data is stored: the credentials, six client services, the image
        // URL template and two media zones.
        assertEquals("demo", settings.getClientAppSettings().clientCredentials.UserLogin);
        assertEquals(6, settings.getClientSettings().clientServices.length);
        assertTrue(settings.getImageTemplate().startsWith("http://service-host.example/image?"));
        assertEquals(2, settings.getMediaZoneInfo().length);
        assertEquals("0123456789abcdef", TVApp.deviceId);

        // The box is switched off and on again past the auto-login interval (the app measures it on
        // the wall clock, which the host does not move).
        host.front().finish();
        // Lets the finish and its callbacks run before the next launch.
        host.settle();
        // Zeroing the stored login attempt makes the interval since it count as elapsed, so the
        // launch below logs in by itself and opens the guide.
        TVApp.getSettings().saveLong(Settings.KEY_ATTEMPT_LOGIN, 0);
        Host later = Host.launch();
        assertEquals(TvGuideActivity.class, later.front().getClass());
    }

    // a request whose answer times out is sent once more, as one that fails otherwise
    @Test
    public void aLoginThatTimesOutOnceIsSentAgainAndOpensTheGuide() {
        // A one-element array, because a lambda can only change captured state through an
        // effectively final reference.
        int[] logins = {0};
        TVApp.sHttpClient.interceptors().add(chain -> {
            // The post-increment makes only the first /Login call see 0 and time out; from then on
            // the count is at least 1 and the request goes through.
            if (chain.request().urlString().endsWith("/Login") && logins[0]++ == 0) {
                throw new SocketTimeoutException("Read timed out");
            }
            return chain.proceed(chain.request());
        });

        assertEquals(TvGuideActivity.class, Host.loggedIn().front().getClass());
        // Exactly two logins: the one that timed out and the single resend.
        assertEquals(2, logins[0]);
    }

    @Test
    public void aWrongPasswordOrAnUnreachableServiceKeepsTheLoginScreenWithAnError() throws IOException {
        // A wrong password leaves the login screen up with the failure text.
        Host host = loginTyping("demo", "wrong");
        assertEquals(LoginActivity.class, host.front().getClass());
        assertTrue(host.texts().contains(str(R.string.login_failed)));

        // The service's end point is a host that no name table knows.
        Host.useData(data -> data.addProperty("endPoint", "http://gone-host.example"));
        host = loginTyping("demo", "demo");
        assertEquals(LoginActivity.class, host.front().getClass());
        assertTrue(host.texts().contains(str(R.string.connection_problems)));
    }

    @Test
    public void theSideMenuOpensOnFocusClosesAndReachesEveryScreen() {
        // The menu view is looked up once and then checked by its state and by its width in pixels
        // from the opened and closed dimensions.
        Host host = Host.loggedIn();
        MenuContainer menu = host.front().findViewById(R.id.menu);
        host.press("DPAD_LEFT");
        assertTrue(menu.isMenuOpened());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.menu_opened_width), menu.getWidth());
        host.press("DPAD_RIGHT");
        assertFalse(menu.isMenuOpened());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.menu_closed_width), menu.getWidth());

        // Ordered as the menu items, so index i of this array is the screen menuItem(i) must open.
        Class<?>[] screens = {TvGuideActivity.class, TtkActivity.class, VodActivity.class, FavActivity.class,
                RadioActivity.class, AppsActivity.class, SearchActivity.class, SettingsActivity.class};
        // Walks from the last item back to the first, and GUIDE after each returns to the guide so
        // the next menuItem starts from the same screen.
        for (int item = screens.length - 1; item >= 0; item--) {
            host.menuItem(item);
            assertEquals(screens[item], host.front().getClass());
            host.press("GUIDE");
        }
    }

    @Test
    public void remoteHotKeysSwitchScreensInTheKeyLayoutPickedInSettings() {
        Host host = Host.loggedIn();
        // Parallel arrays: keys[i] must bring screens[i] to the front, and the key name is the
        // assertion message, which names the key that failed.
        String[] keys = {"ALL_APPS", "SEARCH", "BOOKMARK", "MUSIC", "TV_CONTENTS_MENU", "GUIDE"};
        Class<?>[] screens = {AppsActivity.class, SearchActivity.class, FavActivity.class, TtkActivity.class,
                VodActivity.class, TvGuideActivity.class};
        for (int i = 0; i < keys.length; i++) {
            host.press(keys[i]);
            assertEquals(keys[i], screens[i], host.front().getClass());
        }
        // SETTINGS hands the system settings to the host rather than opening the app's own
        // settings screen.
        host.press("SETTINGS");
        assertEquals(android.provider.Settings.ACTION_SETTINGS, last(host.handedOff).getAction());

        // Settings, first row: the key layout picker; the colour keys layout is the first.
        host.menuItem(MenuContainer.MENU_ITEM_ID_SETTINGS).pressRow(str(R.string.settings_key_layout)).press("DPAD_UP", "DPAD_CENTER");
        // With the colour layout picked, green opens films and red the guide.
        host.press("PROG_GREEN");
        assertEquals(VodActivity.class, host.front().getClass());
        host.press("PROG_RED");
        assertEquals(TvGuideActivity.class, host.front().getClass());
    }

    @Test
    public void anUnsubscribedServiceOpensTheSubscriptionScreenWithItsMenuItem() throws IOException {
        // Changes the first user's service entry "9" in the service data, after which the VOD item
        // is expected to open the subscription screen.
        Host.useData(data -> data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("services")
                .addProperty("9", 3));
        Host host = Host.loggedIn().menuItem(MenuContainer.MENU_ITEM_ID_VOD);
        assertEquals(SubscriptionActivity.class, host.front().getClass());
        assertTrue(host.texts().contains(str(R.string.subscription_needed)));
        // LEFT leaves the subscription screen for the menu, and focus lands on the VOD item, whose
        // tag is its label.
        host.press("DPAD_LEFT");
        assertEquals(str(R.string.menu_vod), host.focused().getTag());
    }

    @Test
    public void settingsRowsSwitchAndHandOver() {
        // Another home app is the default, so the row that makes this app the home one shows.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "org.example.launcher";
        home.activityInfo.name = "org.example.launcher.Home";
        // Registers another app as the resolver of the home intent, the condition for the
        // make-home row to show.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        Host host = Host.loggedIn().menuItem(MenuContainer.MENU_ITEM_ID_SETTINGS);
        assertEquals(SettingsActivity.class, host.front().getClass());
        // The login and version rows are formatted with the user name and the version string.
        assertTrue(host.texts().containsAll(Arrays.asList(app.getString(R.string.login, "demo"), app.getString(R.string.version, "1.1.2"))));

        // Each row is pressed by its label: some switch a stored setting, checked right after, and
        // others hand an intent to the host, checked through last(handedOff).
        host.pressRow(str(R.string.play_external));
        assertTrue(TVApp.getSettings().isExternalPlayer());
        host.pressRow(str(R.string.live_timezone));
        assertEquals(str(R.string.timezone_live), TVApp.getSettings().getShiftTimeZoneName());
        host.pressRow(str(R.string.settings_lang));
        assertEquals(android.provider.Settings.ACTION_LOCALE_SETTINGS, last(host.handedOff).getAction());
        host.pressRow(str(R.string.settings_make_home));
        assertTrue(last(host.handedOff).hasCategory(Intent.CATEGORY_HOME));
        // After the make-home row, the app's home component must be in its default enabled state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, "app.FakeHomeActivity")));
        host.pressRow(str(R.string.settings_system));
        assertEquals(android.provider.Settings.ACTION_SETTINGS, last(host.handedOff).getAction());
        host.pressRow(str(R.string.settings_reboot));
        assertEquals(Arrays.asList("by user"), shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());

        // The system's language changes: the server's follows.
        Locale.setDefault(new Locale("ru"));
        // A copy of the current configuration with only the locale changed, given straight to the
        // application's callback.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale("ru"));
        ((TVApp) app).onConfigurationChanged(config);
        host.settle();
        // Asks the service itself for the session's settings, to see that the app sent it the new
        // language.
        ClientService.GetSettings server = ClientService.GetSettings.create(TVApp.getSettings().getSsid());
        assertTrue(server.sendRequest());
        assertEquals(str(R.string.locale_server_rus), server.response.language);
    }

    @Test
    public void settingsRowsRunTheWizardTheUpdaterAndLogOut() {
        Host host = Host.loggedIn().menuItem(MenuContainer.MENU_ITEM_ID_SETTINGS);
        // The session id is kept so the request after logout can show the service no longer
        // accepts it.
        String session = TVApp.getSettings().getSsid();
        host.pressRow(str(R.string.settings_quick_setup));
        assertEquals(ConfiguratorActivity.class, host.front().getClass());
        host.press("BACK");
        assertEquals(SettingsActivity.class, host.front().getClass());
        host.pressRow(str(R.string.settings_update));
        assertTrue(host.texts().contains(app.getString(R.string.updater_app_update_title, "1.2.0", "2025-01-20")));
        host.press("BACK");
        host.pressRow(str(R.string.settings_logout));
        assertEquals(LoginActivity.class, host.front().getClass());
        ClientService.GetSettings ended = ClientService.GetSettings.create(session);
        ended.sendRequest();
        // The ended session is refused with 401.
        assertEquals(401, ended.responseCode);
        // Logging out keeps the app configured, so the next launch opens login rather than the
        // wizard, and the last login is cleared to an empty string.
        assertTrue(TVApp.getSettings().isConfigurated());
        assertEquals("", TVApp.getSettings().getString(Settings.KEY_LAST_LOGIN));
    }

    @Test
    public void screenPositionMovesThePictureEdgesWithTheDpad() {
        // A box with 720p output; the screen as the wizard's screen step (ScreenSetupFragment) starts it.
        ShadowSystemProperties.override("ubootenv.var.outputmode", "720p");
        Activity screen = Robolectric.buildActivity(ScreenSettingsActivity.class).setup().get();
        // 90 % of 1280x720, centred.
        assertArrayEquals(new int[] {64, 36, 1215, 683, 0}, ScreenPositionManager.output);
        // UP and LEFT each move the top-left corner by 2 pixels, from 64,36 to 66,38.
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        key(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertArrayEquals(new int[] {66, 38, 1215, 683, 0}, ScreenPositionManager.output);
        // OK switches to the bottom-right corner, which DOWN and RIGHT then move by 2 pixels, to
        // 1217,685.
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertArrayEquals(new int[] {66, 38, 1217, 685, 0}, ScreenPositionManager.output);
        // MENU resets to the full 1280x720 frame, 0,0 to 1279,719.
        key(screen, KeyEvent.KEYCODE_MENU);
        assertArrayEquals(new int[] {0, 0, 1279, 719, 0}, ScreenPositionManager.output);
        key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
    }

    /**
     * Sends a down and an up event, as a real key press does, through the decor view so the
     * activity's key handling gets both.
     */
    private static void key(Activity activity, int code) {
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void storedWatchedPositionsAreSentToTheBackend() throws ReflectiveOperationException {
        // A new process: no sync has run yet (the app's clock starts anew in each test, its statics don't).
        java.lang.reflect.Field lastSync = BookmarkUtils.class.getDeclaredField("lastSyncTime");
        lastSync.setAccessible(true);
        lastSync.setLong(null, 0);
        TVApp.getSettings().saveBoolean(Settings.KEY_APP_CONFIGURATED, true);
        Host host = Host.launch();
        // A watched position for content 5001 at 600 is stored locally before login, so it waits
        // unsent until the login's sync.
        BookmarkItem position = new BookmarkItem();
        position.protoId = 5001;
        position.protoType = 9;
        position.time = 600;
        DatabaseHelper.getInstance().bookmarkAdd(position);
        // The same typing as loginTyping, done by hand because the bookmark must be stored after
        // the launch and before the login.
        host.type("demo").press("DPAD_DOWN").type("demo").press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(TvGuideActivity.class, host.front().getClass());
        // The sync has sent every stored position, so none is left unsynced.
        assertTrue(DatabaseHelper.getInstance().bookmarkGetUnsync().isEmpty());
        ContentService.GetClientOnDemandContent films = ContentService.GetClientOnDemandContent.create(TVApp.getSettings().getSsid(), 101, null, 50, 1, 0);
        assertTrue(films.sendRequest());
        // -1 makes the test fail if film 5001 is not in the returned page.
        int offset = -1;
        for (ContentService.OnDemandItem film : films.response.items) {
            if (film.id == 5001) {
                offset = film.startOffset;
            }
        }
        // The service reports the film's start offset as the 600 that was stored locally.
        assertEquals(600, offset);
    }
}
