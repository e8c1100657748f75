/*
 * Stand-in for the Localytics SDK's ManifestUtil (not served by any registry): answers from the
 * app's real manifest through the PackageManager.
 */
package com.localytics.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

final class ManifestUtil {
  private ManifestUtil() {
  }

  static void enableClassInManifest(Context context, Class<?> component) {
    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  private static ServiceInfo[] services(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
      return info.services != null ? info.services : new ServiceInfo[0];
    } catch (PackageManager.NameNotFoundException e) {
      return new ServiceInfo[0];
    }
  }

  static boolean isServiceInManifest(Context context, String serviceName) {
    for (ServiceInfo service : services(context)) {
      if (service.name.equals(serviceName)) {
        return true;
      }
    }
    return false;
  }

  static boolean isServiceSubclassedInManifest(Context context, String serviceName) {
    for (ServiceInfo service : services(context)) {
      try {
        Class<?> declared = Class.forName(service.name);
        Class<?> base = Class.forName(serviceName);
        if (base.isAssignableFrom(declared)) {
          return true;
        }
      } catch (ClassNotFoundException | NullPointerException e) {
        // not a class of this app
      }
    }
    return false;
  }
}
