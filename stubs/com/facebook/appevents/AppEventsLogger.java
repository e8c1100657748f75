/*
 * Stand-in for the Facebook SDK's AppEventsLogger (served only with dependencies that are not):
 * keeps which application was activated and every purchase logged, for a test to read.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
  /** The application ID of the last activation, or null. */
  public static String activatedAppId;
  /** Every purchase logged, as amount and currency code. */
  public static final List<String> purchases = new ArrayList<>();

  private AppEventsLogger() {
  }

  public static void activateApp(Application application, String applicationId) {
    if (application != null && FacebookSdk.isInitialized()) {
      activatedAppId = applicationId;
    }
  }

  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
    purchases.add(purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
  }
}
