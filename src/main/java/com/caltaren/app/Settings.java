/*
 * Keeps the app's user settings in one private SharedPreferences file through typed getters, each
 * with its own default for a missing key, and setters that mostly write with apply(). Several
 * parsed JSON values (client settings, app settings, media zones, image template, VOD genres) are
 * held in fields, loaded on the first get and replaced on each save, so callers see saved values
 * without a reread. VOD genres live in a second preferences file handled by an inner helper.
 * TVApp.onCreate builds the single instance, and callers reach it through TVApp.getSettings().
 */
package com.caltaren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonApiObject;
import com.caltaren.app.api.json.MediaService;
import com.google.gson.Gson;
import com.iptvhub.app.R;

import java.io.File;
import java.util.Date;

public class Settings {

    public static final String KEY_LAST_CHANNEL_NUMBER = "last_channel_number";
    public static final String KEY_LAST_LOCALE = "last_locale";
    public static final String KEY_LAST_TV_GENRES_CACHE = "last_tv_genres_cache";
    public static final String KEY_LAST_TV_CHANNELS_CACHE = "last_tv_channels_cache";
    public static final String KEY_LAST_TTK_CHANNELS_CACHE = "last_ttk_channels_cache";
    public static final String KEY_LAST_RADIO_CHANNELS_CACHE = "last_radio_channels_cache";
    public static final String KEY_LAST_SORT_INDEX = "last_sort_index";
    public static final String KEY_LAST_ASPECT_INDEX = "last_aspect_index";
    public static final String KEY_TV_GENRE_FILTER_ID = "tv_genre_filter_id";
    public static final String KEY_STREAM_QUALITY = "stream_quality";
    public static final String KEY_APP_CONFIGURATED = "app_configurated";
    public static final String KEY_TIME_ZONE_NAME = "time_zone_name";
    public static final String KEY_LAST_WHATS_NEW_VERSION = "LAST_WHATS_NEW_VERSION";
    public static final String KEY_WAKEUP_TIME = "wakeup_time";


    public static final String KEY_SHIFT_TIMEZONE_NAME = "shift_time_zone_name";
    public static final String KEY_MAX_RECORDING_COUNT = "max_recording_count";
    public static final String KEY_GUIDE_UPDATE_DIFF = "GUIDE_UPDATE_DIFF";
    public static final String KEY_NEED_REMEMBER = "remember";
    public static final String KEY_ATTEMPT_LOGIN = "attempt_login";
    public static final String KEY_LAST_LOGIN = "last_login";
    public static final String KEY_LAST_GUIDE_DATA_CLEAR = "last_guide_data_clear";
    /**
     * All apps
     */
    public static final int SHOW_APPS_ALL = 0;
    public static final int SHOW_APPS_KEYBOARD = 1;
    /**
     * Favourite apps
     */
    public static final int SHOW_APPS_FAV = 2;
    /**
     * Only installed apps
     */
    public static final int SHOW_APPS_INSTALLED = 3;
    /**
     * Returned by getInt when the key has never been stored, so callers can tell an absent value
     * from a stored zero.
     */
    public static final int INVALID_NUMBER = -1;
    /**
     * Name of a file in the app's files directory, which setNotify deletes.
     */
    protected static final String NOTIFY_NEW_VERSION = "NOTIFY_NEW_VERSION.fl";
    /**
     * Backing store for every key in this class except VOD genres, which VodGenresStorage keeps in
     * a separate file.
     */
    private final SharedPreferences pref;
    private Context context;
    private String imageTemplate;
    private ClientService.ClientSettings clientSettings;
    private ClientService.ClientAppSettings clientAppSettings;
    private MediaService.MediaTimeZone[] mediaZones;
    private MediaService.MediaTimeZone watchZone = null;
    private ContentService.ContentGenres vodGenres;

