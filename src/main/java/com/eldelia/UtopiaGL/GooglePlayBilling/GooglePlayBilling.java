/*
 * Bridges Google Play in-app billing to the native engine through JNILib: it fetches prices, runs
 * purchase flows and restores earlier purchases. Each public entry point posts a Runnable to a
 * shared Handler, which calls the IabHelper. IabHelper listeners then either report straight to
 * JNILib or queue a result Runnable through UtopiaActivity.thiz.queueEvent. Purchases and restored
 * items are sent to utServerReceiptVerifier first, and the native side learns the outcome only in
 * the verification callbacks. State lives in static queues and flags, so init() must create the
 * helper before price, purchase or restore requests can succeed.
 */
package com.eldelia.UtopiaGL.GooglePlayBilling;

import android.content.Intent;
import android.os.Handler;

import com.eldelia.UtopiaGL.DeviceUtils;
import com.eldelia.UtopiaGL.GooglePlayBilling.util.IabHelper;
import com.eldelia.UtopiaGL.GooglePlayBilling.util.IabResult;
import com.eldelia.UtopiaGL.GooglePlayBilling.util.Inventory;
import com.eldelia.UtopiaGL.GooglePlayBilling.util.Purchase;
import com.eldelia.UtopiaGL.GooglePlayBilling.util.SkuDetails;
import com.eldelia.UtopiaGL.HashMapWithDefaultValue;
import com.eldelia.UtopiaGL.JNILib;
import com.eldelia.UtopiaGL.ReceiptValidation.utReceiptVerificationResult;
import com.eldelia.UtopiaGL.ReceiptValidation.utServerReceiptVerifier;
import com.eldelia.UtopiaGL.UtopiaActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GooglePlayBilling 
{
	/**
	 * Created by init() and cleared by free(); every runnable checks it for null and reports a
	 * failure instead of calling it.
	 */
	private static IabHelper _iabHelper;
	/**
	 * Built when the class loads, so posted runnables run on the looper of the thread that first
	 * touched this class.
	 */
	private static Handler _handler = new Handler();
	private static final int RC_REQUEST = 10001; // arbitrary code, used to identify activity result
	/**
	 * Set before a price query is posted and cleared when it ends or fails; while true, both SKU
	 * queues refuse new IDs.
	 */
	private static boolean _isRequestingSKUDetails;
	private static List<String> _requestSKUDetailsProductsQueue = new ArrayList<String>();
	private static List<String> _requestSKUDetailsSubscriptionsQueue = new ArrayList<String>();
	private static List<String> _restoreQueue = new ArrayList<String>();
	/**
	 * Product IDs from the restore queue that the inventory says are owned; one receipt check is
	 * started for each, and the restore finishes when the response count equals its size.
	 */
	private static List<String> _restoreValidationQueue = new ArrayList<String>();
	
	/**
	 * Caches details of every SKU whose price was fetched, so a verified purchase can log its
	 * price and currency code later.
	 */
	private static HashMap<String, SkuDetails> _skuDetailsMap = new HashMap<String, SkuDetails>();
	
	/** Maps Google Play response codes to Utopia equivalents */
	private static HashMapWithDefaultValue<Integer, Integer> _utopiaIAPResponseMap = new HashMapWithDefaultValue<Integer, Integer>(JNILib.utopiaGetIAPFailureID())
	{
		{
			// Codes not listed here fall back to the failure ID passed as the map's default; 6 and
			// -1003 map to that same ID explicitly.
			put(IabHelper.BILLING_RESPONSE_RESULT_OK, JNILib.utopiaGetIAPSuccessID() );
			put(6, JNILib.utopiaGetIAPFailureID() );
		    put(IabHelper.IABHELPER_USER_CANCELLED, JNILib.utopiaGetIAPCancelledID() );
		    put(7, JNILib.utopiaGetIAPAlreadyOwnedID() );
		    put(-1003, JNILib.utopiaGetIAPFailureID() );
	   }
	};
	
	private static IabHelper.QueryInventoryFinishedListener _requestSKUDetailsListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			// A null inventory skips the price updates, but native code is still told the request
			// is complete, so it never waits forever.
			if (inventory != null)
			{
				for (String productID : _requestSKUDetailsProductsQueue)
				{
					if (inventory.hasDetails(productID))
					{
						SkuDetails skuDetails = inventory.getSkuDetails(productID);
						JNILib.utopiaSetIAPPrice(productID, skuDetails.getPrice(), (float)skuDetails.getPriceDouble());
						_skuDetailsMap.put(productID, skuDetails);
					}
				}				
				for (String productID : _requestSKUDetailsSubscriptionsQueue)
				{
					if (inventory.hasDetails(productID))
					{
						SkuDetails skuDetails = inventory.getSkuDetails(productID);
						JNILib.utopiaSetIAPPrice(productID, skuDetails.getPrice(), (float)skuDetails.getPriceDouble());
						JNILib.utopiaSetSubscriptionPeriod(productID, skuDetails.getSubscriptionPeriod());
						_skuDetailsMap.put(productID, skuDetails);
					}
				}
			}
			// Queues are cleared and the flag reset only after the native callback, so IDs added
			// during the query are refused rather than lost midway.
			JNILib.utopiaRequestSKUDetailsComplete();
			_requestSKUDetailsProductsQueue.clear();
			_requestSKUDetailsSubscriptionsQueue.clear();
			_isRequestingSKUDetails = false;
		}		
	};
	
	private static IabHelper.QueryInventoryFinishedListener _restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			// The constructor copies the restore queue, so clearing the shared list on the next
			// line doesn't empty the list the runnable will read later.
			UtopiaActivity.thiz.queueEvent(new RestoreIAPPurchasesCompleteRunnable(result, inventory, _restoreQueue));
			_restoreQueue.clear();
		}		
	};
	
	
	/**
	 * Turns an inventory query result into a restore outcome; the one-argument form keeps an empty
	 * product list, so only the failure branches of run() can apply.
	 */
	private static class RestoreIAPPurchasesCompleteRunnable implements Runnable
	{
		private IabResult result;
		private List<String> restoreQueue = new ArrayList<String>();
		private Inventory inventory;
		
		RestoreIAPPurchasesCompleteRunnable(IabResult res)
		{
			result = res;
		}
		
		RestoreIAPPurchasesCompleteRunnable(IabResult res, Inventory inv, List<String> restQueue)
		{
			if (restQueue != null && restQueue.isEmpty() == false)
			{
				restoreQueue = new ArrayList<String>(restQueue);
			}
			inventory = inv;
			result = res;	
			// Seeds the shared restore flag with the query's success; the verification callback
			// can only lower it to false.
			mRestoreSuccess = result.isSuccess();
		}
		
		@Override
		public void run()
		{
			// Duplicate IDs in the restore queue are each added and verified, and each response
			// counts, so the final count still matches the queue size.
			if (result.isSuccess() && restoreQueue.isEmpty() == false)
			{
				for (String productID : restoreQueue)
				{
					if (inventory.hasPurchase(productID))						
					{
						_restoreValidationQueue.add(productID);						
					}
				}
				// Nothing owned matched the requested IDs, so the restore is reported as
				// successful with no message.
				if (_restoreValidationQueue.isEmpty())
				{
					JNILib.utopiaRestoreIAPPurchasesComplete(true, null);
				}
				else
				{
					for (String productID : _restoreValidationQueue)
					{
						if (inventory.hasPurchase(productID))
						{
							utServerReceiptVerifier.VerifyReceipt(inventory.getPurchase(productID), _restoreVerificationComplete);
						}
					}
				}
			}
			else if (result.isFailure())
			{
				JNILib.utopiaRestoreIAPPurchasesComplete(false, result.getMessage());												
			}
			else
			{
				// Reached when the query succeeded but no IDs were queued for restore.
				JNILib.utopiaRestoreIAPPurchasesComplete(false, "Restore queue empty");
			}
		}
	}
	
	
	/**
	 * Starts the inventory query for a restore; if there is no helper or the helper throws, it
	 * reports response 6, which the map turns into the failure ID.
	 */
	private static class RestorePurchasesRunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if (_iabHelper != null)
				{
					_iabHelper.queryInventoryAsync(_restoreInventoryListener);
				}
				else
				{
					IabResult result = new IabResult(6, "Billing service invalid");	
					UtopiaActivity.thiz.queueEvent(new RestoreIAPPurchasesCompleteRunnable(result));
				}
			}
			catch (IabHelper.IabAsyncInProgressException e)
			{
				UtopiaActivity.logError("Caught exception in RestorePurchasesRunnable");

				if (UtopiaActivity.isDebugBuild())
				{
					e.printStackTrace();
				}

				IabResult result = new IabResult(6, "Caught exception : IabAsyncInProgressException");	
				UtopiaActivity.thiz.queueEvent(new RestoreIAPPurchasesCompleteRunnable(result));
			}
			catch (IllegalStateException e)
			{
				UtopiaActivity.logError("Caught exception in RestorePurchasesRunnable");

				if (UtopiaActivity.isDebugBuild())
				{
					e.printStackTrace();
				}

				IabResult result = new IabResult(6, "Caught exception : IabAsyncInProgressException");	
				UtopiaActivity.thiz.queueEvent(new RestoreIAPPurchasesCompleteRunnable(result));				
			}
		}
	}
	
	/**
	 * Launches either the in-app or the subscription purchase flow for one product; every failure
	 * to launch is reported as response 6 with no expiry and no trial.
	 */
	private static class LaunchPurchaseRunnable implements Runnable
	{
		
		private final String _productID;
		private final boolean _isSubscription;
		
		/**
		 * Runnable to launch an IAP purchase flow
		 * @param productID
		 * @param isSubscription true if subscription, false if inapp
		 */
		LaunchPurchaseRunnable(String productID, boolean isSubscription)
		{
			_productID = productID;
			_isSubscription = isSubscription;
		}
		
		@Override
		public void run()
		{
			// Called before either flow starts, including when the helper is missing.
			DeviceUtils.DisableNextInfoAlert();
			
			try
			{			
				if (_iabHelper != null)
				{
					if (_isSubscription)
					{
						_iabHelper.launchSubscriptionPurchaseFlow(UtopiaActivity.thiz, _productID, RC_REQUEST, _purchaseFinishedListener);
					}
					else
					{
						_iabHelper.launchPurchaseFlow(UtopiaActivity.thiz, _productID, RC_REQUEST, _purchaseFinishedListener);
					}
				}
				else
				{
					UtopiaActivity.thiz.queueEvent(new PurchaseResponseRunnable(6, _productID, _isSubscription ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP, "Billing service invalid", 0, false, null) );
				}
			}
			catch (IabHelper.IabAsyncInProgressException e)
			{
				UtopiaActivity.logError("Caught exception in LaunchPurchaseRunnable");

				if (UtopiaActivity.isDebugBuild())
				{
					e.printStackTrace();
				}
				
				UtopiaActivity.thiz.queueEvent(new PurchaseResponseRunnable(6, _productID, _isSubscription ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP, "Caught exception : IabAsyncInProgressException", 0, false, null) );
			}
			catch (IllegalStateException e)
			{
				UtopiaActivity.logError("Caught exception in LaunchPurchaseRunnable");

				if (UtopiaActivity.isDebugBuild())
				{
					e.printStackTrace();
				}
				
				UtopiaActivity.thiz.queueEvent(new PurchaseResponseRunnable(6, _productID, _isSubscription ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP, "Caught exception : IabAsyncInProgressException", 0, false, null) );
			}
			
		}
	}
	
	/**
	 * Carries one purchase outcome to native code; the Google Play code is converted through the
	 * response map at construction, so run() only forwards the mapped ID.
	 */
	private static class PurchaseResponseRunnable implements Runnable
	{
		private int responseID;
		private Purchase purchase;
		private String errorMessage; //set if failure
		private String productID;
		private String purchaseType;
		private long expiryTimeMillisSinceEpoch;
		private boolean isTrialPeriod;
		
		PurchaseResponseRunnable(int googlePlayResponse, String productID, String purchaseType, String error, long expiryTimeMillisSinceEpoch, boolean isTrialPeriod, Purchase purch)
		{
			responseID = _utopiaIAPResponseMap.get(googlePlayResponse);
			this.productID = productID;
			errorMessage = error;
			this.purchaseType = purchaseType;
			this.expiryTimeMillisSinceEpoch = expiryTimeMillisSinceEpoch;
			this.isTrialPeriod = isTrialPeriod;
			purchase = purch;
		}
		
		@Override
		public void run()
		{
			// Only ITEM_TYPE_SUBS takes the subscription path, which also passes expiry and trial
			// data; any other type is completed as a plain in-app transaction.
			if (purchaseType.equals(IabHelper.ITEM_TYPE_SUBS))
			{
				JNILib.utopiaCompleteIAPSubscriptionTransaction(responseID, productID, errorMessage, expiryTimeMillisSinceEpoch, isTrialPeriod, true);
			}
			else
			{
				JNILib.utopiaCompleteIAPTransaction(responseID, productID, errorMessage, true);
			}
		}
	}

	/**
	 * Runs the price query for both SKU queues; any exception, or a missing helper, clears the
	 * in-progress flag so later requests are not blocked.
	 */
	private static class RequestSKUDetailsRunnable implements Runnable
	{
		RequestSKUDetailsRunnable()
		{
			
		}
		
		@Override
		public void run()
		{
			try
			{
				if (_iabHelper != null)
				{
					_iabHelper.queryInventoryAsync(true, _requestSKUDetailsProductsQueue, _requestSKUDetailsSubscriptionsQueue, _requestSKUDetailsListener);
				}
				else
				{
					_isRequestingSKUDetails = false;
				}
			}
			catch (Exception e)
			{
				UtopiaActivity.logError("Caught exception in RequestSKUDetailsRunnable");

				if (UtopiaActivity.isDebugBuild())
				{
					e.printStackTrace();
				}

				_isRequestingSKUDetails = false;
			}
		}
	}
	
	private static IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult res, Purchase purchase, String productID, String purchaseType)
		{
			// A purchase counts as made only if a Purchase object came back and the result
			// succeeded; even then the receipt must pass server verification before native code
			// hears of it.
			if (purchase != null && res.isSuccess()) //Success
			{
				utServerReceiptVerifier.VerifyReceipt(purchase, new utServerReceiptVerifier.OnVerificationCompleteDelegate()
				{
					@Override
					public void onVerificationComplete(utReceiptVerificationResult result, String productID, String purchaseType, long expiryTime, boolean isTrialPeriod, Purchase purchase)
					{
						JNILib.utopiaOnReceiptValidationComplete(result.isSuccess(), result.getMessage());
						StringBuilder err = null;
						
						if (result.isFailure() == true)
						{
							err = new StringBuilder("Validation fail: ");
							// The message is wrapped in brackets only if it is shorter than 126
							// characters; otherwise only the "Validation fail: " prefix is sent.
							if (result.getMessage().length() < 126)
							{
								err.append("[").append(result.getMessage()).append("]");
							}
						}
						else 
						{
							if (result.isSuccess())
							{
								// Logging needs cached SkuDetails, so a purchase whose price was
								// never fetched is verified and completed but not logged.
								if (_skuDetailsMap.containsKey(productID) == true)
								{
									SkuDetails skuDetails = _skuDetailsMap.get(productID);
									String value = String.valueOf(skuDetails.getPriceDouble());
									if (UtopiaActivity.thiz != null)
									{
										UtopiaActivity.thiz.LogPurchaseEvent(skuDetails.getPriceCurrencyCode(), value, productID);
									}
								}
							}							
						}
						
						// The response code comes from the verification result, not the purchase,
						// so a failed receipt check maps to a failure even after a successful
						// purchase.
						UtopiaActivity.thiz.queueEvent( new PurchaseResponseRunnable( result.getResponse(),
																					  productID,
																					  purchaseType,
																					  err == null ? null : err.toString(),
																				      expiryTime,
																				      isTrialPeriod,
																				      purchase));
						
					}
				});				
			}
			else
			{
				StringBuilder err = new StringBuilder("Purchase fail: ");
				// Same 126-character cap, for example "Purchase fail: [cancelled]" when the
				// message is short; expiry is 0 and trial false.
				if (res.getMessage().length() < 126)
				{
					err.append("[").append(res.getMessage()).append("]");
				}
				UtopiaActivity.thiz.queueEvent(new PurchaseResponseRunnable(res.getResponse(), productID, purchaseType, err.toString(), 0, false, purchase) );
			}
		}
	};
	
	/**
	 * Makes restore verification callbacks update the counter, the failure list and the success
	 * flag one at a time.
	 */
	private final static Object LOCK = new Object();
	private static List<utReceiptVerificationResult> mFailedRestoreResults = new ArrayList<utReceiptVerificationResult>();
	private static boolean mRestoreSuccess;
	private static int mNumRestoreResponses;	
	
	/**
	 * Collects one verification result per product in the restore validation queue and sends the
	 * combined restore outcome to native code when the last one arrives.
	 */
	private static utServerReceiptVerifier.OnVerificationCompleteDelegate _restoreVerificationComplete = new utServerReceiptVerifier.OnVerificationCompleteDelegate()
	{
		@Override
		public void onVerificationComplete(utReceiptVerificationResult result, String productID, String purchaseType, long expiryTime, boolean isTrialPeriod, Purchase purchase)
		{
			synchronized (LOCK)
			{
				JNILib.utopiaOnReceiptValidationComplete(result.isSuccess(), result.getMessage());
				
				if (result.isSuccess())
				{	
					// Verified in-app items restore by ID alone; any other type is treated as a
					// subscription and also passes expiry and trial data.
					if (purchaseType.equals(IabHelper.ITEM_TYPE_INAPP))
					{
						JNILib.utopiaRestoreSingleIAP(productID);	
					}
					else
					{
						JNILib.utopiaRestoreSingleIAPSubscription(productID, expiryTime, isTrialPeriod);
					}
				}
				else
				{
					mFailedRestoreResults.add(result);
					mRestoreSuccess = false;
				}

				mNumRestoreResponses++;
				if (mNumRestoreResponses == _restoreValidationQueue.size())
				{
					StringBuilder err = null;
					if (mRestoreSuccess == false)
					{
						err = new StringBuilder("Validation fail: ");
						for (utReceiptVerificationResult res : mFailedRestoreResults)
						{
							// Adds each bracketed message while the total stays under 128
							// characters. For example, with the 17-character prefix, a
							// 100-character message gives 17+100+2=119 and is added, but a
							// following 20-character one would give 119+20+2=141 and is skipped.
							if ((err.length() + res.getMessage().length() + 2) < 128)
							{
								err.append("[").append(res.getMessage()).append("]");
							}
						}
					}
										
					JNILib.utopiaRestoreIAPPurchasesComplete(mRestoreSuccess, err != null ? err.toString() : null);
					// Resetting the queue, failures and counter lets the next restore count from
					// zero; the success flag is instead reseeded by the next inventory result.
					_restoreValidationQueue.clear();
					mFailedRestoreResults.clear();
					mNumRestoreResponses = 0;
				}
			}
		}
	};
	
	public static String getLocalizedPriceString(float price)
	{
		// Formats with the default locale's currency; for example, 4.99 in a US locale becomes
		// "$4.99".
		return NumberFormat.getCurrencyInstance().format(price);
	}
	
	/**
	 * init - Creates the IAB helper and starts its setup.
	 */
	public static void init()
	{
		// Calling it a second time only logs an error; free() must run first before a new helper
		// can be made.
		if (_iabHelper == null)
		{
			_iabHelper = new IabHelper(UtopiaActivity.thiz);
			_iabHelper.enableDebugLogging(true, UtopiaActivity.LOG_TAG);
			_iabHelper.startSetup();
		}
		else
		{
			UtopiaActivity.logError("GooglePlayBilling - init called when IABHelper already inited or set up");
		}
	}
	
	public static void free()
	{
		if (_iabHelper != null)
		{
			try
			{
				_iabHelper.dispose();
			}
			catch (Exception e)
			{
				UtopiaActivity.logError("GooglePlayBilling free() - Failed to free IABHelper");

				if (UtopiaActivity.isDebugBuild())
				{
					e.printStackTrace();
				}
			}
		}
		
		// Cleared even when dispose throws, so a later init() always builds a fresh helper.
		_iabHelper = null;
	}

	public static boolean handleActivityResult(int request, int response, Intent data)
	{
		// Returns false when no helper exists, so the caller can still handle the activity result
		// itself.
		return _iabHelper != null && _iabHelper.handleActivityResult(request, response, data);
	}
	
	public static boolean isRequestingSKUDetails()
	{
		return _isRequestingSKUDetails;
	}
	
	public static void addToRequestSKUDetailsProductsQueue(String productID)
	{
		// IDs added while a query is running are dropped without notice, not held for the next
		// request.
		if (!_isRequestingSKUDetails)
		{
			_requestSKUDetailsProductsQueue.add(productID);
		}
	}
	
	public static void addToRequestSKUDetailsSubscriptionsQueue(String productID)
	{
		if (!_isRequestingSKUDetails)
		{
			_requestSKUDetailsSubscriptionsQueue.add(productID);
		}
	}
	
	public static void requestSKUDetails()
	{
		if (_iabHelper != null)
		{
			if (!_isRequestingSKUDetails)
			{
				// The flag is set before posting, so add calls made before the runnable runs are
				// already refused.
				_isRequestingSKUDetails = true;
				
				_handler.post(new RequestSKUDetailsRunnable());
			}
		}
		else
		{
			UtopiaActivity.logError("requestSKUDetails called when IABHelper is not inited.");
		}
	}
	
	public static void launchIAPPurchaseFlow(String productID, boolean isSubscription)
	{
		// Not checked for a missing helper here; LaunchPurchaseRunnable reports that case as a
		// failed transaction.
		_handler.post(new LaunchPurchaseRunnable(productID, isSubscription));
	}
	
	public static void addToRestoreQueue(String productID)
	{
		// Restore IDs are not guarded by any flag; they accumulate until the inventory listener
		// copies and clears them.
		_restoreQueue.add(productID);
	}
	
	public static void restorePurchases()
	{
		// The restore query starts 500 ms after the call instead of at once.
		_handler.postDelayed(new RestorePurchasesRunnable(), 500);
	}
	
}
