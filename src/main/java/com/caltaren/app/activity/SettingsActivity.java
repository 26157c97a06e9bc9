/*
 * Settings screen that loads stored preferences into its switches and labels when it is created,
 * and writes them back from the click handlers named in the layout. Key layout names are read on a
 * background thread, and the chosen index is passed to RemoteUtils whenever the spinner reports a
 * selection. Logging out shows a dialog that cannot be cancelled and runs TaskLogout with this
 * activity as listener; onLoggedOut then closes the dialog and hands over to LoginActivity. Other
 * handlers open system settings, the home chooser, quick setup, the update check or a device
 * reboot.
 */
package com.caltaren.app.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskLogout;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.app.utils.remote.RemoteUtils;
import com.caltaren.app.utils.updater.AppUpdater;
import com.iptvhub.app.R;

import java.util.List;

public class SettingsActivity extends MenuActivity
        implements TaskLogout.ITaskLogout {
    private Switch liveZoneSwitch;
    private Switch externalPlayerSwitch;

    /**
     * Set only between showLogoutDialog and onLoggedOut, so it is non-null only while a logout
     * started here is running.
     */
    private AlertDialog logoutDialog = null;

    //region SETUP STUFF
    private void setupKeyLayouts() {
        // With zero or one layout file there is nothing to choose, so the whole row is hidden and
        // no spinner, task or listener is set up.
        if (RemoteUtils.listLayoutFileNames().size() < 2) {
            findViewById(R.id.keylayoutsContainer).setVisibility(View.GONE);
            return;
        }

        final SpinnerWithArrow keyLayoutSpinner = (SpinnerWithArrow) findViewById(R.id.keylayouts);

        // Names are read off the UI thread, and the spinner stays invisible until they arrive, so
        // an empty spinner is never shown or focused.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... voids) {
                return RemoteUtils.listLayoutNames();
            }

            @Override
            protected void onPreExecute() {
                keyLayoutSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onPostExecute(List<String> layouts) {
                keyLayoutSpinner.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter
                        = new ArrayAdapter<>(SettingsActivity.this,
                        android.R.layout.simple_list_item_1, layouts);
                keyLayoutSpinner.setAdapter(adapter);
                // Restores the stored choice; if the spinner reports this selection through the
                // listener below, the same index is applied again.
                keyLayoutSpinner.setSelection(RemoteUtils.getSelectedLayoutIndex());
            }
        }.execute();

        // The listener is attached before the task finishes, so each selection, including the one
        // made by setSelection, goes straight to RemoteUtils by list position.
        keyLayoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                RemoteUtils.selectControllerAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void makeHomeLauncher() {
        PackageManager pm = getPackageManager();

        // The component is enabled only around the chooser launch and set back to its default
        // state right after startActivity returns; DONT_KILL_APP keeps this process running
        // through both changes.
        ComponentName cn = new ComponentName(getPackageName(), "app.FakeHomeActivity");
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // An ACTION_MAIN intent with CATEGORY_HOME brings up the system's home selection, and
        // NEW_TASK starts it outside this activity's task.
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(selector);

        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    private void showLogoutDialog() {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(getResources().getString(R.string.logging_out));
        view.setTextSize(22);
        view.setPadding(25, 25, 25, 25);
        view.setTextColor(getResources().getColor(R.color.text_color_active));
        // The dialog cannot be cancelled, so back does not dismiss it; only onLoggedOut removes
        // it.
        logoutDialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).create();
        logoutDialog.show();
    }
    //endregion

    //region ACTIVITY LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupKeyLayouts();

        externalPlayerSwitch = findViewById(R.id.play_external);
        // Both switches show stored settings; the live zone switch is on only when the stored zone
        // name exactly equals the timezone_live string.
        externalPlayerSwitch.setChecked(TVApp.getSettings().isExternalPlayer());

        liveZoneSwitch = findViewById(R.id.live_zone);
        liveZoneSwitch.setChecked(TVApp.getSettings().getShiftTimeZoneName().equals(getString(R.string.timezone_live)));

        final String login = TVApp.getSettings().getClientAppSettings().clientCredentials.UserLogin;
        final String version = TVApp.getAppVersion();
        ((TextView) findViewById(R.id.login)).setText(getString(R.string.login, login));
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.version, version));

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Marks settings as the current entry; if the menu is still open, it is pointed at
        // settings and closed.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_SETTINGS, true);

        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_SETTINGS);
            mMenu.closeMenu();
        }
    }
    //endregion

    //region MENU HANDLING
    @Override
    public void onMenuClosed() {
        super.onMenuClosed();

        // Returns focus to the content area once the side menu has closed.
        findViewById(R.id.vg_top_container).requestFocus();
    }
    //endregion

    //region CLICK HANDLING
    public void onKeyLayoutClick(View view) {
        // Searches the clicked view and its descendants, so the keylayouts spinner must sit inside
        // the row that carries this click handler.
        view.findViewById(R.id.keylayouts).performClick();
    }

    public void onTourClick(View view) {
        PlayProgramUtil.playUrl(this, PlayProgramUtil.TOUR_URL);
    }

    public void onLangClick(View view) {
        startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    public void onLiveZoneClick(View view) {
        // Clicks arrive on the row rather than the switch, so the switch is toggled here and its
        // new state picks which zone string is saved.
        liveZoneSwitch.toggle();
        TVApp.getSettings().setShiftTimeZoneName(getString(
                liveZoneSwitch.isChecked() ? R.string.timezone_live : R.string.timezone_user));
        // Every toggle, in either direction, wipes the local database.
        DatabaseHelper.getInstance().clearDb();
    }

    public void onLogOutClick(View view) {
        showLogoutDialog();
        // showLogoutDialog runs first so the dialog already exists when onLoggedOut dismisses it.
        TaskLogout task = new TaskLogout(this, true);
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onLoggedOut() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        // The configured flag is saved as true and the static logged-in flag is cleared before
        // LoginActivity starts; finish takes settings off the back stack.
        TVApp.getSettings().saveBoolean(com.caltaren.app.Settings.KEY_APP_CONFIGURATED, true);
        LoginActivity.LOGGED_IN = false;

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void onMakeHomeClick(View view) {
        makeHomeLauncher();
    }

    public void onPlayerSwitchClick(View view) {
        externalPlayerSwitch.toggle();
        // Same row-click pattern as the live zone: toggle first, then save the new checked state.
        TVApp.getSettings().setExternalPlayer(externalPlayerSwitch.isChecked());
    }

    public void onQuickSetupClick(View view) {
        startActivity(new Intent(this, ConfiguratorActivity.class));
    }

    public void onRebootClick(View view) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PowerManager.reboot needs the REBOOT permission; without it the platform throws a
        // SecurityException.
        pm.reboot("by user");
    }

    public void onSettingsClick(View view) {
        openSettings();
    }

    public void onUpdateClick(View view) {
        // Starts a version check with a null second argument; whatever follows is left to
        // AppUpdater.
        AppUpdater appUpdater = new AppUpdater(this, null);
        appUpdater.checkVersion();
    }
    //endregion

    //region OVERRIDE METHODS
    @Override
    protected void onResume() {
        super.onResume();

        // Switch labels are set again on every resume, not once in onCreate.
        externalPlayerSwitch.setText(R.string.play_external);
        liveZoneSwitch.setText(R.string.live_timezone);

        // Once this app is the launcher, the make-home row is hidden, and nothing on this screen
        // shows it again.
        if (isLauncher()) {
            findViewById(R.id.make_home).setVisibility(View.GONE);
        }
    }
    //endregion
}
