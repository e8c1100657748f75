/*
 * Stand-in for the AppsFlyer SDK's static API (not served by any registry): keeps the key, user
 * ID, currency and every tracking call, and answers a conversion-data request from the attribution
 * data it holds (none, so a failure, unless a test gives some).
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {
  public static String key;
  public static String userId;
  public static String currencyCode;
  /** Every tracking call: "install", or "event:value". */
  public static final List<String> tracked = new ArrayList<>();
  /** The attribution data the SDK holds for this install; null when it has none. */
  public static Map<String, String> attribution;

  private AppsFlyerLib() {
  }

  public static void setAppsFlyerKey(String devKey) {
    key = devKey;
  }

  public static void setAppUserId(String id) {
    userId = id;
  }

  public static void setCurrencyCode(String code) {
    currencyCode = code;
  }

  public static void getConversionData(Context context, ConversionDataListener listener) {
    if (attribution == null) {
      listener.onConversionFailure("no attribution data");
    } else {
      listener.onConversionDataLoaded(attribution);
    }
  }

  public static void sendTracking(Context context) {
    tracked.add("install");
  }

  public static void sendTrackingWithEvent(Context context, String event, String value) {
    tracked.add(event + ":" + value);
  }
}
