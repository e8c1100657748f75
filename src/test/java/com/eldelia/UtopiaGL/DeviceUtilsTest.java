/*
 * Checks the static DeviceUtils helpers and the activity's device-facing methods against
 * Robolectric shadows: dialogs, audio settings, URL handling, IDs, locale, storage space, assets,
 * file deletion, screen size, the loading spinner, the keep-screen-on flag and the GL layout. Each
 * test launches through AppTest before calling a helper. It runs idle after any call that shows or
 * hides UI, so the posted work is done before the dialogs or window are checked. Time-based
 * behaviour is checked by advancing the paused main looper with idleFor, not by sleeping.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceUtilsTest extends AppTest {

    /**
     * Reads the message through the shadow; the cast fails for any dialog that is not an
     * AlertDialog.
     */
    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void infoAlertIsShownOnceAndSkippedAfterDisableNextInfoAlert() {
        launch();
        // The info-alert tests give the window focus before asking for an alert.
        controller.windowFocusChanged(true);
        // DisableNextInfoAlert must skip exactly the next DisplayInfoAlert: no dialog appears for
        // that call, but later calls still show one.
        DeviceUtils.DisableNextInfoAlert();
        DeviceUtils.DisplayInfoAlert(null, "skipped", "OK");
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestDialog());

        // A second alert asked for while the first is up is neither stacked nor queued. Only one
        // dialog is ever shown, and it keeps the first message.
        DeviceUtils.DisplayInfoAlert("Title", "first", "OK");
        idle();
        DeviceUtils.DisplayInfoAlert("Title", "second", "OK");
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("first", message(alert));
        assertTrue(DeviceUtils.IsAlertActive());

        // Clicking OK is what clears the active-alert state.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(DeviceUtils.IsAlertActive());
    }

    @Test
    public void exitDialogYesFinishesAndNoDismisses() {
        launch();
        // The exit dialog is expected to carry "Exit" as its message and "No" on its negative
        // button. No only dismisses the dialog and leaves the activity running.
        DeviceUtils.DisplayExitDialog();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", message(dialog));
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second exit dialog is asked for, and its positive button finishes the activity.
        DeviceUtils.DisplayExitDialog();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDialogAskedFromTheEngineThreadReplacesAShownAlert() throws Exception {
        launch();
        controller.windowFocusChanged(true);
        DeviceUtils.DisplayInfoAlert(null, "first", "OK");
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // DisplayExitDialog is called from a plain thread and joined, as an engine thread would
        // call it off the UI thread. The dialog only appears once idle runs what that call posted.
        Thread engine = new Thread(DeviceUtils::DisplayExitDialog);
        engine.start();
        engine.join();
        idle();

        // The shown info alert must be dismissed and replaced, unlike the second info alert above,
        // which is dropped.
        assertFalse(alert.isShowing());
        assertEquals("Exit", message(ShadowDialog.getLatestDialog()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void muteAndVolumeComeFromTheAudioManager() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate counts as muted and the normal ringer mode does not.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(DeviceUtils.IsDeviceMuted());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(DeviceUtils.IsDeviceMuted());

        // Volume 4 on the music stream. The maximum must exceed 4 so that the current and maximum
        // values can be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        assertEquals(4, DeviceUtils.GetDeviceVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), DeviceUtils.GetDeviceMaxVolume());
        assertTrue(DeviceUtils.GetDeviceMaxVolume() > 4);
    }

    /**
     * Registers one package as the handler of a VIEW intent for the news address. The URL-scheme
     * and openURL tests rely on it to find a browser.
     */
    private void installBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"));
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
    }

    @Test
    public void urlSchemeIsSupportedByAnInstalledPackageOrAHandler() {
        launch();
        installBrowser();
        // The https address is supported through the registered browser, and the app's own scheme
        // is expected to be supported with no registration. An unknown scheme is not supported.
        assertTrue(DeviceUtils.IsURLSchemeSupported("https://example.org/news"));
        assertTrue(DeviceUtils.IsURLSchemeSupported("com.eldelia.utopia://"));
        assertFalse(DeviceUtils.IsURLSchemeSupported("nosuchscheme://x"));
    }

    @Test
    public void deviceIdIsStableAndInstallationIdIsStored() {
        launch();
        // Two calls give the same device ID. The installation ID must be non-empty and stored in
        // the installation_id preferences under the key of the same name.
        String device = DeviceUtils.GetDeviceID();
        assertEquals(device, DeviceUtils.GetDeviceID());
        String installation = DeviceUtils.GetInstallationID(activity);
        assertNotEquals("", installation);
        assertEquals(installation, activity.getSharedPreferences("installation_id", 0).getString("installation_id", null));
    }

    @Test
    public void languageLocaleSpaceAssetsAndFileTrees() throws Exception {
        launch();
        // The default locale changes after launch, so GetLanguage and GetLocale must read it when
        // they are called: French France gives "fr" and "fr_FR".
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", DeviceUtils.GetLanguage());
        assertEquals("fr_FR", DeviceUtils.GetLocale());
        // Registers 1000 total, 300 free and 250 available blocks. The reported space must come
        // from the available ones, 250 × BLOCK_SIZE, not from the 300 free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, DeviceUtils.GetFreeSpaceInBytes());
        // Passes only while border.png is among the app's assets.
        assertTrue(DeviceUtils.FileExistsInNativeAssets("border.png"));
        assertFalse(DeviceUtils.FileExistsInNativeAssets("missing.png"));

        // A tree with a file two folders down; DeleteFile must remove all of it, the root
        // included.
        File tree = new File(activity.getFilesDir(), "Extracted");
        new File(tree, "a/b").mkdirs();
        assertTrue(new File(tree, "a/b/c.txt").createNewFile());
        DeviceUtils.DeleteFile(tree);
        assertFalse(tree.exists());
    }

    @Test
    public void phoneIsToldFromTheScreenSize() {
        // The qualifiers are set before each launch: 360×640 dp counts as a phone, while 1280×800
        // dp does not. tearDownHost runs in between to destroy the first activity before the
        // second launch.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        launch();
        assertTrue(DeviceUtils.IsDevicePhone());
        tearDownHost();
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        launch();
        assertFalse(DeviceUtils.IsDevicePhone());
    }

    @Test
    public void openURLWarnsOfflineOpensABrowserOnlineAndRefusesUnknownSchemes() {
        launch();
        controller.windowFocusChanged(true);
        installBrowser();
        // With no active network, openURL returns false and shows the no-internet alert instead of
        // starting an activity.
        setNetwork(null);
        assertFalse(activity.openURL("https://example.org/news"));
        idle();
        assertEquals(app().getString(R.string.string_no_internet_alert), message(ShadowDialog.getLatestDialog()));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // With Wi-Fi, openProductPage returns true and starts a VIEW intent carrying the address
        // unchanged.
        assertTrue(activity.openProductPage("https://example.org/news"));
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        // An unknown scheme is refused even with a network.
        assertFalse(activity.openURL("nosuchscheme://x"));
    }

    @Test
    public void loadingDialogIsShownOnceAndHidden() {
        launch();
        // A second ShowLoadingDialog while the first is up must not show another dialog;
        // HideLoadingDialog hides that same instance.
        activity.ShowLoadingDialog();
        activity.ShowLoadingDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        activity.HideLoadingDialog();
        assertFalse(spinner.isShowing());
    }

    private boolean keepsScreenOn() {
        // Tests the FLAG_KEEP_SCREEN_ON bit directly in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenStaysOnUntilTheTimeOutUnlessItIsDisabled() throws Exception {
        // The GL launch sets keep-screen-on, and three minutes of looper time later the flag is
        // gone, so the timeout is at most three minutes.
        launchWithGLView();
        assertTrue(keepsScreenOn());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(keepsScreenOn());

        // After DisableScreenTimeOut, the flag stays on even when five minutes pass.
        activity.DisableScreenTimeOut();
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(keepsScreenOn());

        // After EnableScreenTimeOut, the flag is gone again within three minutes.
        activity.EnableScreenTimeOut();
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void viewsAreAddedToAndRemovedFromTheGLLayout() throws Exception {
        // The GL view is child 0, so the added overlay becomes child 1, and removing it leaves
        // only the GL view.
        launchWithGLView();
        View overlay = new View(activity);
        activity.AddViewToGLViewLayout(overlay);
        assertEquals(overlay, activity.getViewLayout().getChildAt(1));
        activity.RemoveViewFromGLViewLayout(overlay);
        assertEquals(1, activity.getViewLayout().getChildCount());
    }
}
