/*
 * Wraps android.util.Log with level filtering and an optional caller tag. Each v/d/i/w/e/wtf
 * overload goes through print, which appends the calling frame and writes with Log.println. As the
 * constants stand, __LOG_LEVEL 0 makes __ENABLE_LOG false, so print, trace and
 * throwRuntime(String) return at once and nothing is logged.
 */
package com.caltaren.app.utils;

import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public final class Logger {
	public final static int __LOG_LEVEL = 0;
	/**
	 * Logging is on only when __LOG_LEVEL is 10 or more.
	 */
	public final static boolean __ENABLE_LOG = __LOG_LEVEL >= 10; // Log is enable
	public final static boolean __ENABLE_TRACING = true;
	public final static String __TAG = "DEV"; // May add global tag
	public final static String __TIME_TAG = "TIME";

	public static void v() {
		print("", __TAG, Log.VERBOSE, null);
	}

	public static void d() {
		print("", __TAG, Log.DEBUG, null);
	}

	public static void i() {
		print(null, __TAG, Log.INFO, null);
	}

	public static void w() {
		print(null, __TAG, Log.WARN, null);
	}

	public static void e() {
		print(null, __TAG, Log.ERROR, null);
	}

	public static void wtf() {
		print(null, __TAG, Log.ASSERT, null);
	}

	public static void throwRuntime() {
	}

	public static void v(String str) {
		print(str, __TAG, Log.VERBOSE, null);
	}

	public static void d(String str) {
		print(str, __TAG, Log.DEBUG, null);
	}

	public static void i(String str) {
		print(str, __TAG, Log.INFO, null);
	}

	public static void w(String str) {
		print(str, __TAG, Log.WARN, null);
	}

	public static void e(String str) {
		print(str, __TAG, Log.ERROR, null);
	}

	public static void wtf(String str) {
		print(str, __TAG, Log.ASSERT, null);
	}

	public static void throwRuntime(String str) {
		if (!__ENABLE_LOG) return;

		RuntimeException rx = new RuntimeException();
		rx.fillInStackTrace();

		throwRuntime(rx);
	}

	public static void throwRuntime(Throwable throwable) {
		if (throwable != null) {
			throwable.printStackTrace();
		}
	}

	public static void print(String str, String tag, int level, Throwable throwable) {
		if (!__ENABLE_LOG) return;
		if (level < __LOG_LEVEL) return;

		if (str == null) {
			str = "";
		}

		if (__ENABLE_TRACING) {
			RuntimeException rx = new RuntimeException();
			rx.fillInStackTrace();

			StackTraceElement[] ste = rx.getStackTrace();

			// ste[0] is print and ste[1] the public wrapper, so ste[2] is the code that called the
			// wrapper; the text after that frame's last '.' is appended.
			if (ste.length > 2) {
				str += " <-- "
						+ ste[2].toString().substring(ste[2].toString().lastIndexOf('.')
						+ 1);
			}
		}

		Log.println(level, tag, str);

		// ASSERT-level messages also print the given throwable's stack trace, if there is one.
		if (level == Log.ASSERT) {
			throwRuntime(throwable);
		}
	}

	public static void t(long start) {
	}

	/**
	 * Logs the milliseconds elapsed since start, a System.currentTimeMillis() value.
	 */
	public static void logTime(long start) {
		// Example: a start taken 250 ms earlier logs "250 ms" under the TIME tag at DEBUG.
		print((System.currentTimeMillis() - start) + " ms", __TIME_TAG, Log.DEBUG, null);
	}

	public static void trace() {
		if (!__ENABLE_LOG) return;

		RuntimeException rx = new RuntimeException();
		rx.fillInStackTrace();

		// Logs a fresh exception so that its stack trace shows the call path to here.
		Log.d(__TAG, "", rx);
	}

	public static void printObject(final Object obj) {
		if (obj == null) return;

		if (obj instanceof Intent) {
			final Intent intent = (Intent) obj;
			String str = "";
			try {
				Method toInsecureStringMethod = Intent.class.getDeclaredMethod("toInsecureString");
				str += ((String) toInsecureStringMethod.invoke(intent));
				str += intent.getExtras();
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
