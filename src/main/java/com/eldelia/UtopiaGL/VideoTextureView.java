/*
 * A TextureView that owns one MediaPlayer and shows its video on the view's own surface texture
 * once that texture becomes available. The remaining methods pass playback calls straight to that
 * player, logging an error and returning (or returning 0) if it is null. The usual order is
 * setVideoAssetFileDescriptor, setOnPreparedListener, then prepare, with start called once the
 * prepared listener fires. When the texture is destroyed, the utMoviePlayer class is told.
 */
package com.eldelia.UtopiaGL;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

class VideoTextureView extends TextureView {

    /**
     * Created in the constructor, before the texture listener is installed, so the listener
     * callbacks always find a player.
     */
    private MediaPlayer _mediaPlayer = null;

    public VideoTextureView(Context ctx) {
        super(ctx);
        _mediaPlayer = new MediaPlayer();
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // Until this runs, the player has no surface and decoded frames are not shown.
                // Each time a texture becomes available, a new Surface is wrapped around it.
                _mediaPlayer.setSurface(new Surface(st));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // Returning true lets TextureView release the SurfaceTexture itself after this
                // callback, so nothing here keeps using it.
                utMoviePlayer.onMovieSurfaceDestroyed();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    //---------------------  MEDIA PLAYER
    public void seekTo(int msec) {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::seekTo - failed!");

            return;
        }

        _mediaPlayer.seekTo(msec);
    }

    public void setVideoAssetFileDescriptor(AssetFileDescriptor afd) {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::setVideoAssetFileDescriptor - failed!");

            return;
        }

        // reset() returns the player to the idle state, the only state in which setDataSource is
        // allowed, so the same player can load one asset after another.
        _mediaPlayer.reset();
        try {
            // An asset descriptor can point into a larger shared file, so the offset and length
            // pick out just this asset's bytes.
            _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (Exception e) {
            UtopiaActivity.logError("utMoviePlayer::setVideoAssetFileDescriptor - failed!");
            if (UtopiaActivity.isDebugBuild()) {
                e.printStackTrace();
            }
        }
    }

    public void prepare() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::prepare - failed!");
            return;
        }

        // prepareAsync returns at once; playback may start only after the listener given to
        // setOnPreparedListener is called.
        _mediaPlayer.prepareAsync();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::setOnPreparedListener - failed!");
            return;
        }

        _mediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::setOnCompletionListener - failed!");
            return;
        }

        _mediaPlayer.setOnCompletionListener(listener);
    }

    public void start() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::start - failed!");
            return;
        }

        _mediaPlayer.start();
    }

    public void pause() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::pause - failed!");
            return;
        }

        _mediaPlayer.pause();
    }

    public void setVolume(float left, float right) {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::setVolume - failed!");
            return;
        }

        _mediaPlayer.setVolume(left, right);
    }

    public void stop() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::stopPlayback - failed!");
            return;
        }

        _mediaPlayer.stop();
    }

    public void release() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::release - failed!");
            return;
        }

        _mediaPlayer.release();
    }

    public int getCurrentPosition() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::getCurrentPosition - failed!");
            // 0 is returned both for a missing player and for a real position at the start.
            return 0;
        }

        return _mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        if (_mediaPlayer == null) {
            UtopiaActivity.logError("utMoviePlayer::getDuration - failed!");
            return 0;
        }
        return _mediaPlayer.getDuration();
    }
}
