/*
 * Asks the Play Store licensing service whether this user may run the app, and reports the outcome
 * to a LicenseCheckerCallback. checkAccess first consults the Policy's stored answer; only when
 * that does not allow access does it bind the service or reuse an existing binding, then send a
 * request tagged with a random nonce. The service replies on a binder thread, and the reply is
 * posted to the main looper. There the reply is verified against the public key and the nonce and
 * mapped to a Policy code. That code is stored through processServerResponse, and the pending
 * callback is told the outcome. mService and mPendingCallback are the state shared between the
 * check, the connection callbacks and the reply.
 */
package com.eldelia.UtopiaGL.GooglePlay.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the Play Store's licensing service whether this user may run the app. The service answers
 * with a response code and, for a licensing answer, data signed with the app's key pair:
 * "code|nonce|package|versionCode|userId|timestamp[:extras]". The answer is verified with the
 * public key, handed to the policy, and the callback is called on the main thread.
 */
public class LicenseChecker implements ServiceConnection {
    private static final String TAG = "LicenseChecker";

    // Response codes of the licensing service.
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    /**
     * verify treats LICENSED_OLD_KEY like LICENSED, maps ERROR_CONTACTING_SERVER to
     * Policy.NOT_CONNECTED and turns the three configuration errors into applicationError, which
     * leaves the stored answer alone.
     */
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;