    /**
     * Package-private; TVApp.onCreate calls it once and keeps the result in a static field.
     */
    Settings(Context context) {
        this.context = context;
        // Keys are read only from this file name, so renaming it starts every setting from its
        // default.
        pref = this.context.getSharedPreferences("user_info_v12", Context.MODE_PRIVATE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mgr = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        display.getMetrics(metrics);
        int dpi = metrics.densityDpi;
    }

    /**
     * Removes every key from the main file and drops the two client caches, so the next get
     * rereads a missing value and returns null. The image template, media zones, watch zone and
     * VOD genres fields are not touched here.
     */
    public void clearSharedPreferences() {
        pref.edit().clear().apply();
        clientAppSettings = null;
        clientSettings = null;
    }

    /**
     * True until setLaunched stores false under the same key.
     */
    public boolean firstLaunch() {
        return pref.getBoolean("first_launch1", true);
    }

    /**
     * A missing key reads as true, unlike isConfigurated and isExternalPlayer, which default to
     * false.
     */
    public boolean getBoolean(String key) {
        return pref.getBoolean(key, true);
    }

    public ClientService.ClientAppSettings getClientAppSettings() {
        // The contains check skips parsing when nothing is stored; the parsed object is then
        // cached until the next save or clear.
        if (this.clientAppSettings == null && pref.contains("app_settings")) {
            this.clientAppSettings = new Gson().fromJson(pref.getString("app_settings", null), ClientService.ClientAppSettings.class);
        }
        return clientAppSettings;
    }

    public ClientService.ClientSettings getClientSettings() {
        // With no stored string Gson gets null and returns null, so the field stays null and this
        // read repeats on every call until something is saved.
        if (this.clientSettings == null) {
            this.clientSettings = new Gson().fromJson(pref.getString("client_settings", null),
                    ClientService.ClientSettings.class);
        }
        return clientSettings;
    }

    public int getGenreFilterId() {
        return pref.getInt(KEY_TV_GENRE_FILTER_ID, 0);
    }

    public long getGuideUpdateDiffTime() {
        // Defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        return pref.getLong(KEY_GUIDE_UPDATE_DIFF, 1000 * 60 * 60 * 24L);
    }

    public String getImageTemplate() {
        // A missing template leaves the field null, so the preference is read again on each call
        // until saveImageTemplate runs.
        if (imageTemplate == null) {
            imageTemplate = pref.getString("image_template", null);
        }
        return imageTemplate;
    }

    public long getInactivityDelay() {
        // Defaults to 4 hours, 14,400,000 ms; setInactivityDelay never stores less than 2 minutes.
        return pref.getLong("inactivity_delay", DateUtils.HOUR_IN_MILLIS * 4);
    }

    public int getInt(String key) {
        return pref.getInt(key, INVALID_NUMBER);
    }

    @Nullable
    public String getKeyLayoutName() {
        return pref.getString("key layout", null);
    }

    public int getLastAspectIndex() {
        return pref.getInt(KEY_LAST_ASPECT_INDEX, 0);
    }

    public int getLastAspectRatio(boolean vod) {
        // Live and VOD playback keep separate aspect values under separate keys.
        final String key = vod ? "ASPECT3VOD" : "ASPECT3";
        return pref.getInt(key, 0);
    }

    public String getLastPassword() {
        return pref.getString("last_password", null);
    }

    public int getLastSortIndex() {
        return pref.getInt(KEY_LAST_SORT_INDEX, 0);
    }

    public String getLocale() {
        // Falls back to a locale string from the app resources when none is stored; TVApp compares
        // this value with the system language.
        return pref.getString(KEY_LAST_LOCALE, context.getString(R.string.locale_app_en));
    }

    public long getLong(String key) {
        return pref.getLong(key, 0);
    }

    public MediaService.MediaTimeZone[] getMediaZoneInfo() {
        // Same lazy pattern as getClientSettings: a missing value leaves the cache null and
        // getWatchZone gets null.
        if (mediaZones == null) {
            mediaZones = new Gson().fromJson(pref.getString("media_zones", null), MediaService.MediaTimeZone[].class);
        }
        return this.mediaZones;
    }

    public long getMessagesUpdatePeriod() {
        // Defaults to one hour; setMessagesUpdatePeriod never stores less than one minute.
        return pref.getLong("message_update_period", DateUtils.HOUR_IN_MILLIS);
    }

    public int getPopupColor() {
        // Default is black with alpha 0xb2 (178 of 255), the same value setPopupOpacity(178) would
        // store.
        return pref.getInt("popup_color", 0xb2000000);
    }

    public String getShiftTimeZoneName() {
        return pref.getString(KEY_SHIFT_TIMEZONE_NAME, context.getString(R.string.timezone_user));
    }

    public String getSsid() {
        // Loads the cached app settings first; returns null when none are stored, otherwise the
        // session id from their client credentials.
        if (this.clientAppSettings == null) {
            getClientAppSettings();
        }
        return this.clientAppSettings == null ? null : this.clientAppSettings.clientCredentials.sessionID;
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public ContentService.ContentGenres getVodGenres() {
        if (vodGenres == null) {
            // Loaded from the separate genres file on first use, then served from the field.
            vodGenres = new VodGenresStorage().load();
        }
        return vodGenres;
    }

    public int getWakeupTime() {
        return pref.getInt(KEY_WAKEUP_TIME, 15);
    }

    public String getWatchZone() {
        // Date.getTimezoneOffset gives minutes with west of UTC as positive, so negating it gives
        // minutes east; at UTC+3 it returns -180 and offset becomes 180, which must match the
        // zone's utcOffset.
        int offset = -new Date().getTimezoneOffset();
        // Reads the cached zone once into a local, then reuses it while the device offset still
        // matches it.
        final MediaService.MediaTimeZone zone = watchZone;
        if (zone != null && zone.utcOffset == offset) {
            return watchZone.id;
        }
        final MediaService.MediaTimeZone[] infoes = getMediaZoneInfo();
        if (infoes != null) {
            // The first zone with the same offset wins and is cached; with no zones stored or no
            // match the result is null.
            for (MediaService.MediaTimeZone info : infoes) {
                if (info.utcOffset == offset) {
                    watchZone = info;
                    return info.id;
                }
            }
        }
        return null;
    }

    public boolean isConfigurated() {
        return pref.getBoolean(KEY_APP_CONFIGURATED, false);
    }

    public boolean isExternalPlayer() {
        return pref.getBoolean("is_external_player", false);
    }

    public boolean isNeedShowTour() {
        return pref.getBoolean("tour", true);
    }

    public boolean isNotifyNewVersion() {
        // Not persisted: the flag lives in TVApp and starts as true in every new process.
        return TVApp.sNotifyNewVersion;
    }

    public boolean needRemember() {
        return pref.getBoolean(KEY_NEED_REMEMBER, true);
    }

    public void saveBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public void saveClientAppSettings(ClientService.ClientAppSettings clientSettings) {
        this.clientAppSettings = clientSettings;
        // Stores the object's toString() text, which getClientAppSettings later parses with Gson,
        // so that text must be JSON for the class.
        pref.edit().putString("app_settings", clientSettings.toString()).apply();
    }

    public void saveClientSettings(ClientService.ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
        pref.edit().putString("client_settings", clientSettings.toString()).apply();
    }

    public void saveImageTemplate(String imageTemplate) {
        this.imageTemplate = imageTemplate;
        pref.edit().putString("image_template", imageTemplate).apply();
    }

    public void saveInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public void saveLong(String key, long value) {
        pref.edit().putLong(key, value).apply();
    }

    public void saveMediaZoneInfo(MediaService.MediaTimeZone[] zones) {
        this.mediaZones = zones;
        // Serialized with the shared Gson from JsonApiObject, and the new array replaces the
        // cached one at once.
        pref.edit().putString("media_zones", JsonApiObject.getGson().toJson(zones)).apply();
    }

    public void saveString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public void saveVodGenres(ContentService.ContentGenres genres) {
        this.vodGenres = genres;
        new VodGenresStorage().save(genres);
    }

    public void setExternalPlayer(boolean value) {
        // Uses commit(), so the write finishes before this returns, unlike the apply() setters.
        pref.edit().putBoolean("is_external_player", value).commit();
    }

    /**
     * @param inactivityDelay Inactivity delay
     *                        Minimum 2 minutes
     */
    public void setInactivityDelay(long inactivityDelay) {
        final long min = DateUtils.MINUTE_IN_MILLIS * 2;
        // Clamps short values: 30,000 ms is stored as 120,000 ms.
        if (inactivityDelay < min) {
            inactivityDelay = min;
        }
        pref.edit().putLong("inactivity_delay", inactivityDelay).apply();
    }

    public void setKeyLayoutName(String keyLayoutName) {
        pref.edit().putString("key layout", keyLayoutName).apply();
    }

    public void setLastAspectRatio(int aspect, boolean vod) {
        // -1 is stored as 0, the same value getLastAspectRatio returns when nothing is stored.
        if (aspect == -1) {
            aspect = 0;
        }
        final String key = vod ? "ASPECT3VOD" : "ASPECT3";
        pref.edit().putInt(key, aspect).apply();
    }

    public void setLaunched() {
        pref.edit().putBoolean("first_launch1", false).apply();
    }

    /**
     * @param messagesUpdatePeriod
     * Period for message update
     * Minimum period 1 minute
     */
    public void setMessagesUpdatePeriod(long messagesUpdatePeriod) {
        // Clamps to 60,000 ms, so 10,000 ms is stored as one minute.
        if (messagesUpdatePeriod < DateUtils.MINUTE_IN_MILLIS) {
            messagesUpdatePeriod = DateUtils.MINUTE_IN_MILLIS;
        }
        pref.edit().putLong("message_update_period", messagesUpdatePeriod).apply();
    }

    public void setNeedShowTour(boolean value) {
        pref.edit().putBoolean("tour", value).apply();
    }

    public void setNotNotify() {
        // Changes only the in-memory flag, which resets to true on the next process start.
        TVApp.sNotifyNewVersion = false;

    }

    public void setNotify() {
        TVApp.sNotifyNewVersion = true;
        // Also removes the marker file; the result of delete() is ignored, so a missing file is
        // fine.
        new File(context.getFilesDir(), NOTIFY_NEW_VERSION).delete();
    }

    public void setPopupOpacity(int opacity) {
        // opacity is the alpha channel, 0 to 255, on black; 178 stores 0xb2000000, the getter's
        // default.
        final int color = Color.argb(opacity, 0, 0, 0);
        pref.edit().putInt("popup_color", color).apply();
    }


    public void setShiftTimeZoneName(String shiftTimeZoneName) {
        pref.edit().putString(KEY_SHIFT_TIMEZONE_NAME, shiftTimeZoneName).apply();
    }

    public long getAutoLoginInterval() {
        // Fixed 60,000 ms (one minute), not read from preferences.
        return 1000 * 60;
    }

    /**
     * Keeps the genres as one string under the key "key" in a separate "VodGenresSetting" file, so
     * clearSharedPreferences does not remove them; save commits at once, and load returns null
     * when nothing is stored.
     */
    private class VodGenresStorage {
        void save(ContentService.ContentGenres genres) {
            context.getSharedPreferences("VodGenresSetting",
                    Context.MODE_PRIVATE).edit().putString("key", genres.toString()).commit();
        }

        ContentService.ContentGenres load() {
            return JsonApiObject.getGson().fromJson(context.getSharedPreferences("VodGenresSetting",
                    Context.MODE_PRIVATE).getString("key", null), ContentService.ContentGenres.class);
        }
    }
}
