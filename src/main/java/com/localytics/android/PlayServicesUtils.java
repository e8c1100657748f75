package com.localytics.android;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;

/**
 * Helper class for interacting with Google Play Services.
 */
class PlayServicesUtils
{

    /**
     * Whether LocationServices is available during runtime.
     */
    private static final boolean LOCATION_IN_CLASSPATH;

    /**
     * Whether GCMNetworkManager is available. If this is false, do not schedule any tasks.
     */
    private static final boolean GCM_IN_CLASSPATH;

    /**
     * Whether FirebaseInstanceId is available during runtime.
     */
    private static final boolean FCM_IN_CLASSPATH;

    /**
     * Whether AdvertisingIdClient is available during runtime.
     */
    private static final boolean ADVERTISING_IN_CLASSPATH;

    /**
     * Each probe runs once per class load, and the result stays fixed for the process; a library
     * added later is never seen.
     */
    static
    {
        boolean gcmInClasspath;
        try
        {
            // Throwable is caught rather than ClassNotFoundException, so a linkage error while
            // loading also counts as absent instead of failing class initialization.
            Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
            gcmInClasspath = true;
        }
        catch (final Throwable e)
        {
            gcmInClasspath = false;
        }

        // Locals are used so each final field is assigned exactly once, after the try/catch
        // settles its value.
        GCM_IN_CLASSPATH = gcmInClasspath;

        boolean fcmInClasspath;
        try
        {
            // This probe is independent of the GCM one; either library can be present without the
            // other.
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            fcmInClasspath = true;
        }
        catch (Throwable e)
        {
            fcmInClasspath = false;
        }

        FCM_IN_CLASSPATH = fcmInClasspath;

        boolean locationInClasspath;
        try
        {
            Class.forName("com.google.android.gms.location.LocationServices");
            locationInClasspath = true;
        }
        catch (final Throwable e)
        {
            locationInClasspath = false;
        }

        LOCATION_IN_CLASSPATH = locationInClasspath;

        boolean advertisingInClasspath;
        try
        {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            advertisingInClasspath = true;
        }
        catch (final Throwable e)
        {
            advertisingInClasspath = false;
        }

        ADVERTISING_IN_CLASSPATH = advertisingInClasspath;
    }

    static boolean isLocationAvailable()
    {
        return LOCATION_IN_CLASSPATH;
    }

    static boolean isGCMAvailable()
    {
        return GCM_IN_CLASSPATH;
    }

    static boolean isFCMAvailable()
    {
        return FCM_IN_CLASSPATH;
    }

    static boolean isAdvertisingAvailable()
    {
        return ADVERTISING_IN_CLASSPATH;
    }

    /**
     * Register a {@link OneoffTask} with the GCM service.
     *
     * @param context        The current context
     * @param service        The {@link GcmTaskService} class to execute the task
     * @param tag            The tag to uniquely identify the task with
     * @param networkState   The required network state to execute the task
     * @param extras         Extra bundled information used by the service
     */
    static void scheduleBackgroundTask(@NonNull final Context context, @NonNull final Class<? extends GcmTaskService> service,
                                       final String tag, final int networkState, final Bundle extras)
    {
        // Enable this service in the manifest if it isn't there yet
        ManifestUtil.enableClassInManifest(context, service);

        // Both checks must pass; scheduling against a service missing from the manifest is logged
        // instead of attempted.
        final boolean canUseGCM = canUseGCMNetworkManager(context);
        if (canUseGCM && isServiceInManifest(context, service))
        {
            // The window of 0 to 30 seconds lets the task run at once or within half a minute once
            // the network state is met.
            final OneoffTask task = new OneoffTask.Builder()
                    .setService(service)
                    .setExecutionWindow(0, 30L)
                    .setTag(tag)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(networkState)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .build();

            // Because setUpdateCurrent(true) is set, scheduling again with the same tag replaces
            // the pending task instead of adding a second one.
            GcmNetworkManager.getInstance(context).schedule(task);
        }
        else
        {
            // The reason is chosen from canUseGCM: when it is true, only the manifest check can
            // have failed.
            Localytics.Log.e(String.format("Unable to schedule task %s. Task failed due to %s", tag,
                                           canUseGCM ? "Service not found in manifest" :
                                           "GCM not imported or unavailable on this device."));
        }
    }

    /**
     * Cancel the task(s) with the given tag on the given {@link GcmTaskService} service.
     * Does nothing when GCM cannot be used or the service is not in the manifest.
     *
     * @param tag Tag of the task(s) to cancel
     */
    static void cancelBackgroundTask(@NonNull final Context context, final String tag, @NonNull final Class<? extends GcmTaskService> service)
    {
        // The same guards as scheduling apply, so cancelling where GCM is unavailable is a silent
        // no-op.
        if (canUseGCMNetworkManager(context) && isServiceInManifest(context, service))
        {
            GcmNetworkManager.getInstance(context)
                             .cancelTask(tag, service);
        }
    }

    /**
     * @param context The current context
     * @return Whether the version of play services is available for use on this device, and the GCMNetworkManager service is present in the
     * classpath.
     */
    private static boolean canUseGCMNetworkManager(final Context context)
    {
        // The classpath flag is checked first, so the Play Services API is never called when the
        // library is absent.
        return GCM_IN_CLASSPATH && isPlayServicesAvailableOnDevice(context);
    }

    /**
     * @param context app context
     * @return true if play services is available on the device
     */
    private static boolean isPlayServicesAvailableOnDevice(final Context context)
    {
        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return GoogleApiAvailability.getInstance()
                                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Checks that the given service, or a subclass of it, is registered in the manifest.
     *
     * @param context The current context
     * @param service A service to check in the manifest
     *
     * @return If the service is available, return {@code true}; else, return {@code false}
     */
    private static boolean isServiceInManifest(@NonNull final Context context, @NonNull final Class service)
    {
        // A null canonical name, as for anonymous classes, is passed through unchanged to both
        // lookups.
        final String serviceName = service.getCanonicalName();
        // A subclass registered in the manifest also satisfies the check.
        return (ManifestUtil.isServiceInManifest(context, serviceName) ||
                ManifestUtil.isServiceSubclassedInManifest(context, serviceName));
    }
}
