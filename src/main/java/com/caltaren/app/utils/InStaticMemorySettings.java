/*
 * Holds process-wide feature and network-check values as public mutable static fields that any
 * code may overwrite; each new process starts them at these defaults, or at null.
 */
package com.caltaren.app.utils;

/**
 * Feature switch values kept in static memory.
 */
public class InStaticMemorySettings {
	public static int genericBox = 1;
	public static String defaultKeyLayout;
	public static String playerUserAgent;
	public static String pvrUserAgent;
	public static int hwAlphaBug = 1;
	public static String internetCheckUrl;
	public static int vpnCheckHeadRequestTryCount = 3;
	public static int vpnCheckHeadRequestTimeout = 2000;
	public static float vpnCheckHeadRequestTimeoutGrowFactor = 1.0f;
	public static int vpnCheckHeadRequestMaxTryCountTime = 4000;
}
