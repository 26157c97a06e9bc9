/*
 * Checks for, downloads and installs app updates and system (recovery) updates on Android. A check
 * starts with checkVersion() (interactive) or checkVersion(listener) (silent). Either one sets the
 * static busy flags and runs SettingsCheckTask, which reads two update URLs from the server
 * settings, downloads and parses both descriptors into mUpdateInfo, and then, on the UI thread,
 * offers a system update if one is described and otherwise compares app versions. Accepting the
 * system offer runs SystemDownloadTask, which checks an MD5 and passes the file to applyUpgrade.
 * Accepting the app offer runs AppDownloadTask, which saves an APK to the cache directory and
 * opens the package installer. The cancel, no-update and error paths all clear both static flags
 * and call the listener's updaterFinished.
 */
package com.caltaren.app.utils.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.player.BasePlayerActivity;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.utils.MD5Checksum;
import com.iptvhub.app.R;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUpdater {

    /**
     * Static, so it is shared by every AppUpdater instance. Both checkVersion overloads set it to
     * true, and checkVersionSilent reads it so that a silent check is not started while another
     * check is still running.
     */
    public static boolean sIsUpdating = false;
    /**
     * Set to true only by the interactive checkVersion(); the silent overload sets it to false,
     * and every path that clears sIsUpdating also clears this flag.
     */
    public static boolean sIsRunningNonSilent = false;

    private final String logTag = AppUpdater.class.getSimpleName();
    private String appUpdateUrl;
    private String systemUpdateUrl;
    /**
     * Written on a background thread by SettingsCheckTask and read afterwards on the UI thread by
     * the dialogs and download tasks. A non-null sysInfo means a system update is offered, and
     * appInfo is used only when no system update is offered.
     */
    protected UpdateInfo mUpdateInfo;
    /**
     * Decides whether the "no new version" and error dialogs appear, and whether the user's
     * notification setting may suppress an offer.
     */
    private boolean isSilentCheck;
    private Context context;
    private SystemDownloadTask systemDownloadTask;
    protected boolean mIsBackgroundDownloadingInterrupted;
    private AlertDialog appUpdateDialog;
    /**
     * Set only by checkVersion(listener); checkVersion() leaves whatever listener an earlier
     * silent check stored.
     */
    private ISilentUpdateStatusListener statusListener;

    /**
     * Only the context is kept, for inflating views and building dialogs; the handler argument is
     * not stored.
     */
    public AppUpdater(Context context, Handler handler) {
        this.context = context;
    }

    /**
     * Asks RecoverySystem to reboot into recovery with the package. If that throws IOException, it
     * writes the recovery command files itself through root shell commands and reboots into
     * recovery.
     */
    public void applyUpgrade(File file) {
        try {
            RecoverySystem.installPackage(context, file);
        } catch (IOException e) {
            e.printStackTrace();
            // fall back to writing the recovery command files as root
            String path;
            try {
                // The canonical path resolves symlinks so recovery is given the real location; if
                // resolving fails, the absolute path is used instead.
                path = file.getCanonicalPath();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                path = file.getAbsolutePath();
            }
            File recoveryDir = new File("/cache/recovery");
            File commandFile = new File(recoveryDir, "command");
            File uncryptFile = new File(recoveryDir, "uncrypt_file");

            // uncrypt_file receives the package path, and command receives the --update_package
            // and --locale lines. Each value is single-quoted by shellQuote so that spaces or
            // quotes in the path cannot split the echo argument.
            BasePlayerActivity.runRootCommand("echo " + shellQuote(path + "\n") + " > " + uncryptFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("echo " + shellQuote("--update_package=" + path + "\n--locale=" + Locale.getDefault().toString() + "\n") + " > " + commandFile.getAbsolutePath());
            // Ownership and permissions are set after both files are written. The reboot is issued
            // last because nothing after it gets to run.
            BasePlayerActivity.runRootCommand("chown system:system " + commandFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("chown system:system " + uncryptFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("chmod 777 " + commandFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("chmod 777 " + uncryptFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("reboot recovery");
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close the quote,
     * add an escaped quote, reopen). Example: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Interactive check: it also resets isSilentCheck, so the result and error dialogs are shown,
     * and it leaves statusListener untouched.
     */
    public void checkVersion() {
        isSilentCheck = false;
        sIsUpdating = true;
        sIsRunningNonSilent = true;
        new SettingsCheckTask().execute((Object) null);
    }

    /**
     * When a check is already running, the caller's listener is told at once that the updater has
     * finished, so the caller does not wait, and no second task is started.
     */
    public void checkVersionSilent(ISilentUpdateStatusListener listener) {
        if (sIsUpdating) {
            if (listener != null) {
                listener.updaterFinished();
            }
            return;
        }

        checkVersion(listener);
    }

    /**
     * With timerMode true, the OK button counts down and onSystemUpdateTimerDone fires
     * automatically when the count ends. With timerMode false, OK starts the download with a
     * visible progress dialog.
     */
    protected void createSystemUpdateDialog(final boolean timerMode) {
        View v = View.inflate(context, R.layout.dialog_updater, null);
        v.setMinimumWidth(700);

        // The raw version from the descriptor is converted to its user-visible form for the title.
        final String systemVersion = DualcoreSystemVersion.parse(mUpdateInfo.sysInfo.version).getUserVisibleVersionString();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.system_update_title, systemVersion, mUpdateInfo.sysInfo.releaseDate))
                .setView(v)
                .create();
        DialogList.addDialog(dialog);

        // Each change line is followed by a newline; the message stays empty when the list is null
        // or empty.
        String message = "";
        if (mUpdateInfo.sysInfo.changes != null && mUpdateInfo.sysInfo.changes.size() > 0) {
            for (String change : mUpdateInfo.sysInfo.changes) {
                message += change + '\n';
            }
        }

        TextView versionLabel = (TextView) v.findViewById(R.id.dialog_version_text);
        versionLabel.setText(context.getString(R.string.system_update_message, message));
        CheckBox notifyChangedCheckbox = (CheckBox) v.findViewById(R.id.dialog_not_notify_text);
        // The checkbox is the inverse of the notify setting, so checked means "do not notify".
        // Each toggle is written to the settings immediately.
        boolean isNotifyShown = TVApp.getSettings().isNotifyNewVersion();
        notifyChangedCheckbox.setChecked(!isNotifyShown);
        notifyChangedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    TVApp.getSettings().setNotNotify();
                else TVApp.getSettings().setNotify();
            }
        });

        // Hidden only in interactive checks while notifications are on. Silent checks, or users
        // who turned notifications off, can still change the setting here.
        if (!isSilentCheck && isNotifyShown)
            notifyChangedCheckbox.setVisibility(View.GONE);

        final Handler handler = new Handler();
        final Button okButton = (Button) v.findViewById(R.id.updateOkButtom);
        // Each run schedules itself again before anything else, so the removeCallbacks at zero is
        // what stops it. Trace: the first run, 1 s after show, displays OK(60); the 61st run sees
        // seconds == 0, displays OK(0), dismisses the dialog and calls the hook, which is about 61
        // s after show.
        final Runnable timerRunnable = new Runnable() {
            int seconds = 60;

            @Override
            public void run() {
                handler.postDelayed(this, 1000);
                okButton.setText(context.getString(R.string.ok) + "(" + seconds + ")");

                if (seconds == 0) {
                    dialog.dismiss();
                    handler.removeCallbacks(this);
                    onSystemUpdateTimerDone();
                }

                seconds--;
            }
        };

        // In timer mode, OK runs the done hook immediately and cancels the countdown; otherwise it
        // starts the system download with a progress dialog. Any exception thrown here is
        // swallowed.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    dialog.dismiss();

                    if (timerMode) {
                        onSystemUpdateTimerDone();
                        handler.removeCallbacks(timerRunnable);
                    } else
                        updateSystem(true);
                } catch (Exception ignored) {
                }
            }
        });
        // Cancelling stops the countdown, ends the update session and notifies the listener.
        final View cancelButton = v.findViewById(R.id.updateCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(timerRunnable);
                dialog.dismiss();
                sIsUpdating = false;
                sIsRunningNonSilent = false;
                if (statusListener != null)
                    statusListener.updaterFinished();
            }
        });
        // A back-key cancel is routed through the cancel button so that it gets the same cleanup.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelButton.performClick();
            }
        });
        dialog.show();

        // The first countdown tick runs one second after the dialog appears.
        if (timerMode)
            handler.postDelayed(timerRunnable, 1000);
    }

    /**
     * The flag is set even when no download is running. cancel(true) may interrupt the worker
     * thread, and the download loop also stops at its next isCancelled() check.
     */
    public void interruptBackgroundDownload() {
        mIsBackgroundDownloadingInterrupted = true;
        if (isSystemDownloading())
            systemDownloadTask.cancel(true);
    }

    /**
     * True only between SystemDownloadTask's onPreExecute and its onPostExecute (or onCancelled).
     */
    public boolean isSystemDownloading() {
        return systemDownloadTask != null && systemDownloadTask.isDownloading();
    }

    /**
     * A silent check with notifications turned off ends quietly. Otherwise the dialog is stored in
     * appUpdateDialog because its button handlers dismiss it through that field.
     */
    public void onNewAppVersion() {
        if (isSilentCheck && !TVApp.getSettings().isNotifyNewVersion()) {
            sIsUpdating = false;
            sIsRunningNonSilent = false;
            if (statusListener != null)
                statusListener.updaterFinished();
            return;
        }

        appUpdateDialog = createAppUpdateDialog();
        appUpdateDialog.show();
    }

    public void onNewSystemVersion() {
        // A silent check shows the system offer only if notifications are on and the descriptor's
        // popup flag is set; an interactive check ignores both.
        if (isSilentCheck && !(TVApp.getSettings().isNotifyNewVersion() && mUpdateInfo.sysInfo.popup)) {
            sIsUpdating = false;
            sIsRunningNonSilent = false;
            if (statusListener != null)
                statusListener.updaterFinished();
            return;
        }

        createSystemUpdateDialog(false);
    }

    /**
     * Overridable hook that installs the verified package by default.
     */
    public void onSystemDownloaded(File file) {
        applyUpgrade(file);
    }

    /**
     * Empty hook for subclasses. It is called when the countdown reaches zero or when OK is
     * pressed in timer mode.
     */
    protected void onSystemUpdateTimerDone() {
    }

    /**
     * The argument controls whether the progress and error dialogs are shown. The task is kept in
     * a field so that interruptBackgroundDownload and isSystemDownloading can reach it.
     */
    protected void updateSystem(final boolean progressDialog) {
        systemDownloadTask = new SystemDownloadTask(progressDialog);
        systemDownloadTask.execute((Object[]) null);
    }

    /**
     * Uses the same layout and checkbox logic as the system dialog but has no timer; accepting
     * starts AppDownloadTask.
     */
    private AlertDialog createAppUpdateDialog() {
        View view = View.inflate(context, R.layout.dialog_updater, null);
        view.setMinimumWidth(700);

        String message = "";
        if (mUpdateInfo.appInfo.changes != null && mUpdateInfo.appInfo.changes.size() > 0) {
            for (String change : mUpdateInfo.appInfo.changes) {
                message += change + '\n';
            }
        }

        TextView versionLabel = (TextView) view.findViewById(R.id.dialog_version_text);
        versionLabel.setText(context.getString(R.string.updater_accept_update_message, message));
        CheckBox notifyChangedCheckbox = (CheckBox) view.findViewById(R.id.dialog_not_notify_text);
        boolean isNotifyShown = TVApp.getSettings().isNotifyNewVersion();
        notifyChangedCheckbox.setChecked(!isNotifyShown);
        notifyChangedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    TVApp.getSettings().setNotNotify();
                else TVApp.getSettings().setNotify();
            }
        });

        if (!isSilentCheck && isNotifyShown)
            notifyChangedCheckbox.setVisibility(View.GONE);

        Button yesButton = (Button) view.findViewById(R.id.updateOkButtom);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The download starts before the dismiss, and the dismiss uses the field that
                // onNewAppVersion assigned.
                new AppDownloadTask().execute();
                appUpdateDialog.dismiss();
            }
        });
        final View cancelButton = view.findViewById(R.id.updateCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sIsUpdating = false;
                sIsRunningNonSilent = false;
                if (statusListener != null)
                    statusListener.updaterFinished();
                appUpdateDialog.dismiss();
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.updater_app_update_title, mUpdateInfo.appInfo.version, mUpdateInfo.appInfo.releaseDate))
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        cancelButton.performClick();
                    }
                })
                .create();
        DialogList.addDialog(dialog);
        return dialog;
    }

    /**
     * Compares the numeric parts from left to right, and the first part that differs decides. A
     * part that does not parse is logged and skipped. If all shared parts are equal, the server
     * version is newer only when it has more parts. Examples: 1.2.3 vs 1.3 returns true at the
     * second part; 1.2 vs 1.2.0 returns true; 1.2.0 vs 1.2 returns false.
     */
    private boolean isNewerVersion(String[] curVer, String[] verFromServer) {
        for (int i = 0; i < curVer.length && i < verFromServer.length; i++) {
            try {
                int curVerPart = Integer.parseInt(curVer[i]);
                int newVerPart = Integer.parseInt(verFromServer[i]);
                if (newVerPart > curVerPart)
                    return true;
                else if (newVerPart < curVerPart)
                    return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return (verFromServer.length > curVer.length);
    }

    /**
     * Reached only when no system update is offered. A newer app version leads to the offer;
     * otherwise an interactive check reports "no new version", and either way the session ends.
     */
    private void checkAppVersion() {
        if (mUpdateInfo != null && mUpdateInfo.appInfo != null) {
            // The pattern is escaped because split takes a regex and an unescaped dot matches any
            // character.
            String[] currentVersion = UpdaterUtils.getAppVersion(context).split("\\.");
            String[] newVersion = mUpdateInfo.appInfo.version.split("\\.");
            if (isNewerVersion(currentVersion, newVersion)) {
                onNewAppVersion();
                return;
            }
        }

        if (!isSilentCheck) {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.updater_dialog_title)
                    .setMessage(R.string.no_new_version)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();
            DialogList.addDialog(dialog);
        }
        sIsUpdating = false;
        sIsRunningNonSilent = false;
        if (statusListener != null)
            statusListener.updaterFinished();
    }

    /**
     * Silent check: result and error dialogs are suppressed, and the notify setting can hide
     * offers.
     */
    public void checkVersion(ISilentUpdateStatusListener listener) {
        statusListener = listener;
        isSilentCheck = true;
        sIsUpdating = true;
        sIsRunningNonSilent = false;
        new SettingsCheckTask().execute((Object) null);
    }

    /**
     * Any non-null sysInfo is offered; no version comparison happens here. It returns true even
     * when onNewSystemVersion ends quietly, so the caller then skips the app check.
     */
    private boolean tryShowSystemUpdate(boolean silent) {
        if (mUpdateInfo != null && mUpdateInfo.sysInfo != null) {
            onNewSystemVersion();
            return true;
        }
        return false;
    }

    /**
     * Starts with a "finding free space" dialog, swaps it for the progress dialog on the first
     * progress update, and returns either the file or the exception.
     */
    private class AppDownloadTask extends AsyncTask<Object, Float, Pair<File, Exception>> {

        private ProgressBar progressBar;
        private TextView percentText;
        private AlertDialog findingSpaceDialog;
        private AlertDialog downloadDialog;

        @Override
        public void onProgressUpdate(Float... progress) {
            Log.d(logTag, progress[0].toString());
            // The swap happens only once, because after it the first dialog is no longer showing.
            if (findingSpaceDialog.isShowing()) {
                findingSpaceDialog.dismiss();
                downloadDialog.show();
            }
            // The percent value is truncated and zero-padded to at least two digits; for example,
            // 7.9 is shown as "07%".
            percentText.setText(String.format("%02d%%", progress[0].intValue()));
            progressBar.setProgress(progress[0].intValue());
        }

        @Override
        public void onPreExecute() {
            View findFreeSpaceView = View.inflate(context, R.layout.updater_finding_free_space, null);
            findFreeSpaceView.setMinimumWidth(700);
            findingSpaceDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.updater_dialog_title)
                    .setView(findFreeSpaceView)
                    .setCancelable(false)
                    .create();
            DialogList.addDialog(findingSpaceDialog);
            findingSpaceDialog.show();

            View progressView = View.inflate(context, R.layout.updater_download_progress, null);
            progressView.setMinimumWidth(700);
            Pair<ProgressBar, TextView> views = new Pair<>((ProgressBar) progressView.findViewById(R.id.progressBar),
                    (TextView) progressView.findViewById(R.id.progressPercents));

            percentText = views.second;
            progressBar = views.first;
            downloadDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.updater_dialog_title)
                    .setView(progressView)
                    .setCancelable(false)
                    .create();
            DialogList.addDialog(downloadDialog);
            super.onPreExecute();
        }

        @Override
        public Pair<File, Exception> doInBackground(Object... v) {
            try {
                // Always uses the same name in the cache directory, so each download overwrites
                // the previous one. It is made world-readable so the installer, running as another
                // app, can open it through the file URI.
                File f = new File(context.getCacheDir(), "app.apk");
                f.createNewFile();
                f.setReadable(true, false);
                f.setExecutable(true, false);
                f.setWritable(true, true);

                InputStream is = null;
                FileOutputStream out = null;
                try {
                    Request request = new Request.Builder().url(mUpdateInfo.appInfo.url).get().build();
                    Response response = TVApp.sHttpClient.newCall(request).execute();
                    is = response.body().byteStream();
                    out = new FileOutputStream(f);
                    byte[] buffer = new byte[1024 * 4];
                    int count;
                    int publishedSteps = 0;
                    float bytesReadAll = 0;
                    float length = response.body().contentLength();
                    while ((count = is.read(buffer)) != -1) {
                        bytesReadAll += count;
                        // publish progress roughly every 40 KiB
                        if (bytesReadAll > 40960 * publishedSteps) {
                            publishedSteps++;
                            publishProgress(bytesReadAll / length * 100);
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
                SystemClock.sleep(1500);
                return new Pair<File, Exception>(f, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Pair<File, Exception>(null, ex);
            }
        }

        /**
         * Both dialogs are dismissed first, whichever is showing. On error, a message is shown and
         * the session ends. On success, the installer is opened and the busy flags stay set.
         */
        public void onPostExecute(Pair<File, Exception> result) {
            findingSpaceDialog.dismiss();
            downloadDialog.dismiss();
            if (result.second != null) {
                String additionalMessage = "";
                // The extra text is appended only when the exception message exactly equals that
                // string resource.
                if (result.second.getMessage() != null
                        && result.second.getMessage().equals(context.getString(R.string.no_external_storage_found)))
                    additionalMessage = context.getString(R.string.no_external_storage_found);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.updater_dialog_title)
                        .setMessage(context.getString(R.string.error_while_downloading_version) + additionalMessage)
                        .create();
                dialog.show();
                DialogList.addDialog(dialog);
                sIsUpdating = false;
                sIsRunningNonSilent = false;
                if (statusListener != null)
                    statusListener.updaterFinished();
                return;
            }
            try {
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setDataAndType(Uri.fromFile(result.first),
                        "application/vnd.android.package-archive");
                context.startActivity(in);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes to the path from the descriptor, reusing an existing file whose MD5 already matches;
     * the progress and error dialogs are optional.
     */
    private class SystemDownloadTask extends AsyncTask<Object, Float, Pair<File, Exception>> {

        private ProgressBar progressBar;
        private TextView percentText;
        private AlertDialog progressDialog;
        private boolean showDialog;
        private boolean isDownloading;

        public SystemDownloadTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        public boolean isDownloading() {
            return isDownloading;
        }

        @Override
        public void onPreExecute() {
            isDownloading = true;
            View progressView = View.inflate(context, R.layout.updater_download_progress, null);
            progressView.setMinimumWidth(700);
            Pair<ProgressBar, TextView> views = new Pair<>((ProgressBar) progressView.findViewById(R.id.progressBar),
                    (TextView) progressView.findViewById(R.id.progressPercents));

            percentText = views.second;
            progressBar = views.first;
            progressDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.updater_dialog_title)
                    .setView(progressView)
                    .setCancelable(false)
                    .create();
            DialogList.addDialog(progressDialog);
            if (showDialog)
                progressDialog.show();
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Float... progress) {
            Log.d(logTag, progress[0].toString());
            percentText.setText(String.format("%02d%%", progress[0].intValue()));
            progressBar.setProgress(progress[0].intValue());
        }

        @Override
        public Pair<File, Exception> doInBackground(Object... v) {
            // Before downloading, it posts an event to stop the guide loader and waits for
            // backup.sh. A failure of the script is logged and the download continues.
            EventBus.getDefault().post(new TvGuideActivity.EBStopGuideLoader());
            try {
                Runtime.getRuntime().exec("backup.sh").waitFor();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                File update = new File(mUpdateInfo.sysInfo.getPath());
                boolean foundOnSdcard = false;
                try {
                    // Any exception here, such as a missing checksum, leaves foundOnSdcard false,
                    // so the file is downloaded again.
                    if (update.exists()) {
                        String md5 = MD5Checksum.getMD5Checksum(mUpdateInfo.sysInfo.getPath());
                        Log.d(logTag, md5);
                        foundOnSdcard = mUpdateInfo.sysInfo.md5.equals(md5);
                    }
                } catch (Exception ignored) {
                }

                // The parent directory must exist before FileOutputStream can create the file.
                update.getParentFile().mkdirs();

                if (!foundOnSdcard) {
                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        Request request = new Request.Builder().url(mUpdateInfo.sysInfo.url).get().build();
                        Response response = TVApp.sHttpClient.newCall(request).execute();
                        is = response.body().byteStream();
                        os = new FileOutputStream(update);
                        byte data[] = new byte[16384];
                        float sum = 0;
                        float total = response.body().contentLength();
                        int chunks = 0;
                        // The loop ends at end of stream or on cancellation; a cancelled, partial
                        // file is later reported as an error.
                        for (int count = 0; !isCancelled() && ((count = is.read(data)) != -1); ) {
                            sum += count;
                            // publish progress every 50 chunks
                            if (chunks++ % 50 == 0)
                                publishProgress((sum / total) * 100);
                            os.write(data, 0, count);
                        }

                        update.setReadable(true, false);
                    } finally {
                        try {
                            if (is != null)
                                is.close();
                            if (os != null)
                                os.close();
                        } catch (Exception ign) {
                            ign.printStackTrace();
                        }
                    }
                }
                // Only a fresh download is checked, and only when the descriptor has a checksum,
                // compared ignoring case. A mismatch becomes an error result through the catch
                // below.
                if (!foundOnSdcard && mUpdateInfo.sysInfo.md5 != null) {
                    String md5 = MD5Checksum.getMD5Checksum(mUpdateInfo.sysInfo.getPath());
                    Log.d(logTag, md5);
                    if (!mUpdateInfo.sysInfo.md5.equalsIgnoreCase(md5))
                        throw new IOException("checksum error");
                }

                // Cancellation is checked again so that a partial file never reaches
                // onSystemDownloaded.
                if (!isCancelled())
                    return new Pair<>(update, null);
                else
                    throw new IOException("task has been cancelled");
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Pair<File, Exception>(null, ex);
            }
        }

        /**
         * On error, the dialog appears only when showDialog is set, and the session always ends.
         * On success, control passes to onSystemDownloaded and then to applyUpgrade.
         */
        public void onPostExecute(Pair<File, Exception> result) {
            isDownloading = false;
            if (showDialog)
                progressDialog.dismiss();
            if (result.second != null) {
                String additionalMessage = "";

                if (result.second.getMessage() != null && result.second.getMessage().equals(context.getString(R.string.no_external_storage_found)))
                    additionalMessage = context.getString(R.string.no_external_storage_found);
                try {
                    if (showDialog) {
                        final AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.updater_dialog_title)
                                .setMessage(context.getString(R.string.error_while_downloading_version) + additionalMessage)
                                .create();
                        dialog.show();
                        DialogList.addDialog(dialog);
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                sIsUpdating = false;
                sIsRunningNonSilent = false;
                if (statusListener != null)
                    statusListener.updaterFinished();
                return;
            }

            onSystemDownloaded(result.first);
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute; forwarding the result gives
         * both cases the same cleanup.
         */
        @Override
        public void onCancelled(Pair<File, Exception> result) {
            onPostExecute(result);
        }
    }

    /**
     * doInBackground fetches the settings and both descriptors. onPostExecute, on the UI thread,
     * chooses between the error handling, the system offer and the app check.
     */
    private class SettingsCheckTask extends AsyncTask<Object, Object, Exception> {

        @Override
        public void onPostExecute(Exception ex) {
            // The error dialog appears only for interactive checks; the flags and listener are
            // handled either way.
            if (ex != null) {
                try {
                    if (!isSilentCheck) {
                        final AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.updater_dialog_title)
                                .setMessage(context.getString(R.string.error_while_checking_version)).create();
                        dialog.show();
                        DialogList.addDialog(dialog);
                    }

                    sIsUpdating = false;
                    sIsRunningNonSilent = false;
                    if (statusListener != null)
                        statusListener.updaterFinished();

                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else {
                try {
                    // The system update takes priority; an exception in the system path falls
                    // through to the app check.
                    if (tryShowSystemUpdate(isSilentCheck))
                        return;
                } catch (Exception ign) {
                    ign.printStackTrace();
                }
                try {
                    checkAppVersion();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        @Override
        public Exception doInBackground(Object... arg0) {
            try {
                // Settings keys are matched ignoring case, and a later duplicate key overwrites an
                // earlier one. A key that is missing leaves the URL field at its previous value.
                ClientService.GetSettings gs = ClientService.GetSettings.create(TVApp.getSettings().getSsid());
                gs.sendRequest();
                JsonService.KeyValue[] settings = gs.response.settings;
                for (int i = 0; i < settings.length; i++) {
                    if (settings[i].key.equalsIgnoreCase("update.system.url"))
                        systemUpdateUrl = settings[i].value;
                    else if (settings[i].key.equalsIgnoreCase("update.app.url"))
                        appUpdateUrl = settings[i].value;
                }

                // A fresh UpdateInfo replaces the previous one on each check. Both descriptors are
                // parsed with the app's lang string, and a failure at any step returns the
                // exception to onPostExecute.
                mUpdateInfo = new UpdateInfo();

                byte[] sysData = UpdaterUtils.downLoadUrlData(systemUpdateUrl);
                mUpdateInfo.sysInfo = UpdateInfo.parseSystem(sysData, context.getString(R.string.lang));
                byte[] appData = UpdaterUtils.downLoadUrlData(appUpdateUrl);
                mUpdateInfo.appInfo = UpdateInfo.parseApp(appData, context.getString(R.string.lang));

                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex;
            }
        }
    }
}
