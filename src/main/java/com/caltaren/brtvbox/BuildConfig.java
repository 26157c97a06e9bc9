package com.caltaren.brtvbox;

import com.caltaren.app.utils.FakeStethoHelper;
import com.caltaren.app.utils.StethoHelper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.iptvhub.app";
  public static final String FLAVOR = "IptvHubBlue";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.1.2";
  public static final String BUILD_TYPE = "release";
  public static final String APP_NAME = "GAB_IPTVHUB";
  public static final String DATABASE_NAME = "brtvBox.db";
  public static final int DATABASE_VERSION = 42;
  public static final String SENTRY_DSN = "https://<SENTRY_PUBLIC_KEY>@sentry.io/<SENTRY_PROJECT_ID>";
  public static final boolean SENTRY_ENABLE = true;
  public static final String DEFAULT_KEY_LAYOUT = "iptvhub";
  public static final boolean DISABLE_TV = false;
  public static final String FLAVOR_brand = "IptvHub";
  public static final String FLAVOR_color = "Blue";
  public static final int FOCUS_DELAY = 500;
  public static final StethoHelper STETHO = new FakeStethoHelper();
  public static final boolean SUITABLE_FOR_RELEASE = true;
}
