/*
 * Wraps a handful of AppsFlyer SDK calls behind one static active flag. start has to run first: it
 * derives a user ID from DeviceUuidFactory, configures the library, asks for conversion data whose
 * results are only logged, and then sets the flag. trackInstall, event and currencyCode do nothing
 * until start has run, and again after free clears the flag. Every call reaches the application
 * context through UtopiaActivity.thiz, so that activity must exist before start and before any
 * tracking call.
 */
package com.eldelia.UtopiaGL.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.ConversionDataListener;
import com.eldelia.UtopiaGL.DeviceUuidFactory;
import com.eldelia.UtopiaGL.UtopiaActivity;

import java.util.Map;

public class utAppsFlyerImpl {

    public static boolean IsActive() {
    	return m_isActive;
      }

  public static void start() {

    // Get the device ID from the DeviceUuidFactory.
    DeviceUuidFactory dif = new DeviceUuidFactory(UtopiaActivity.thiz.getApplicationContext());
    // The device UUID in string form becomes the AppsFlyer user ID, so every AppsFlyer report from
    // this install carries the same ID.
    String deviceId = dif.getDeviceUuid().toString();

    AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
    AppsFlyerLib.setAppUserId(deviceId);
    // Request the conversion data
    AppsFlyerLib.getConversionData(UtopiaActivity.thiz.getApplicationContext(), new ConversionDataListener() {
        @Override
        public void onConversionDataLoaded(Map<String, String> conversionData) {
            // Each returned attribute is logged on its own line under the AppsFlyerTest tag, and
            // nothing is kept, so no other method can see the conversion data.
            for (String attrName : conversionData.keySet())
                Log.d("AppsFlyerTest", "attribute: " + attrName + " = " + conversionData.get(attrName));
        }

        @Override
        public void onConversionFailure(String errorMessage) {
            Log.d("AppsFlyerTest", "error getting conversion data: " + errorMessage);
        }
    });

    // The flag is set only after the setup calls return, so if any of them throws, the module
    // stays inactive and the tracking calls stay no-ops.
    m_isActive = true;
  }

  public static void free() {
    // On an inactive module this returns at once; otherwise it only clears the flag, and nothing
    // is sent to AppsFlyer itself.
    if (!m_isActive) return;

    m_isActive = false;
  }

  public static void trackInstall() {
    if (!m_isActive) return;

    AppsFlyerLib.sendTracking(UtopiaActivity.thiz.getApplicationContext());
  }

  public static void event(String event, String value) {
    if (!m_isActive) return;

    AppsFlyerLib.sendTrackingWithEvent(UtopiaActivity.thiz.getApplicationContext(), event, value);
  }

  public static void currencyCode(String currencyCode) {
    if (!m_isActive) return;

    AppsFlyerLib.setCurrencyCode(currencyCode);
  }

  //******************************************
  // Member variables
  //******************************************
  private static boolean m_isActive = false;
}
