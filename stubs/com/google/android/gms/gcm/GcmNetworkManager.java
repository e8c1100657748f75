/*
 * Stand-in for Play services GCM's GcmNetworkManager (not served by any registry): keeps the
 * scheduled tasks by tag; a task with the same tag replaces the one before only when it says so.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class GcmNetworkManager {
  private static final GcmNetworkManager instance = new GcmNetworkManager();
  /** The scheduled tasks by tag. */
  public final Map<String, OneoffTask> tasks = new LinkedHashMap<>();

  public static GcmNetworkManager getInstance(Context context) {
    return instance;
  }

  public synchronized void schedule(OneoffTask task) {
    if (task.updateCurrent || !tasks.containsKey(task.tag)) {
      tasks.put(task.tag, task);
    }
  }

  public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
    OneoffTask task = tasks.get(tag);
    if (task != null && task.service == service) {
      tasks.remove(tag);
    }
  }
}
