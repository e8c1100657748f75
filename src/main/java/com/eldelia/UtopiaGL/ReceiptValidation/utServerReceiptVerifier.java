/*
 * Verifies a Google Play purchase by sending its signature and original JSON to the receipt
 * validation server, and reports the outcome through OnVerificationCompleteDelegate. VerifyReceipt
 * answers at once on the caller's thread when the purchase is null or when JNILib reports that
 * server validation is disabled. Otherwise it starts a new thread that calls
 * utReceiptVerificationServerInterface.SendRequest and, for subscriptions, extracts expiry and
 * trial data from the response. Both early returns and the thread's finally block end in the
 * private onVerificationComplete, which forwards to the delegate only when one was given.
 */
package com.eldelia.UtopiaGL.ReceiptValidation;

import android.util.Base64;

import com.eldelia.UtopiaGL.GooglePlayBilling.util.IabHelper;
import com.eldelia.UtopiaGL.GooglePlayBilling.util.Purchase;
import com.eldelia.UtopiaGL.JNILib;
import com.eldelia.UtopiaGL.UtopiaActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class utServerReceiptVerifier {

    public interface OnVerificationCompleteDelegate
    {
        public void onVerificationComplete(
                utReceiptVerificationResult result,
                String sku,
                String itemType,
                long expiryDate,
                boolean freeTrialEnabled,
                Purchase purchase);
    };

    /**
     * The receipt parameter is the JSON text of the signature/data object, appended as it is.
     */
    private static String CreatePOSTRequest(JSONObject receipt, boolean isSubscription)
    {
        return "bundleId=" + UtopiaActivity.thiz.getApplicationContext().getPackageName() +
               "&platform=google" +
               "&ignoreExpired=true" +
               "&uuid=unknown" +
               "&environment=PROD" +
               "&receipt=" + receipt + "&locid=test@mail.example";
    }

    public static void VerifyReceipt(
            final Purchase purchase,
            OnVerificationCompleteDelegate verificationCompleteDelegate) {

        utReceiptVerificationResult verificationResult = null;
        // A null purchase fails at once, and the delegate gets an empty sku and item type, zero
        // expiry, no trial and a null purchase.
        if (purchase == null) {
            verificationResult =
                    new utReceiptVerificationResult(
                            utReceiptVerificationResult.VERIFICATION_FAILURE,
                            "invalid purchase data");

            onVerificationComplete(verificationResult, "", "", 0, false,
                                   verificationCompleteDelegate, null);
            return;
        }

        // With validation switched off, the purchase is reported as a success without any network
        // call, with zero expiry and no trial.
        if (!JNILib.utopiaGetReceiptValidationServerEnabled()) {
            UtopiaActivity.logInfo("Server validation disabled. No purchase validation will be performed");
            verificationResult =
                    new utReceiptVerificationResult(
                            utReceiptVerificationResult.VERIFICATION_SUCCESS,
                            "success");

            onVerificationComplete(verificationResult,
                                   purchase.getSku(),
                                   purchase.getItemType(),
                                   0,
                                   false,
                                   verificationCompleteDelegate,
                                   purchase);
            return;
        }

        // The network request runs on this thread, so the delegate is called from it rather than
        // from the thread that called VerifyReceipt.
        Thread verificationThread = new Thread() {

            @Override
            public void run() {

                utReceiptVerificationResult verificationResult = null;
                long expiryDate = 0;
                boolean freeTrialEnabled = false;
                try {
                    // check if item is a subscription
                    boolean isSubscription = purchase.getItemType().equals(IabHelper.ITEM_TYPE_SUBS);

                    // build our JSON payload to send to server
                    JSONObject localData = new JSONObject();

                    // set signature <--- REQUIRED
                    localData.put("signature", purchase.getSignature());

                    // set the original json <--- REQUIRED
                    localData.put("data", purchase.getOriginalJson());

                    String requestString = CreatePOSTRequest(localData, isSubscription);
                    verificationResult = utReceiptVerificationServerInterface.SendRequest(requestString);
                    // Only successful subscription checks read extra data: the server JSON must
                    // hold a Base64 string under "latest_receipt_info" that decodes to a JSON
                    // array. A missing key or text that is not an array throws JSONException,
                    // which turns the result into a "JSON Error" failure.
                    if (verificationResult.isSuccess() && isSubscription) {
                        JSONObject json = verificationResult.getJSON();
                        String encodedValue = json.getString("latest_receipt_info");
                        byte[] dataDec = Base64.decode(encodedValue, Base64.DEFAULT);
                        String jsonStr = new String(dataDec);

                        JSONArray jsonReceipt = new JSONArray(jsonStr);
                        // Each non-null object overwrites the two values, so the last object in
                        // the array decides them; expirationDate defaults to 0 and trialPeriod to
                        // false when absent.
                        for (int i = 0; i < jsonReceipt.length(); ++i) {
                            JSONObject obj = jsonReceipt.optJSONObject(i);
                            if (obj != null) {
                                expiryDate = obj.optLong("expirationDate");
                                freeTrialEnabled = obj.optBoolean("trialPeriod");
                            }
                        }
                    }

                } catch (final JSONException jse) {
                    verificationResult = new utReceiptVerificationResult(
                            utReceiptVerificationResult.VERIFICATION_FAILURE,
                            "JSON Error");
                    jse.printStackTrace();
                }
                finally {
                    // Because this runs in finally, the delegate is called for every outcome of
                    // the try block, including a JSON error, always with the sku and item type
                    // taken from the purchase.
                    onVerificationComplete(verificationResult, purchase.getSku(),purchase.getItemType(), expiryDate, freeTrialEnabled, verificationCompleteDelegate, purchase);
                }
            }
        };

        verificationThread.start();
    }

    private static void onVerificationComplete(
            utReceiptVerificationResult result,
            String sku,
            String itemType,
            long expiryDate,
            boolean freeTrialEnabled,
            OnVerificationCompleteDelegate verificationCompleteDelegate,
            Purchase purchaseItem) {
        // With a null delegate the result is dropped without logging.
        if (verificationCompleteDelegate != null) {
            UtopiaActivity.logDebug("onVerificationComplete - " + result.getMessage());
            verificationCompleteDelegate.onVerificationComplete(result, sku, itemType, expiryDate, freeTrialEnabled, purchaseItem);
        }
    }

}
