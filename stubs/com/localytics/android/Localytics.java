/*
 * Stand-in for the Localytics SDK's static API (not served by any registry). It keeps what the app
 * hands it (events, profile attributes by scope, screens, customer ID, dimensions, the sessions
 * opened and closed) for a test to read, holds an inbox that a test fills, shows in-app messages by
 * asking the messaging listener for their configuration, and schedules its background upload
 * through PlayServicesUtils as the SDK does.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Localytics {
  public enum ProfileScope { APPLICATION, ORGANIZATION }

  public static Context context;
  public static boolean loggingEnabled;
  public static MessagingListenerV2Adapter messagingListener;
  /** Every event tagged: its name, and its attributes when it has some. */
  public static final List<String> events = new ArrayList<>();
  public static final List<String> screens = new ArrayList<>();
  public static final Map<ProfileScope, Map<String, Object>> profile = new EnumMap<>(ProfileScope.class);
  public static final Map<Integer, String> dimensions = new HashMap<>();
  /** The inbox the SDK holds for this user; a test fills it. */
  public static final List<InboxCampaign> inbox = new ArrayList<>();
  /** The configuration of the in-app message on screen, or null. */
  public static InAppConfiguration shownInApp;
  public static String customerId;
  public static int sessionsOpened;
  public static int sessionsClosed;
  public static final List<Intent> intents = new ArrayList<>();

  static final String UPLOAD_TAG = "localytics_upload";

  private Localytics() {
  }

  public static void integrate(Context appContext) {
    context = appContext;
  }

  public static void setLoggingEnabled(boolean enabled) {
    loggingEnabled = enabled;
  }

  public static void setMessagingListener(MessagingListenerV2Adapter listener) {
    messagingListener = listener;
  }

  public static void tagEvent(String event) {
    events.add(event);
  }

  public static void tagEvent(String event, Map<String, String> attributes) {
    events.add(event + attributes);
  }

  public static void tagScreen(String screen) {
    screens.add(screen);
  }

  private static Map<String, Object> scope(ProfileScope scope) {
    Map<String, Object> attributes = profile.get(scope);
    if (attributes == null) {
      attributes = new HashMap<>();
      profile.put(scope, attributes);
    }
    return attributes;
  }

  public static void setProfileAttribute(String attribute, String value, ProfileScope scope) {
    scope(scope).put(attribute, value);
  }

  public static void setProfileAttribute(String attribute, long value, ProfileScope scope) {
    scope(scope).put(attribute, value);
  }

  @SuppressWarnings("unchecked")
  private static Set<Object> set(String attribute, ProfileScope scope) {
    Object value = scope(scope).get(attribute);
    if (!(value instanceof Set)) {
      value = new LinkedHashSet<Object>();
      scope(scope).put(attribute, value);
    }
    return (Set<Object>) value;
  }

  public static void addProfileAttributesToSet(String attribute, String[] values, ProfileScope scope) {
    set(attribute, scope).addAll(Arrays.asList(values));
  }

  public static void addProfileAttributesToSet(String attribute, long[] values, ProfileScope scope) {
    for (long value : values) {
      set(attribute, scope).add(value);
    }
  }

  public static void removeProfileAttributesFromSet(String attribute, String[] values, ProfileScope scope) {
    set(attribute, scope).removeAll(Arrays.asList(values));
  }

  public static void incrementProfileAttribute(String attribute, long value, ProfileScope scope) {
    Object old = scope(scope).get(attribute);
    scope(scope).put(attribute, (old instanceof Long ? (Long) old : 0L) + value);
  }

  public static void decrementProfileAttribute(String attribute, long value, ProfileScope scope) {
    incrementProfileAttribute(attribute, -value, scope);
  }

  public static void deleteProfileAttribute(String attribute, ProfileScope scope) {
    scope(scope).remove(attribute);
  }

  public static void triggerInAppMessage(String event) {
    triggerInAppMessage(event, new HashMap<String, String>());
  }

  /** Shows the message for that event, configured by the messaging listener. */
  public static void triggerInAppMessage(String event, Map<String, String> attributes) {
    InAppConfiguration configuration = new InAppConfiguration();
    if (messagingListener != null) {
      configuration = messagingListener.localyticsWillDisplayInAppMessage(new InAppCampaign(attributes), configuration);
    }
    shownInApp = configuration;
  }

  public static void dismissCurrentInAppMessage() {
    shownInApp = null;
  }

  public static void refreshInboxCampaigns(final InboxRefreshListener listener) {
    final List<InboxCampaign> campaigns = getInboxCampaigns();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.localyticsRefreshedInboxCampaigns(campaigns);
      }
    });
  }

  public static synchronized List<InboxCampaign> getInboxCampaigns() {
    return new ArrayList<>(inbox);
  }

  public static void setInboxCampaignRead(InboxCampaign campaign, boolean read) {
    campaign.read = read;
  }

  public static void setCustomerId(String id) {
    customerId = id;
  }

  public static void setCustomDimension(int dimension, String value) {
    dimensions.put(dimension, value);
  }

  public static String getCustomDimension(int dimension) {
    return dimensions.get(dimension);
  }

  public static void onActivityResume(Activity activity) {
    sessionsOpened++;
  }

  public static void onActivityPause(Activity activity) {
    sessionsClosed++;
  }

  public static void onNewIntent(Activity activity, Intent intent) {
    intents.add(intent);
  }

  /** Hands what is queued to the SDK's background upload task. */
  public static void upload() {
    Bundle extras = new Bundle();
    extras.putInt("events", events.size());
    PlayServicesUtils.scheduleBackgroundTask(context, UploadService.class, UPLOAD_TAG, 0, extras);
  }

  /** The SDK's logger. */
  public static final class Log {
    public static final List<String> errors = new ArrayList<>();

    public static void e(String message) {
      errors.add(message);
      android.util.Log.e("Localytics", message);
    }
  }
}
