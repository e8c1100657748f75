/*
 * Shows why the licence check failed, choosing a dialog from the two extras set by
 * UtopiaLicenseCheck. When application_error is set, the message is the error text with the code
 * appended and a single exit button. Otherwise the response code picks the dialog. For codes 2392
 * and 1684, whether a network is active also picks the text or the action. Any other code finishes
 * the activity with no dialog. Each dialog cannot be cancelled, and its one button finishes the
 * activity, so leaving is the only way out.
 */
package com.eldelia.UtopiaGL.GooglePlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.eldelia.UtopiaGL.R;
import com.eldelia.UtopiaGL.UtopiaActivity;

public class UtopiaLicenseCheckFailureActivity extends Activity {


    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Relies on the starting intent carrying extras, as launchMessageActivity sets both keys.
        Bundle extra = getIntent().getExtras();

        // A missing response_code falls back to 1110, which leads to the retry dialog below.
        int response_code = extra.getInt("response_code", 1110);
        boolean application_error = extra.getBoolean("application_error", false);
        if(application_error) {
            // For example, an application error with code 8 shows the application_error string
            // followed by " 8".
            String applicationErrorText = getString(R.string.application_error)  + " " + String.valueOf(response_code);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(applicationErrorText)
                    .setCancelable(false)
                    .setNeutralButton(R.string.string_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Network state is read once here; a null NetworkInfo means there is no active network
            // and is treated like being offline.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            if (response_code == 1110)
            {
                // Code 1110 shows the retry message whatever the network state is.
                displayClosingDialog(R.string.license_check_error, R.string.string_retry, R.string.string_ok);
            } else if (response_code == 2392)
            {
                if (ni != null && ni.isConnectedOrConnecting()) {
                    // Only when a network is connected or connecting is the user offered the store
                    // page; offline, the same message just closes.
                    displayOpenStoreDialog(R.string.license_check_error, R.string.string_license_failed, R.string.string_ok);
                } else {
                    displayClosingDialog(R.string.license_check_error, R.string.string_license_failed, R.string.string_exit);
                }
            } else if (response_code == 1684)
            {
                if (ni != null && ni.isConnectedOrConnecting()) {
                    // With a network, the user is asked to sign in; without one, the no-internet
                    // alert is shown instead.
                    displayClosingDialog(R.string.license_check_error, R.string.string_please_sign_in, R.string.string_ok);
                } else {
                    displayClosingDialog(R.string.license_check_error, R.string.string_no_internet_alert, R.string.string_ok);
                }
            } else {
                // Unrecognised codes close the screen silently.
                finish();
            }
        }
    }

    /**
     * Builds a titled dialog that cannot be cancelled and whose single button only finishes the
     * activity.
     */
    private void displayClosingDialog(int titleResourceID, int messageResourceID, int neutralButtonStringID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResourceID);
        builder.setMessage(messageResourceID).setCancelable(false).setNeutralButton(neutralButtonStringID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void displayOpenStoreDialog(int titleResourceID, int messageResourceID, int neutralButtonStringID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResourceID);
        builder.setMessage(messageResourceID).setCancelable(false).setNeutralButton(neutralButtonStringID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

                // If no installed app can handle the market link, the exception is caught and
                // printed only in debug builds. The finally block closes the screen either way.
                try {
                    startActivity(marketIntent);
                } catch (final ActivityNotFoundException e) {
                    if (UtopiaActivity.isDebugBuild()) {
                        e.printStackTrace();
                    }
                } finally {
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
