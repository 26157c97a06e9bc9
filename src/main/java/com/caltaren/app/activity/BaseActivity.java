/*
 * Base activity for the app's screens: it routes remote-control keys to screen switches, forces a
 * fixed display density based on screen height, and runs a periodic bookmark sync while resumed.
 * Screen switches go through launchActivity, which finishes the current activity so that only one
 * top-level screen stays on the stack. onResume starts the sync loop and onPause removes it from
 * the shared handler. aspectPressed and refreshPressed are empty hooks for subclasses to override.
 */
package com.caltaren.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.activity.player.BasePlayerActivity;
import com.caltaren.app.container.NotForReleaseView;
import com.caltaren.app.utils.BookmarkUtils;
import com.caltaren.app.utils.remote.RemoteUtils;
import com.caltaren.brtvbox.BuildConfig;

@SuppressLint("Registered")
public class BaseActivity extends Activity {

    private boolean densityApplied;

    private Handler handler = new Handler();

    /**
     * Runs once immediately on resume and sends bookmarks only when BookmarkUtils reports a
     * pending sync. It then reposts itself every 60 seconds until stopBookmarkSync removes it.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if (BookmarkUtils.needSync()) {
                BookmarkUtils.sendBookmarksAsync(BaseActivity.this);
            }
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Only key-down events trigger shortcuts, so a press fires once; every event, matched or not,
     * is still passed on to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //check for Media buttons
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent (event);

        int keyCode = event.getKeyCode();
        if (RemoteUtils.isTvGuide(keyCode)) {
            openTV();
        } else if (RemoteUtils.isVodPressed(keyCode)) {
            openVOD();
        } else if (RemoteUtils.isFavButton(keyCode)) {
            openFav();
        } else if (RemoteUtils.isAppsPressed(keyCode)) {
            openApps();
        } else if (RemoteUtils.isSearchPressed(keyCode)) {
            openSearch();
        } else if (RemoteUtils.isSettings(keyCode)) {
            openSettings();
        } else if (RemoteUtils.isMusicPressed(keyCode)) {
            openTeleteka();
        } else if (RemoteUtils.isRefresh(keyCode)) {
            refreshPressed();
        } else if (RemoteUtils.isAspect(keyCode)) {
            aspectPressed();
        }

        return super.dispatchKeyEvent (event);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();

        // Applied once per activity instance. Heights of 641 to 1000 px (e.g. 720) are forced to
        // 160 dpi, and heights of 1001 to 1299 px (e.g. 1080) to 240 dpi. Other heights keep their
        // metrics, though the configuration is still written back and the flag is still set.
        if (!densityApplied) {
            Configuration config = res.getConfiguration();
            DisplayMetrics metrics = res.getDisplayMetrics();

            if (metrics.heightPixels > 640 && metrics.heightPixels <= 1000) {
                // Configuration.densityDpi exists only from API 17, so older versions update just
                // the display metrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.densityDpi = 160;
                }
                metrics.density = 1.0f;
                metrics.densityDpi = 160;
                metrics.scaledDensity = 1.0f;
                metrics.xdpi = 160.0f;
                metrics.ydpi = 160.0f;
            } else if (metrics.heightPixels > 1000 && metrics.heightPixels < 1300) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.densityDpi = 240;
                }
                metrics.density = 1.5f;
                metrics.densityDpi = 240;
                metrics.scaledDensity = 1.5f;
                metrics.xdpi = 240.0f;
                metrics.ydpi = 240.0f;
            }

            res.updateConfiguration(config, metrics);
            densityApplied = true;
        }

        return res;
    }

    public boolean isLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Resolves which activity currently answers the HOME intent and compares its package with
        // this app's package.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        final String currentHomePackage = resolveInfo.activityInfo.packageName;

        return getPackageName().equals(currentHomePackage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopBookmarkSync();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (getWindow().getDecorView() instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) getWindow().getDecorView();
            // Builds not marked suitable for release get an extra view added to the window's root.
            if (!BuildConfig.SUITABLE_FOR_RELEASE) {
                root.addView(new NotForReleaseView(this));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBookmarkSync();
    }

    protected void openApps() {
        launchActivity(AppsActivity.class);
    }

    protected void openFav() {
        launchActivity(FavActivity.class);
    }

    protected void openSearch() {
        launchActivity(SearchActivity.class);
    }

    /**
     * Opens the system settings screen without finishing the current one, unlike the other open
     * methods.
     */
    protected void openSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    protected void openTV() {
        launchActivity(TvGuideActivity.class);
    }

    protected void openTeleteka() {
        launchActivity(TtkActivity.class);
    }

    protected void openVOD() {
        launchActivity(VodActivity.class);
    }

    protected void launchActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        // The transition is disabled and the current activity is finished, so switching looks
        // instant and back does not return here.
        overridePendingTransition(0, 0);
        finish();
    }

    private void startBookmarkSync() {
        // Player, configurator and login screens never run the sync loop.
        if (!(this instanceof BasePlayerActivity) && !(this instanceof ConfiguratorActivity) && !(this instanceof LoginActivity)) {
            syncRunnable.run();
        }
    }

    private void stopBookmarkSync() {
        handler.removeCallbacks(syncRunnable);
    }


    protected void aspectPressed() {

    }

    protected void refreshPressed() {

    }
}
