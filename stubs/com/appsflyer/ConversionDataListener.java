/* Stand-in for the AppsFlyer SDK's ConversionDataListener (not served by any registry). */
package com.appsflyer;

import java.util.Map;

public interface ConversionDataListener {
  void onConversionDataLoaded(Map<String, String> conversionData);

  void onConversionFailure(String errorMessage);
}
