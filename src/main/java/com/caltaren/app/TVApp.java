/*
 * Application class that, on creation, builds the Settings instance and two shared OkHttp clients
 * and exposes them, with app constants, through static members. onCreate creates settings first,
 * then a main HTTP client whose network interceptor replaces the User-Agent header and logs each
 * call's duration, then clones it into an image client with shorter timeouts. Static helpers build
 * image URLs from the stored template and report the app version. A change in system language that
 * differs from the stored locale is passed to BrtApplication.
 */
package com.caltaren.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.caltaren.app.utils.BrtApplication;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.app.utils.remote.RemoteUtils;
import com.caltaren.app.utils.updater.UpdaterUtils;
import com.caltaren.brtvbox.BuildConfig;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TVApp extends AppCache {
    /**
     * Built once by getUserAgent; the interceptor in onCreate keeps its own, longer agent string.
     */
    private static String userAgent;
    public static OkHttpClient sHttpClient;
    public static OkHttpClient sImageHttpClient;
    public static final boolean HAS_ETHERNET = true;
    public static final float ALPHA_SHADOW = 0.5f;
    public static final float ALPHA_INACTIVE_ITEM = 0.5f;
    public static final int ANIMATION_DURATION_SHORT = 200;
    public static final int ANIMATION_DURATION_FAST = 50;
    public static final int ANIMATION_DURATION_STANDARD = 400;
    public static final long LOAD_DELAY = 900;
    public static final long CHANNEL_DIAL_DELAY_MS = 2300;
    public static final float DECELERATION_TENSION = 1.5f;
    public static final int CALENDAR_DAYS_SPAN = 14;
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Null until onCreate runs, so getSettings must not be called earlier.
     */
    private static Settings settings;
    public static String deviceId;

    /**
     * Starts as true in each process; Settings.setNotify and setNotNotify change it.
     */
    public static boolean sNotifyNewVersion = true;

    public static String getAppVersion() {
        // Returned only when the package lookup fails; otherwise the manifest's versionName is
        // returned.
        String version = "0.0.0";
        try {
            PackageInfo pinfo = AppCache.getInstance().getPackageManager().getPackageInfo(AppCache.getInstance().getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String getImageUri(int type, int id, int variant, int width) {
        // Width 0 means the template is used as is; any other width adds a width query parameter,
        // so width 300 appends "&width=300".
        if (width == 0) {
            // The template takes the id, type and variant in that order.
            return String.format(getSettings().getImageTemplate(),
                    id, type, variant);
        }
        else {
            return String.format(getSettings().getImageTemplate() + "&width=%d",
                    id, type, variant, width);
        }
    }

    public static Settings getSettings() {
        return settings;
    }

    public static String getUserAgent() {
        if (userAgent == null) {
            // Joins the updater's version string and Build.ID with ';', computed once and then
            // reused.
            String appVersion = UpdaterUtils.getAppVersion(AppCache.sInstance);
            userAgent = appVersion + ';' + Build.ID;
        }

        return userAgent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BuildConfig.STETHO.init(this);
        // Created before the other setup steps so getSettings already returns a value when they
        // run.
        settings = new Settings(this);

        RemoteUtils.init();
        TypefaceTools.initialize(this);

        // Main client: 20 s to connect, 45 s for reads and writes.
        sHttpClient = new OkHttpClient();
        sHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        sHttpClient.setWriteTimeout(45, TimeUnit.SECONDS);
        sHttpClient.setReadTimeout(45, TimeUnit.SECONDS);
        sHttpClient.networkInterceptors().add(new Interceptor() {
            // Built on the first request as "Android" + SDK level, package name, app version and
            // Build.ID joined by ';', e.g. "Android19;<package>;<version>;<id>".
            String userAgent;

            @Override
            public Response intercept(Chain chain) throws IOException {
                if (userAgent == null) {
                    String appVersion = TVApp.getAppVersion();
                    userAgent = "Android" + Build.VERSION.SDK_INT + ';' + TVApp.this.getPackageName() + ';' + appVersion + ';' + Build.ID;
                }
                // Removing first leaves exactly one User-Agent header on each request.
                Request request = chain.request().newBuilder()
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", userAgent)
                        .build();
                // Uptime-based timing gives the request's duration in milliseconds, logged at
                // verbose level.
                long start = SystemClock.uptimeMillis();
                Log.v("CHAIN", "chain.proceed");
                Response response = chain.proceed(request);
                Log.v("CHAIN", "chain.proceed ok");
                Log.v("CHAIN", String.valueOf(SystemClock.uptimeMillis() - start));
                return response;
            }
        });
        BuildConfig.STETHO.addInterceptor(sHttpClient);
        // Cloned after the interceptors are added so the image client has the same ones; only its
        // timeouts then differ: 10 s connect and write, 30 s read.
        sImageHttpClient = sHttpClient.clone();
        sImageHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        sImageHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        sImageHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new system language is passed on to the server settings.
        if (!newConfig.locale.getLanguage().equals(settings.getLocale())) {
            BrtApplication.notifyLocaleSwitch();
        }
    }
}
