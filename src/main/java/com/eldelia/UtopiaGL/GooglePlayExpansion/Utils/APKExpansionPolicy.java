package com.eldelia.UtopiaGL.GooglePlayExpansion.Utils;

import android.content.Context;

import com.eldelia.UtopiaGL.GooglePlay.Utils.AESObfuscator;
import com.eldelia.UtopiaGL.GooglePlay.Utils.Policy;

import java.util.Map;

/**
 * A policy that also keeps, from a licensed answer's extras, where each expansion file is to be
 * downloaded from, its name and its size. Index 0 is the main expansion file.
 */
public class APKExpansionPolicy extends Policy {
    private static final String[] EXTRAS = { "FILE_URL", "FILE_NAME", "FILE_SIZE" };

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
        super(context, obfuscator);
    }

    @Override
    public void processServerResponse(int response, Map<String, String> extras) {
        // The base policy records every answer first, licensed or not.
        super.processServerResponse(response, extras);
        // Expansion extras are only kept from a licensed answer; null extras are skipped.
        if (response == LICENSED && extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                for (String name : EXTRAS) {
                    // Prefix match, so numbered keys such as FILE_URL1 and FILE_URL2 are each
                    // stored under their own name.
                    if (extra.getKey().startsWith(name)) {
                        putString(extra.getKey(), extra.getValue());
                    }
                }
            }
        }
    }

    /** Clears every answer and expansion file stored. */
    public void resetPolicy() {
        mPreferences.edit().clear().apply();
    }

    public String getExpansionURL(int index) {
        // Keys are numbered from 1 while indexes start at 0: index 0 reads FILE_URL1.
        return getString("FILE_URL" + (index + 1));
    }

    public String getExpansionFileName(int index) {
        return getString("FILE_NAME" + (index + 1));
    }

    /** The file's size in bytes, or -1 when no licensed answer gave one. */
    public long getExpansionFileSize(int index) {
        String size = getString("FILE_SIZE" + (index + 1));
        try {
            // A missing size and a non-numeric one both give -1.
            return size == null ? -1 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
