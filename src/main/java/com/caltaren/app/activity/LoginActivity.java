/*
 * Gates app start on configuration, then logs the user in and fills the shared Settings before
 * opening the TV guide. onCreate either hands off to the configurator or fills the form and may
 * start an automatic login. login() stamps the attempt time and starts TaskLogin, whose background
 * run resolves the service, logs in, and stores the session, client settings, image template, zone
 * info and clock. onLoginFinished receives the task's status: on failure it restores the form with
 * a message, and on success it saves the login choices, raises LOGGED_IN and launches the guide.
 */
package com.caltaren.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.api.json.ResolveService;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.TimeUtils;
import com.caltaren.brtvbox.BuildConfig;
import com.iptvhub.app.R;

/**
 * The start screen. An unconfigured install goes to the setup wizard first. Logs in with the typed
 * or the remembered login and password, keeps the session, settings, image template, media zones
 * and time, then opens the TV guide.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Raised after a successful login and lowered by MenuActivity.relogin; being static, it
     * outlives this activity.
     */
    public static boolean LOGGED_IN;

    private EditText loginField;
    private EditText passwordField;
    private CheckBox rememberBox;
    private TextView errorText;
    private View form;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings settings = TVApp.getSettings();
        // Finishing removes the login screen from the back stack, and returning skips
        // setContentView, so nothing below runs without a configuration.
        if (!settings.isConfigurated()) {
            startActivity(new Intent(this, ConfiguratorActivity.class));
            finish();
            return;
        }
        // Must be set before any login, because TaskLogin passes TVApp.deviceId to the login
        // request.
        TVApp.deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

        setContentView(R.layout.activity_login);
        loginField = (EditText) findViewById(R.id.et_login);
        passwordField = (EditText) findViewById(R.id.et_password);
        rememberBox = (CheckBox) findViewById(R.id.cb_remember);
        errorText = (TextView) findViewById(R.id.tv_login_error);
        form = findViewById(R.id.vg_login_form);
        progress = findViewById(R.id.pb_login);

        // The last login is prefilled whether or not remember was chosen; only the password
        // depends on that choice.
        loginField.setText(settings.getString(Settings.KEY_LAST_LOGIN));
        rememberBox.setChecked(settings.needRemember());
        // A remembered login is tried once per auto-login interval, so a failing one does not loop.
        if (settings.needRemember() && settings.getLastPassword() != null
                && System.currentTimeMillis() - settings.getLong(Settings.KEY_ATTEMPT_LOGIN) > settings.getAutoLoginInterval()) {
            // login() reads both fields, so the stored password has to be placed in the field
            // first.
            passwordField.setText(settings.getLastPassword());
            login();
        }
    }

    public void onLoginClick(View view) {
        login();
    }

    private void login() {
        errorText.setVisibility(View.GONE);
        AnimationTools.showProgress(true, form, progress);
        // Stamped before the request goes out, so even a failed attempt pushes the next automatic
        // login past the interval checked in onCreate.
        TVApp.getSettings().saveLong(Settings.KEY_ATTEMPT_LOGIN, System.currentTimeMillis());
        new TaskLogin(this, loginField.getText().toString(), passwordField.getText().toString()).execute();
    }

    private void onLoginFinished(int result) {
        if (result != BaseTask.RESULT_OK) {
            AnimationTools.showProgress(false, form, progress, true);
            // RESULT_ERROR means the credentials were refused; every other non-OK status is shown
            // as a connection problem.
            errorText.setText(result == BaseTask.RESULT_ERROR ? R.string.login_failed : R.string.connection_problems);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        Settings settings = TVApp.getSettings();
        boolean remember = rememberBox.isChecked();
        // Saved only after success, so a failed attempt leaves the remembered choice, login and
        // password as they were.
        settings.saveBoolean(Settings.KEY_NEED_REMEMBER, remember);
        settings.saveString(Settings.KEY_LAST_LOGIN, loginField.getText().toString());
        // Unchecking remember overwrites the stored password with null, which turns off the
        // auto-login test in onCreate on the next start.
        settings.saveString("last_password", remember ? passwordField.getText().toString() : null);
        LOGGED_IN = true;
        launchActivity(TvGuideActivity.class);
    }

    /**
     * Resolves the service, logs in and fetches what the other screens read from Settings.
     * RESULT_ERROR means the login was refused, RESULT_NO_INTERNET that the service could not be
     * reached.
     */
    private static class TaskLogin extends BaseTask {
        private final LoginActivity activity;
        private final String login;
        private final String password;

        TaskLogin(LoginActivity activity, String login, String password) {
            this.activity = activity;
            this.login = login;
            this.password = password;
        }

        @Override
        protected void doInBackground() {
            Context context = activity.getApplicationContext();
            Settings settings = TVApp.getSettings();
            ClientService.Login request = ClientService.Login.create(login, password, TVApp.deviceId, BuildConfig.APP_NAME, null);
            if (!ResolveService.Init.create().sendRequest()) {
                mRequestStatus = RESULT_NO_INTERNET;
                return;
            }
            if (!request.sendRequest()) {
                // A server that answered without a session refused the login.
                mRequestStatus = request.responseCode == 0 ? RESULT_NO_INTERNET : RESULT_ERROR;
                return;
            }
            // Order matters: getSsid reads the session id that saveClientAppSettings has just
            // stored, and every later request carries it.
            settings.saveClientAppSettings(request.response);
            String sessionID = settings.getSsid();

            ClientService.GetSettings clientSettings = ClientService.GetSettings.create(sessionID);
            MediaService.MediaImageUrlTemplate imageTemplate = new MediaService.MediaImageUrlTemplate();
            imageTemplate.sessionID = sessionID;
            MediaService.GetMediaZoneInfo zones = new MediaService.GetMediaZoneInfo();
            zones.sessionID = sessionID;
            // The || chain stops at the first failed request. Any failure, or settings with no
            // body, is reported as a connection problem, and nothing from the three requests is
            // saved.
            if (!clientSettings.sendRequest() || clientSettings.response == null || !imageTemplate.sendRequest() || !zones.sendRequest()) {
                mRequestStatus = RESULT_NO_INTERNET;
                return;
            }
            settings.saveClientSettings(clientSettings.response);
            settings.saveImageTemplate(imageTemplate.response);
            settings.saveMediaZoneInfo(zones.response);

            // The server time is optional: a failed request leaves the status unchanged and the
            // login still goes through.
            MediaService.GetCurrentUtcTime time = new MediaService.GetCurrentUtcTime();
            time.sessionID = sessionID;
            if (time.sendRequest()) {
                TimeUtils.setCurrentTime(time.response);
            }
            // Runs whether or not the time request worked, using the zone name from the client
            // settings saved above.
            TimeUtils.setTimeZone(context, clientSettings.response.timeZoneName);
        }

        @Override
        protected void onPostExecute() {
            // Hands the status left by doInBackground to the activity, which chooses between the
            // error message and the guide.
            activity.onLoginFinished(mRequestStatus);
        }
    }
}
