/*
 * Carries the outcome of a receipt check: a response code, a message, and the server's JSON body,
 * which is null when the two-argument constructor is used.
 */
package com.eldelia.UtopiaGL.ReceiptValidation;

import org.json.JSONObject;

public class utReceiptVerificationResult {
    public static int VERIFICATION_SUCCESS = 0;
    public static int VERIFICATION_FAILURE = 1;

    public utReceiptVerificationResult(int response, String message) {
        mResponse = response;
        mMessage = message;
        mResponseJSON = null;
    }

    public utReceiptVerificationResult(int response, String message, JSONObject json) {
        mResponse = response;
        mMessage = message;
        mResponseJSON = json;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public JSONObject getJSON() { return mResponseJSON; }
    /**
     * Success means exactly code 0, so any other code counts as failure, not only 1.
     */
    public boolean isSuccess() { return mResponse == VERIFICATION_SUCCESS; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        // Only the message is printed, not the code or the JSON.
        return "VerificationResult: " + getMessage();
    }

    int mResponse;
    String mMessage;
    JSONObject mResponseJSON;
}
