/*
 * A bound service that plays one raw audio resource. Binding looks up the resource named in the
 * intent's FILENAME_TAG extra, creates a player for it and starts it. The binder hands the caller
 * this service instance, so the caller can call onPause and onResume. onPause saves the position,
 * and onResume seeks back to it. The player is stopped and freed when the service is destroyed.
 */
package com.eldelia.UtopiaGL;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

public class utAudioPlayerService extends Service {

    public static String FILENAME_TAG = "filename";
    private final IBinder _binder = new utAudioPlayerBinder();
    private MediaPlayer _mediaPlayer;
    /**
     * Position in milliseconds saved by onPause; 0 means there is nothing to resume.
     */
    private int _stopPosition = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        ReleaseMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The extra holds a resource name with no folder or extension, e.g. res/raw/theme.ogg is
        // asked for as "theme". This read is outside the try.
        String filename = intent.getExtras().getString(FILENAME_TAG);
        try {
            // MediaPlayer.create returns an already prepared player, so it is started at once. It
            // returns null for an unknown name, which the catch then reports.
            _mediaPlayer = MediaPlayer.create(
                    this,
                    UtopiaActivity.thiz.getResources().getIdentifier(filename, "raw", UtopiaActivity.thiz.getApplicationContext().getPackageName()));
            _mediaPlayer.start();
        } catch (Exception e) {
            UtopiaActivity.logError("Problem initing media player in AudioPlayerService; trying to play file: " + filename);
            if (UtopiaActivity.isDebugBuild()) {
                e.printStackTrace();
            }
        }
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the service is not sent onRebind when clients bind again.
        return false;
    }

    public void onPause() {
        if (_mediaPlayer != null) {
            _stopPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    public void onResume() {
        if (_mediaPlayer != null) {
            // A saved position of 0 skips resuming, so pausing at the very start leaves the player
            // paused.
            if (_stopPosition != 0) {
                _mediaPlayer.seekTo(_stopPosition);
                _mediaPlayer.start();
            }
        }
    }

    private void ReleaseMediaPlayer() {
        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        // Cleared together with the player, so a stale position is never applied to a later one.
        _stopPosition = 0;
    }

    public class utAudioPlayerBinder extends Binder {
        utAudioPlayerService getService() {
            return utAudioPlayerService.this;
        }
    }
}
