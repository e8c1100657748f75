package com.eldelia.UtopiaGL;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random ID, unlike DeviceUuidFactory it is not taken from the Android ID, so it changes when
 * the app data is cleared.
 */
class InstallationIDFactory {
    private static final String PREFS_FILE = "installation_id";
    private static final String PREFS_INSTALLATION_ID = "installation_id";

    private static UUID uuid;

    InstallationIDFactory(Context context) {

        if (uuid == null) {
            synchronized (InstallationIDFactory.class) {
                // With a null context uuid stays null, and getInstallationID returns an empty
                // string.
                if (uuid == null && context != null) {
                    final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
                    final String id = prefs.getString( PREFS_INSTALLATION_ID, null );
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                    } else {
                        // Generate a new random installation ID and write it out to the prefs file
                        uuid = UUID.randomUUID();
                        prefs.edit().putString( PREFS_INSTALLATION_ID, uuid.toString() ).apply();

                    }
                }
            }
        }
    }

    String getInstallationID()
    {
        if(uuid == null)
            return "";

        return uuid.toString();
    }
}
