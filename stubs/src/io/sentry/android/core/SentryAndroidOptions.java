/*
 * Stand-in for the Sentry Android SDK's options (io.sentry:sentry-android-core): holds what the
 * app sets.
 */
package io.sentry.android.core;

public class SentryAndroidOptions {
    private String dsn;
    private boolean enableSessionTracking;

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public void setEnableSessionTracking(boolean enableSessionTracking) {
        this.enableSessionTracking = enableSessionTracking;
    }
}