    /**
     * Source of the per-request nonce that ties a reply to the request it answers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final Policy mPolicy;
    private final PublicKey mPublicKey;
    /**
     * Every callback and every verify step is posted through this main-looper handler, so
     * callbacks never run on the binder thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs; reset on disconnect and by cleanupService, so the next
     * checkAccess binds again.
     */
    private ILicensingService mService;
    /**
     * The callback of the check that is waiting for a reply; answer and applicationError clear it
     * before posting, so a later reply finds nothing to notify.
     */
    private LicenseCheckerCallback mPendingCallback;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        // A bad key does not throw here; it becomes null, and checkAccess reports
        // ERROR_INVALID_PUBLIC_KEY instead of contacting the service.
        mPublicKey = decodePublicKey(encodedPublicKey);
    }

    private static PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            // The key is Base64 of an X.509-encoded RSA public key; bad Base64, a null string or a
            // malformed key all end in the catch and yield null.
            byte[] decoded = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "Invalid public key: " + e);
            return null;
        }
    }

    /**
     * Allows at once when the stored answer allows; otherwise asks the licensing service.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // A stored LICENSED answer allows access at once with no service call.
        if (mPolicy.allowAccess()) {
            post(new Runnable() { public void run() { callback.allow(); } });
            return;
        }
        // The key is checked only on the service path, which guarantees that verifiedData never
        // runs with a null key.
        if (mPublicKey == null) {
            post(new Runnable() { public void run() { callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY); } });
            return;
        }
        mPendingCallback = callback;
        // With a live binding the request goes out now; otherwise onServiceConnected sends it once
        // the bind completes.
        if (mService != null) {
            askService();
            return;
        }
        Intent serviceIntent = new Intent("com.android.vending.licensing.ILicensingService");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "Could not bind to the licensing service.");
            // A failed bind is stored as RETRY; with the Policy shown, allowAccess is then false,
            // so the callback gets dontAllow(Policy.RETRY).
            answer(Policy.RETRY, null);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        mService = ILicensingService.Stub.asInterface(service);
        // Sends a request only if a check is actually waiting for one.
        if (mPendingCallback != null) {
            askService();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    private void askService() {
        // A fresh nonce for each request, captured by the listener so that verify compares the
        // reply against this request alone.
        final long nonce = RANDOM.nextLong();
        try {
            mService.checkLicense(nonce, mContext.getPackageName(), new ILicenseResultListener.Stub() {
                @Override
                public void verifyLicense(final int responseCode, final String signedData, final String signature) {
                    // verifyLicense is called on a binder thread; posting moves verification and
                    // the policy update onto the main thread.
                    post(new Runnable() { public void run() { verify(nonce, responseCode, signedData, signature); } });
                }
            });
        } catch (RemoteException | NullPointerException e) {
            Log.w(TAG, "Licensing service failed: " + e);
            // A failed remote call counts as RETRY, like a server failure.
            answer(Policy.RETRY, null);
        }
    }

    private void verify(long nonce, int responseCode, String signedData, String signature) {
        Map<String, String> extras = null;
        int policyResponse;
        switch (responseCode) {
            case LICENSED:
            case NOT_LICENSED:
            case LICENSED_OLD_KEY:
                String data = verifiedData(signedData, signature);
                // Example: "0|42|pkg|7|u|1000:a=1" is first cut at the first colon, giving
                // "0|42|pkg|7|u|1000" and six fields; unverified data gives an empty array and
                // fails the length check below.
                String[] fields = data == null ? new String[0] : data.split(":", 2)[0].split("\\|");
                // An answer that fails verification, or is not this request's, counts as not licensed.
                if (fields.length < 6 || !fields[0].equals(String.valueOf(responseCode))
                        || !fields[1].equals(String.valueOf(nonce)) || !fields[2].equals(mContext.getPackageName())) {
                    Log.e(TAG, "Licensing answer failed verification.");
                    policyResponse = Policy.NOT_LICENSED;
                } else if (responseCode == NOT_LICENSED) {
                    policyResponse = Policy.NOT_LICENSED;
                } else {
                    policyResponse = Policy.LICENSED;
                    // Only a licensed reply passes its extras, the text after the first colon, to
                    // the policy; without a colon the policy gets an empty map.
                    extras = decodeExtras(data.contains(":") ? data.split(":", 2)[1] : "");
                }
                break;
            case ERROR_CONTACTING_SERVER:
                policyResponse = Policy.NOT_CONNECTED;
                break;
            case ERROR_NOT_MARKET_MANAGED:
                // Configuration errors skip the policy entirely, so the stored answer from an
                // earlier check survives.
                applicationError(LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED);
                return;
            case ERROR_INVALID_PACKAGE_NAME:
                applicationError(LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME);
                return;
            case ERROR_NON_MATCHING_UID:
                applicationError(LicenseCheckerCallback.ERROR_NON_MATCHING_UID);
                return;
            case ERROR_SERVER_FAILURE:
            case ERROR_OVER_QUOTA:
            // Server failure, over-quota and any code not listed become RETRY.
            default:
                policyResponse = Policy.RETRY;
                break;
        }
        answer(policyResponse, extras);
    }

    /**
     * Returns signedData only when the Base64 signature verifies as SHA1withRSA over its UTF-8
     * bytes; a missing part, bad Base64 or any crypto failure gives null.
     */
    private String verifiedData(String signedData, String signature) {
        if (signedData == null || signature == null) {
            return null;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mPublicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? signedData : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Example: "a=1&b=x%20y" decodes to {a=1, b="x y"}; a pair with no '=' is skipped, so an empty
     * string gives an empty map.
     */
    private static Map<String, String> decodeExtras(String extras) {
        Map<String, String> decoded = new HashMap<String, String>();
        try {
            for (String pair : extras.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    decoded.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot decode extras: " + e);
        }
        return decoded;
    }

    private synchronized void answer(final int policyResponse, Map<String, String> extras) {
        // The answer is stored before the callback is chosen, so a later check's
        // policy.allowAccess sees it.
        mPolicy.processServerResponse(policyResponse, extras);
        final LicenseCheckerCallback callback = mPendingCallback;
        mPendingCallback = null;
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            public void run() {
                // The decision is taken from the policy when the runnable runs, not from
                // policyResponse directly.
                if (mPolicy.allowAccess()) {
                    callback.allow();
                } else {
                    callback.dontAllow(policyResponse);
                }
            }
        });
    }

    private synchronized void applicationError(final int errorCode) {
        final LicenseCheckerCallback callback = mPendingCallback;
        mPendingCallback = null;
        if (callback != null) {
            post(new Runnable() { public void run() { callback.applicationError(errorCode); } });
        }
    }

    /**
     * Every callback in this class goes through here and so runs on the main thread.
     */
    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /** Unbinds the licensing service. */
    public synchronized void cleanupService() {
        // Unbinds only while a binding is held; an unbind that Android rejects is logged, and the
        // reference is dropped either way.
        if (mService != null) {
            try {
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unable to unbind from licensing service (already unbound)");
            }
            mService = null;
        }
    }
}
