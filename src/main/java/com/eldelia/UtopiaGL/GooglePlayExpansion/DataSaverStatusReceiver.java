package com.eldelia.UtopiaGL.GooglePlayExpansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

// Used to receive changes to the Android Data Saver app restriction
public class DataSaverStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getRestrictBackgroundStatus exists only from API 24 (N). On older devices nothing is
        // checked and the download keeps running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Check restricted background status if the SDK version includes the API.
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Data Saver applies only to metered networks, so the task is cancelled only when the
            // active network is metered and the app's background use is restricted.
            if (manager.isActiveNetworkMetered() &&
                    manager.getRestrictBackgroundStatus() ==
                            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                // Don't download data if the app has restricted background use.
                GooglePlayExpansionActivity.cancelDownloadTask();
            }
        }
    }
}
