package com.eldelia.UtopiaGL.GooglePlay.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps the last licensing answer, obfuscated, and decides from it whether access is allowed.
 * The refusal codes are the ones UtopiaLicenseCheckFailureActivity shows a dialog for.
 */
public class Policy {
    /**
     * These values are stored as decimal text. Changing one makes answers stored earlier read as a
     * different code.
     */
    public static final int LICENSED = 256;
    public static final int NOT_LICENSED = 2392;
    /** The server failed, was over quota or gave no usable answer: ask again later. */
    public static final int RETRY = 1110;
    /** The licensing server could not be contacted. */
    public static final int NOT_CONNECTED = 1684;

    private static final String PREFS_FILE = "com.eldelia.UtopiaGL.GooglePlay.Policy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    protected final SharedPreferences mPreferences;
    protected final AESObfuscator mObfuscator;

    public Policy(Context context, AESObfuscator obfuscator) {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    /**
     * Stores the answer; extras are what a licensed answer carried besides it.
     */
    public void processServerResponse(int response, Map<String, String> extras) {
        // Only the response code is stored; the extras are not kept.
        putString(PREF_LAST_RESPONSE, String.valueOf(response));
    }

    public boolean allowAccess() {
        // Only a stored LICENSED allows access. RETRY, NOT_CONNECTED and a missing or unreadable
        // value all refuse.
        return getLastResponse() == LICENSED;
    }

    /** The stored answer; one that cannot be recovered counts as no usable answer. */
    public int getLastResponse() {
        String stored = getString(PREF_LAST_RESPONSE);
        try {
            return stored == null ? RETRY : Integer.parseInt(stored);
        } catch (NumberFormatException e) {
            // Tampered or corrupt text reads as RETRY.
            return RETRY;
        }
    }

    protected void putString(String key, String value) {
        mPreferences.edit().putString(key, mObfuscator.obfuscate(value, key)).apply();
    }

    protected String getString(String key) {
        try {
            return mObfuscator.unobfuscate(mPreferences.getString(key, null), key);
        } catch (AESObfuscator.ValidationException e) {
            return null;
        }
    }
}
