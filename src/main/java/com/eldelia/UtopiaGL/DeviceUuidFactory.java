package com.eldelia.UtopiaGL;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Builds one device UUID per process, stored in shared prefs so it stays the same across launches.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static UUID uuid;

    public DeviceUuidFactory(Context context) {
        GenerateDeviceUuid(context, true);
    }
    public DeviceUuidFactory(Context context, Boolean useDefaultKey)
    {
        GenerateDeviceUuid(context, useDefaultKey);
    }

    /**
     * The key choice only matters the first time: once the static uuid is set, later calls return
     * it whatever key they pass.
     */
    private void GenerateDeviceUuid(Context context, Boolean useDefaultKey) {
        String prefKey = "";
        if(useDefaultKey)
        {
            prefKey = PREFS_DEVICE_ID;
        }
        else
        {
            //Package-specific key so each app is identified individually
            prefKey = context.getPackageName() + "." + PREFS_DEVICE_ID;
        }

        // Double-checked locking; the field is not volatile, so the outer check relies only on the
        // synchronized block.
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                // A null context leaves uuid null, and getDeviceUuid then returns null.
                if (uuid == null && context != null) {
                    final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);

                    // First check for a stored device ID.
                    final String id = prefs.getString(prefKey, null );

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                    } else {
                        // Generate a new device ID and store it in the prefs.
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's the known broken value, in which case
                        // fall back on a random UUID which we store to the prefs file
                        try {
                            // This ID is known to be shared by many devices, and some devices have
                            // none, so a random UUID is used instead.
                            if (androidId == null || "9774d56d682e549c".equals(androidId)) {
                                //This is a constant ANDROID_ID shared by many devices
                                //so a random uuid is used instead
                                uuid = UUID.randomUUID();
                            } else {
                                // nameUUIDFromBytes gives a type 3 UUID from an MD5 hash, so the
                                // same Android ID always maps to the same UUID.
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException( e );
                        }
                        // Write the value out to the prefs file
                        prefs.edit().putString(prefKey, uuid.toString()).apply();
                    }
                }
            }
        }
    }


    public UUID getDeviceUuid() {
        return uuid;
    }
}
