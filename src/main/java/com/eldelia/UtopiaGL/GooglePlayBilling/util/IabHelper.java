/*
 * Drives the Play Store in-app billing service: it binds the service, queries owned purchases and
 * listing details, and starts the buy screen. startSetup binds the service, and the connection
 * callback marks setup done only after in-app billing is confirmed supported; every operation
 * first checks that flag. mAsyncOperation admits one operation at a time: a query takes it on the
 * caller's thread and releases it on the main thread before its listener runs. A purchase holds it
 * until the caller forwards the activity result to handleActivityResult or the launch fails. The
 * purchase fields saved at launch are what handleActivityResult uses to match and report the
 * result.
 */
package com.eldelia.UtopiaGL.GooglePlayBilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service: binds it, queries the inventory on a
 * background thread and runs the buy flow. One asynchronous operation runs at a time, and every
 * listener is called on the main thread.
 */
public class IabHelper {
    /**
     * Zero is the billing service's success code; the negative codes are this helper's own, used
     * for failures on the app side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings passed to the service; they also tag each Purchase and each purchase
     * result.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Bundle and extras key read by getResponseCode from service replies and purchase results.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The application context, so the binding does not hold the Activity given to the constructor.
     */
    private final Context mContext;
    /**
     * Main-looper handler that delivers inventory results from the background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Null until the service connects; onServiceDisconnected and dispose reset it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported confirms in-app items; checkSetupDone throws
     * IllegalStateException while it is false.
     */
    private boolean mSetupDone = false;
    /**
     * Decides whether inventory queries include subscriptions and whether a subscription purchase
     * is even attempted.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * Name of the running asynchronous operation, or null when none runs; guarded by the
     * synchronized flagStartAsync and flagEndAsync.
     */
    private String mAsyncOperation = null;
    /**
     * State of the purchase in flight, saved by launchPurchaseFlow and read by
     * handleActivityResult.
     */
    private int mRequestCode;
    private String mPurchasingSku;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Thrown by flagStartAsync when another operation still holds the async flag.
     */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase, String productID, String purchaseType);
    }

    public IabHelper(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the billing service; setup is done once it is connected and supports purchases.
     */
    public void startSetup() {
        // These callbacks run on the main thread, so the blocking isBillingSupported calls run
        // there too.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                String packageName = mContext.getPackageName();
                try {
                    // When in-app billing is unsupported, setup simply never completes; later
                    // operations then fail in checkSetupDone, and no listener is told.
                    if (mService == null || mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP) != BILLING_RESPONSE_RESULT_OK) {
                        logError("In-app billing is not supported.");
                        return;
                    }
                    // Unsupported subscriptions do not block setup; they only turn off the
                    // subscription paths.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                    logDebug("Setup done, subscriptions " + (mSubscriptionsSupported ? "supported." : "not supported."));
                } catch (RemoteException e) {
                    logError("Setup failed: " + e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service makes every operation throw until a new connection completes
                // setup again.
                mService = null;
                mSetupDone = false;
            }
        };

        // The explicit package limits the bind to the Play Store's billing service; Android
        // rejects implicit intents for bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            logError("Billing service unavailable on this device.");
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
        }
    }

    /**
     * Clearing the purchase listener and the async flag means a later result for an ongoing
     * purchase makes handleActivityResult return false.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
        mAsyncOperation = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Owned purchases only; no listing details are fetched.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the purchases the user owns of both types and, when asked, the listing details of
     * the given SKUs, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Checking setup before taking the flag means a helper that is not set up throws without
        // leaving the flag held.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service calls block on binder IPC, so the query runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced only by the IabException's result; on failure
                // the listener gets a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is released before the listener runs, so the listener can start
                        // the next operation, such as a purchase.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Order is in-app purchases, in-app details, then subscriptions only when supported; any
        // failure aborts the whole query and discards what was gathered.
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
            }
            if (mSubscriptionsSupported) {
                queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Pages through owned items: each reply may carry a continuation token, and the loop stops at
     * a null or empty one. Example: two purchases with a token, then one without, add three
     * purchases.
     */
    private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists must pair one to one; a missing list or a size mismatch
            // fails the query.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException, IabException {
        // The SKUs are copied into an ArrayList because Bundle.putStringArrayList requires one; a
        // null or empty list skips the service call.
        ArrayList<String> skus = new ArrayList<String>();
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            // A reply with an OK code but no detail list is treated as malformed.
            throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // In-app item purchase; the subscription variant below differs only in item type.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Starts the billing service's buy screen for a result; handleActivityResult ends the flow.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // Setup is checked before the flag is taken, as in queryInventoryAsync.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        // This and the other launch failures release the flag and call the listener at once on the
        // caller's thread.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null, sku, itemType);
            return;
        }

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, "");
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + response);
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null, sku, itemType);
                return;
            }
            // The purchase state is saved before the buy screen starts, because
            // handleActivityResult needs it to match and report the result; the flag stays held
            // until then.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingSku = sku;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null, sku, itemType);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null, sku, itemType);
        }
    }

    /**
     * Ends the purchase flow this helper started; answers false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes or when no purchase is waiting, so the caller can
        // handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The flag is released before the listener runs.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Example: RESULT_OK with RESPONSE_CODE 7 yields IabResult(7, "Problem purchasing
            // item.").
            int response = getResponseCode(data.getExtras());
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // The SKU and type come from the launch, not from the returned data, so failed purchases
        // report them too.
        listener.onIabPurchaseFinished(result, purchase, mPurchasingSku, mPurchasingItemType);
        return true;
    }

    private int getResponseCode(Bundle bundle) {
        // A code stored as any Number is read as an int; a null bundle, a missing key or a
        // non-numeric value gives OK.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // A missing code means OK, as the billing service leaves it out on success.
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized with flagEndAsync because the flag is taken on the caller's thread and released
     * on the main thread.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        // Debug lines appear only after enableDebugLogging(true, ...); logError always logs.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    private void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
