/* Stand-in for Play services GCM's GcmTaskService (not served by any registry). */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
