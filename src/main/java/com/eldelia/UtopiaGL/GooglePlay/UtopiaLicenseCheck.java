/*
 * Runs a licence check when the game starts and sends its outcome either back to the game or to a
 * failure screen. checkLicense holds back rendering on the running UtopiaActivity. It then builds
 * a LicenseChecker from a Policy, an AES helper and a public key taken from native code. The AES
 * helper is keyed by a per-install salt, the package name and the installation ID. The private
 * callback turns rendering back on when access is allowed. On denial or error it starts
 * UtopiaLicenseCheckFailureActivity with the code and finishes the game activity. free only acts
 * after checkLicense has set the checker.
 */
package com.eldelia.UtopiaGL.GooglePlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.eldelia.UtopiaGL.DeviceUtils;
import com.eldelia.UtopiaGL.GooglePlay.Utils.AESObfuscator;
import com.eldelia.UtopiaGL.GooglePlay.Utils.LicenseChecker;
import com.eldelia.UtopiaGL.GooglePlay.Utils.LicenseCheckerCallback;
import com.eldelia.UtopiaGL.GooglePlay.Utils.Policy;
import com.eldelia.UtopiaGL.JNILib;
import com.eldelia.UtopiaGL.UtopiaActivity;

import java.security.SecureRandom;

public class UtopiaLicenseCheck {

    /**
     * Set by checkLicense and kept static so free can release its service connection later; while
     * it is still null, free does nothing.
     */
    private static LicenseChecker mChecker;

    public static void free() {
        if(mChecker != null) {
            mChecker.cleanupService();
        }
    }

    public static void checkLicense() {
        if(UtopiaActivity.thiz != null) {
            // Rendering stays blocked until the callback's allow re-enables it, so no game frames
            // are drawn before the check passes.
            UtopiaActivity.thiz.SetPreventRenderUntilInitComplete(true);
        } else {
            UtopiaActivity.logError("UtopiaLicenseCheck::checkLicense() - failed! UtopiaActivity.thiz is null!");
        }
        byte[] salt = getSALT();
        if(UtopiaActivity.thiz == null || salt == null) {
            // Reports error 8 through the same callback path as checker errors, so the failure
            // screen opens with application_error true and code 8.
            new UtopiaLicenseCheckerCallback().applicationError(8);
            return;
        }

        mChecker = new LicenseChecker(
            UtopiaActivity.thiz,
            new Policy(UtopiaActivity.thiz,
                new AESObfuscator(salt, UtopiaActivity.thiz.getPackageName(), DeviceUtils.GetInstallationID(UtopiaActivity.thiz.getApplicationContext()))),
            JNILib.utopiaGetGooglePublicKey()
        );
        mChecker.checkAccess(new UtopiaLicenseCheckerCallback());
    }
    /**
     * Reads the salt stored as Base64 under key "id" in the private preferences file "s". On the
     * first call it creates and stores 32 random bytes, so later calls return the same bytes for
     * this install.
     */
    public static byte[] getSALT() {
        final SharedPreferences preferences = UtopiaActivity.thiz.getSharedPreferences(
                "s", Context.MODE_PRIVATE);

        String salt = preferences.getString("id", null);

        byte[] SALT;
        if (salt == null) {
            // Create a new random SALT
            final SecureRandom rand = new SecureRandom();
            SALT = new byte[32];
            rand.nextBytes(SALT);

            String saltString = Base64.encodeToString(SALT, Base64.DEFAULT);
            // apply writes asynchronously, but the caller already has the bytes in memory, so the
            // current check does not wait on the write.
            preferences.edit().putString("id", saltString).apply();
        } else {
            SALT = Base64.decode(salt, Base64.DEFAULT);
        }
        return SALT;
    }

    private static class UtopiaLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow() {
            if(UtopiaActivity.thiz != null) {
                UtopiaActivity.thiz.SetPreventRenderUntilInitComplete(false);
            }
        }

        @Override
        public void dontAllow(int responseCode) {
            launchMessageActivity(false, responseCode);
        }

        @Override
        public void applicationError(int errorCode) {
            launchMessageActivity(true, errorCode);
        }

        /**
         * The extra keys must match what UtopiaLicenseCheckFailureActivity reads. The flags start
         * the failure screen in a fresh task that clears the old one, and finish then closes the
         * game activity behind it.
         */
        private void launchMessageActivity(boolean applicationError, int errorCode) {
            Intent messageIntent = new Intent(UtopiaActivity.thiz, UtopiaLicenseCheckFailureActivity.class);
            messageIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            messageIntent.putExtra("application_error", applicationError);
            messageIntent.putExtra("response_code", errorCode);
            UtopiaActivity.thiz.startActivity(messageIntent);
            UtopiaActivity.thiz.finish();
        }
    }
}
