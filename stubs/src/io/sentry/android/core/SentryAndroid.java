/*
 * Stand-in for the Sentry Android SDK's entry point (io.sentry:sentry-android-core), which sends
 * crash reports to a service that can't be reached from here. It takes the options the app sets
 * and sends nothing.
 */
package io.sentry.android.core;

import android.content.Context;

public final class SentryAndroid {

    public interface OptionsConfiguration<T> {
        void configure(T options);
    }

    private SentryAndroid() {
    }

    public static void init(Context context, OptionsConfiguration<SentryAndroidOptions> configuration) {
        configuration.configure(new SentryAndroidOptions());
    }
}
