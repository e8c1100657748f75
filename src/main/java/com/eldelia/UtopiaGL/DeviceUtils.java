/*
 * Static helpers that the rest of the app calls for Android device services: dialogs, audio
 * levels, device and installation IDs, locale, free storage, asset checks, recursive file
 * deletion, the soft keyboard and a phone-size check. Most of them read the running activity from
 * UtopiaActivity.thiz. Dialog work is posted to a main-looper handler and shares alertDialog and
 * mIsAlertActive, which keep at most one tracked dialog and stop info alerts from stacking.
 * GetDeviceID relies on SetContext having been called first.
 */
package com.eldelia.UtopiaGL;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {
    /**
     * One-shot switch: DisableNextInfoAlert clears it, and the next DisplayInfoAlert call that
     * gets past the null-activity check skips its dialog and sets it back to true.
     */
    private static boolean _alertDialogEnabled = true;
    /**
     * The one dialog this class tracks; DismissDialog and the button handlers clear it together
     * with mIsAlertActive.
     */
    private static AlertDialog alertDialog;
    private static boolean mIsAlertActive;
    /**
     * Bound to the main looper, so dialogs are built and shown on the UI thread whichever thread
     * calls in.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Remembers whether ShowKeyboard was called last, so HideKeyboard skips the activity call when
     * nothing was shown.
     */
    private static boolean _keyboardVisible = false;
    /**
     * Set by SetContext and passed to DeviceUuidFactory by GetDeviceID.
     */
    private static Context mContext;

    static void SetContext(Context context)
    {
        mContext = context;
    }

    /**
     * Does nothing when no dialog is tracked; otherwise it closes the dialog and clears both the
     * reference and the active flag.
     */
    public static void DismissDialog() {
        if (alertDialog != null) {
            alertDialog.hide();
            alertDialog.dismiss();
            alertDialog = null;
            mIsAlertActive = false;
        }
    }

    public static void DisableNextInfoAlert () {
        DeviceUtils._alertDialogEnabled = false;
    }

    /**
     * Shows nothing while the one-shot switch is off, while this class or the activity already
     * shows an alert, or while the activity lacks window focus; a skipped message is dropped, not
     * queued.
     */
    public static void DisplayInfoAlert(final String titleMsg, final String message, final String btnMessage) {

        if (_alertDialogEnabled == true && mIsAlertActive == false && UtopiaActivity.IsAlertDialogActive() == false) {
            if (UtopiaActivity.thiz == null){
                Log.e("utopia", "Attempting to access null activity in DeviceUtils.DisplayAlert()");
                return;
            }

            if(UtopiaActivity.thiz.hasWindowFocus()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UtopiaActivity.thiz);
                        builder.setMessage(message)
                                .setPositiveButton(btnMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        alertDialog = null;
                                        mIsAlertActive = false;
                                    }
                                });

                        // Any dialog still tracked is closed before the new one takes over the
                        // shared reference.
                        DismissDialog();
                        if (titleMsg != null)
                            builder.setTitle(titleMsg);

                        alertDialog = builder.create();
                        alertDialog.show();
                        mIsAlertActive = true;

                    }
                });
            }
        }

        // Reached on every path except the null-activity return, so one DisableNextInfoAlert call
        // is used up by the next call that gets this far, whether or not a dialog was shown.
        DeviceUtils._alertDialogEnabled = true;
    }

    /**
     * Posts an exit confirmation: the positive button finishes the activity and the negative
     * button only closes the dialog.
     */
    public static void DisplayExitDialog() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // On the main looper, like the dialog it closes.
                DismissDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(UtopiaActivity.thiz);
                builder.setMessage(R.string.string_exit)
                        .setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UtopiaActivity.thiz.finish();
                                mIsAlertActive = false;
                            }
                        })
                        .setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                alertDialog = null;
                                mIsAlertActive = false;
                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
                mIsAlertActive = true;
            }
        });
    }

    /**
     * Reflects only the dialogs made by this class, not those tracked by UtopiaActivity.
     */
    public static boolean IsAlertActive() {
        return mIsAlertActive;
    }

    public static boolean IsDeviceMuted() {
        boolean muted = false;
        if (UtopiaActivity.thiz == null) {
            Log.e("utopia", "Attempting to access null activity in DeviceUtils.IsDeviceMuted()");
            return false;
        }
        AudioManager audioManager = (AudioManager)UtopiaActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        // Both silent and vibrate ringer modes count as muted; only normal mode returns false.
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            muted = true;
        return muted;
    }

    /**
     * Returns the current music-stream level, or 0 without an activity, which cannot be told apart
     * from a real zero volume.
     */
    public static int GetDeviceVolume() {

        if (UtopiaActivity.thiz == null) {
            Log.e("utopia", "Attempting to access null activity in DeviceUtils.GetDeviceVolume()");
            return 0;
        }
        AudioManager audioManager = (AudioManager)UtopiaActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Returns the top of the music-stream scale that GetDeviceVolume reports against, or 0 without
     * an activity.
     */
    public static int GetDeviceMaxVolume() {

        if (UtopiaActivity.thiz == null) {
            Log.e("utopia", "Attempting to access null activity in DeviceUtils.GetDeviceMaxVolume()");
            return 0;
        }
        AudioManager audioManager = (AudioManager)UtopiaActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean IsURLSchemeSupported(String url)
    {
        PackageManager pm = UtopiaActivity.thiz.getPackageManager();
        try {
            pm.getPackageInfo(url.replace("://", ""), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Otherwise the result is true when at least one activity can handle ACTION_VIEW on the
        // parsed URI.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        if(list.size()>0){
            return true;
        } else{
            return false;
        }
    }

    public static String GetDeviceID() {
        DeviceUuidFactory duf = new DeviceUuidFactory(mContext);
        return duf.getDeviceUuid().toString();
    }

    public static String GetInstallationID(Context context) {
        // A null context is only logged; InstallationIDFactory then returns an ID made earlier, or
        // "" when none has been made yet.
        if (context == null) {
            Log.i("utopia", "GetInstallationID - NULL CONTEXT");
        }
        InstallationIDFactory iid = new InstallationIDFactory(context);
        return iid.getInstallationID();
    }


    public static String GetLanguage(){
        // Returns the language code only, e.g. "en".
        return Locale.getDefault().getLanguage();
    }

    public static String GetLocale(){
        // Returns the language and country, e.g. "en_US".
        return Locale.getDefault().toString();
    }

    public static void TriggerScreenshot() {
        UtopiaActivity.thiz.TriggerScreenshot();
    }

    public static long GetFreeSpaceInBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying, e.g. 1,000,000 free blocks of 4096
        // bytes give 4,096,000,000, which is past the int range.
        return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    }

    /**
     * Opening the asset is the existence test; an IOException from open means the asset is
     * missing, so the result is false.
     */
    public static boolean FileExistsInNativeAssets(String fileName) {
        try {
            InputStream asset = UtopiaActivity.thiz.getAssets().open(fileName);
            if (asset != null) {
                asset.close();
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    public static void DeleteFile(File file) {
        if (file == null || file.exists() == false) {
            return;
        }

        // Children are deleted first, depth first, because File.delete fails on a directory that
        // still has entries; a null listing is skipped.
        if (file.isDirectory()) {
            if (file.listFiles() != null) {
                for (File child : file.listFiles()) {
                    DeleteFile(child);
                }
            }
        }

        // A failed delete is logged and not thrown, so callers cannot tell it happened.
        if (file.delete() == false) {
            UtopiaActivity.logError("Failed to delete file: " + file);
        }
    }
    public static void ShowKeyboard()
    {
        UtopiaActivity.ShowKeyboard();
        _keyboardVisible = true;
    }
    public static void HideKeyboard()
    {
        if(_keyboardVisible == false)
            return;
        UtopiaActivity.HideKeyboard();
        _keyboardVisible = false;
    }

    public static boolean IsDevicePhone() {
        WindowManager windowManager = (WindowManager)UtopiaActivity.thiz.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Diagonal from pixel size over dots per inch, e.g. 1080x1920 at 420 dpi gives 2.57 by
        // 4.57 inches and a diagonal of about 5.24, so it counts as a phone.
        float screenWidthInInches = metrics.widthPixels / metrics.xdpi;
        float screenHeightInInches = metrics.heightPixels / metrics.ydpi;
        float screenSizeInInches = (float) Math.sqrt(screenWidthInInches * screenWidthInInches + screenHeightInInches * screenHeightInInches);

        // return true if the screen diagonal is < 6.5in
        return screenSizeInInches < 6.5f;
    }
}
