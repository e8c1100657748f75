/*
 * Starts the Facebook SDK and logs purchase events for the app. init posts an InitRunnable to the
 * main looper, so setting the application ID, initializing the SDK and activating the app all run
 * later on the UI thread, whatever thread called init. logPurchaseEvent builds a new
 * AppEventsLogger on each call and does not wait for that init work to finish.
 */
package com.eldelia.UtopiaGL.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.eldelia.UtopiaGL.UtopiaActivity;

import java.math.BigDecimal;
import java.util.Currency;

public class utFacebook {
	

	protected static class InitRunnable implements Runnable {
		  private final String _appID;

		  public InitRunnable(final String appID) {
			super();
			_appID = appID;
		  }

		  @Override
		  public void run() {
			  UtopiaActivity.logDebug("FB init : " + _appID);
			  // The application ID is set first, then the SDK is initialized, and the app is
			  // activated only after that.
			  FacebookSdk.setApplicationId(_appID); 
			  FacebookSdk.sdkInitialize(UtopiaActivity.thiz.getApplicationContext());
			  AppEventsLogger.activateApp(UtopiaActivity.thiz.getApplication(), _appID);  
		  }
	}

	public static void init(final String appID) {
		// post returns at once, so the SDK is not yet initialized when init returns.
		new Handler(Looper.getMainLooper()).post(new InitRunnable(appID));
	}
	
	public static void logPurchaseEvent(double purchaseAmount, String currencyCode, String controlName) {
		UtopiaActivity.logDebug("FB logPurchaseEvent : " + purchaseAmount + " : " + currencyCode);
		AppEventsLogger logger = AppEventsLogger.newLogger(UtopiaActivity.thiz);
		// Currency.getInstance throws IllegalArgumentException when the code is not an ISO 4217
		// currency code; a code such as "USD" works, and the double amount is wrapped as a
		// BigDecimal.
		logger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currencyCode));
	}
}
