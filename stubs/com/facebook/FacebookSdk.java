/*
 * Stand-in for the Facebook SDK's FacebookSdk (served only with dependencies that are not): keeps
 * the application ID and whether the SDK was initialised, for a test to read.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
  private static String applicationId;
  private static boolean initialized;

  private FacebookSdk() {
  }

  public static void setApplicationId(String id) {
    applicationId = id;
  }

  public static String getApplicationId() {
    return applicationId;
  }

  public static void sdkInitialize(Context context) {
    initialized = context != null;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
