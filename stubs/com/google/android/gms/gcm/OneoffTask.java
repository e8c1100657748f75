/* Stand-in for Play services GCM's OneoffTask (not served by any registry): what a task is to run. */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask {
  public final Class<? extends GcmTaskService> service;
  public final String tag;
  public final long windowStart;
  public final long windowEnd;
  public final int requiredNetwork;
  public final boolean updateCurrent;
  public final boolean requiresCharging;
  public final Bundle extras;

  OneoffTask(Builder b) {
    service = b.service;
    tag = b.tag;
    windowStart = b.windowStart;
    windowEnd = b.windowEnd;
    requiredNetwork = b.requiredNetwork;
    updateCurrent = b.updateCurrent;
    requiresCharging = b.requiresCharging;
    extras = b.extras;
  }

  public static class Builder {
    Class<? extends GcmTaskService> service;
    String tag;
    long windowStart;
    long windowEnd;
    int requiredNetwork;
    boolean updateCurrent;
    boolean requiresCharging;
    Bundle extras;

    public Builder setService(Class<? extends GcmTaskService> s) { service = s; return this; }
    public Builder setExecutionWindow(long start, long end) { windowStart = start; windowEnd = end; return this; }
    public Builder setTag(String t) { tag = t; return this; }
    public Builder setUpdateCurrent(boolean u) { updateCurrent = u; return this; }
    public Builder setRequiredNetwork(int n) { requiredNetwork = n; return this; }
    public Builder setRequiresCharging(boolean c) { requiresCharging = c; return this; }
    public Builder setExtras(Bundle e) { extras = e; return this; }

    /**
     * Only service and tag are checked here; unlike Play services, whose OneoffTask builder also
     * rejects a task with no execution window set, this build accepts one.
     */
    public OneoffTask build() {
      if (service == null || tag == null) {
        throw new IllegalArgumentException("a task needs a service and a tag");
      }
      return new OneoffTask(this);
    }
  }
}
