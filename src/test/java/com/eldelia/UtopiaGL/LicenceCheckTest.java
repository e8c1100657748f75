/*
 * Runs the licence check against each kind of refusal from LicensingService and checks the failure
 * dialog it produces. refusedWith launches the activity, sets the refusal and the network type
 * (null meaning no network), runs UtopiaLicenseCheck.checkLicense and returns the dialog; message
 * and neutral read its text and its neutral button. The message depends on both the refusal and
 * whether a network is present, and for a not-licensed refusal while online, the button opens the
 * store page.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheck;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;
import standin.LicensingService;
import standin.LicensingService.Refusal;

public class LicenceCheckTest extends AppTest {

    private AlertDialog refusedWith(Refusal refusal, Integer network) {
        launch();
        // The refusal and network are set before checkLicense because the dialog is built from
        // them during the check.
        LicensingService.refuseWith(refusal);
        setNetwork(network);
        UtopiaLicenseCheck.checkLicense();
        return licenceFailureDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String neutral(AlertDialog dialog) {
        return dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString();
    }

    @Test
    public void notLicensedHoldsRenderingAndOffersTheStoreWhenOnline() {
        AlertDialog dialog = refusedWith(Refusal.NOT_LICENSED, ConnectivityManager.TYPE_WIFI);

        // A failed check holds rendering back and finishes the activity while the dialog is shown.
        assertEquals(true, ReflectionHelpers.getField(activity, "_preventRenderUntilInitComplete"));
        assertTrue(activity.isFinishing());
        assertEquals("Licence check failed", shadowOf(dialog).getTitle().toString());
        assertEquals(app().getString(R.string.string_license_failed), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button while online starts an activity for the store page of this package.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.eldelia.utopia", store.getDataString());
    }

    @Test
    public void notLicensedOfflineOnlyExits() {
        AlertDialog dialog = refusedWith(Refusal.NOT_LICENSED, null);

        assertEquals(app().getString(R.string.string_license_failed), message(dialog));
        assertEquals("Exit", neutral(dialog));
    }

    @Test
    public void serverFailureAsksToRetry() {
        AlertDialog dialog = refusedWith(Refusal.SERVER_FAILURE, ConnectivityManager.TYPE_WIFI);

        assertEquals(app().getString(R.string.string_retry), message(dialog));
    }

    @Test
    public void unreachableServerAsksToSignInOnlineAndSaysNoInternetOffline() {
        assertEquals(app().getString(R.string.string_please_sign_in), message(refusedWith(Refusal.CONTACTING_SERVER, ConnectivityManager.TYPE_WIFI)));
        // The host is torn down and set up again so the offline case runs in a fresh activity with
        // its own dialog.
        tearDownHost();
        setUpHost();
        assertEquals(app().getString(R.string.string_no_internet_alert), message(refusedWith(Refusal.CONTACTING_SERVER, null)));
    }

    @Test
    public void tamperedLicensedClaimCountsAsNotLicensed() {
        // A licensed answer that was tampered with gets the same message as a plain not-licensed
        // refusal.
        AlertDialog dialog = refusedWith(Refusal.TAMPERED, ConnectivityManager.TYPE_WIFI);

        assertEquals(app().getString(R.string.string_license_failed), message(dialog));
    }

    @Test
    public void publicKeyThatDoesNotDecodeIsAnApplicationError() {
        // A key that does not decode overrides the NOT_LICENSED refusal: the dialog shows
        // application error 5 and its button reads Exit, even though a network is present.
        Engine.set("google_public_key", "not a key");
        AlertDialog dialog = refusedWith(Refusal.NOT_LICENSED, ConnectivityManager.TYPE_WIFI);

        assertEquals("Application error 5", message(dialog));
        assertEquals("Exit", neutral(dialog));
    }
}
