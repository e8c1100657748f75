/*
 * Tests the static utMoviePlayer calls under Robolectric with the player, the metadata reader and
 * the voice-over service all faked in setUp. The "intro" asset always reports 3000 ms, no
 * preparation delay and 320 by 180, and the voice-over service is bound to a real service
 * instance. Each test starts playback through play(), then checks the VideoTextureView on top of
 * the activity's layout, the state of that view's shadow MediaPlayer, and the calls standin.Engine
 * records by name. tearDown stops the movie and idles, so the static player state does not carry
 * into the next test.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MovieTest extends AppTest {
    private utAudioPlayerService voiceOver;

    /** The device's decoder knows the movie: three seconds long, 320 by 180. */
    @Before
    public void setUpMovie() throws Exception {
        launchWithGLView();
        // Each source opened from a file descriptor is named "media@" plus its offset, so the
        // metadata below can be keyed by the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "media@" + offset);
        // MediaInfo(3000, 0) gives every source a 3000 ms length and no preparation delay, so
        // playback is prepared within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        AssetFileDescriptor movie = app().getAssets().openFd("intro");
        ShadowMediaMetadataRetriever.addMetadata("media@" + movie.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata("media@" + movie.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        movie.close();

        // Android binds the voice-over service the way it does on a device.
        Intent bind = new Intent(activity, utAudioPlayerService.class).putExtra(utAudioPlayerService.FILENAME_TAG, "intro_en_gb");
        // create() runs the service's onCreate. onBind then gives the binder that Robolectric
        // hands to whoever binds with this intent.
        voiceOver = Robolectric.buildService(utAudioPlayerService.class, bind).create().get();
        IBinder binder = voiceOver.onBind(bind);
        // From here on, a bindService call with a matching intent connects to this service
        // instance.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(activity, utAudioPlayerService.class), binder);
    }

    @After
    public void stopMovie() {
        // Idling runs the work the stop posts, so the view is gone before the next test.
        utMoviePlayer.StopMovie();
        idle();
    }

    private VideoTextureView movieView() {
        // The movie view is the last child of the layout while it is shown. Any other top view, or
        // none, gives null.
        View top = activity.getViewLayout().getChildAt(activity.getViewLayout().getChildCount() - 1);
        return top instanceof VideoTextureView ? (VideoTextureView) top : null;
    }

    private ShadowMediaPlayer player() {
        // Reads the private _mediaPlayer field of the movie view and wraps it in its shadow to
        // check state and volume.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(movieView(), "_mediaPlayer"));
    }

    private boolean voiceOverBound() {
        // The voice-over counts as bound while the player's static _serviceConnection is among the
        // application's bound connections.
        return shadowOf(app()).getBoundServiceConnections().contains(ReflectionHelpers.getStaticField(utMoviePlayer.class, "_serviceConnection"));
    }

    private void play() {
        // LoadMovie must succeed before PlayMovie. The idle runs the posted work that adds the
        // view and prepares the player.
        assertTrue(utMoviePlayer.LoadMovie("intro"));
        utMoviePlayer.PlayMovie();
        idle();
    }

    @Test
    public void loadFindsPresentMoviesAndTheirAspectRatio() {
        // An asset that is not there is refused. "intro" reports 320 by 180, so the ratio is 320 /
        // 180 ≈ 1.7778.
        assertFalse(utMoviePlayer.LoadMovie("missing"));
        assertTrue(utMoviePlayer.LoadMovie("intro"));
        assertEquals(320f / 180f, utMoviePlayer.GetAspectRatio("intro"), 1e-6);
    }

    @Test
    public void movieIsShownOverTheGLViewPlaysAndCompletes() {
        // Muting before play leaves the left volume at 0. 3000 ms reads back as 3 seconds.
        utMoviePlayer.MuteMovie();
        play();

        assertTrue(movieView() != null);
        assertEquals(1, standin.Engine.calls("utopiaDoMoviePreparedToPlay").size());
        assertEquals(State.STARTED, player().getState());
        assertEquals(0f, player().getLeftVolume(), 0f);
        assertEquals(3f, utMoviePlayer.GetTotalSeconds(), 1e-6);

        // A volume set while playing reaches the right channel as well.
        utMoviePlayer.SetVolume(0.5f);
        assertEquals(0.5f, player().getRightVolume(), 0f);
        utMoviePlayer.PauseMovie();
        assertEquals(State.PAUSED, player().getState());
        // The seek finishes during idle, so afterwards the player is no longer seeking and sits at
        // 1.5 s.
        assertTrue(utMoviePlayer.SeekToTime(1.5f));
        idle();
        assertFalse(utMoviePlayer.IsMovieSeeking());
        assertEquals(1.5f, utMoviePlayer.GetCurrentSeconds(), 1e-6);
        utMoviePlayer.ResumeMovie();
        assertEquals(State.STARTED, player().getState());

        // From 1.5 s in a 3 s movie, 1.5 s are left, so advancing the clock 2 s passes the end:
        // completion is reported once and the view is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, standin.Engine.calls("utopiaDoMoviePlaybackComplete").size());
        assertEquals(null, movieView());
    }

    @Test
    public void movieWhoseSurfaceWentAtItsStartIsPlayedAgainToItsEnd() {
        play();
        utMoviePlayer.PauseMovie();
        utMoviePlayer.SeekToTime(0f);
        idle();
        // Losing the surface while paused at 0 s removes the view. OnResume then plays the movie
        // again, and 4 s of clock runs it past its 3 s end exactly once.
        movieView().getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        idle();
        assertEquals(null, movieView());

        utMoviePlayer.OnResume();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, standin.Engine.calls("utopiaDoMoviePlaybackComplete").size());
        assertEquals(null, movieView());
    }

    @Test
    public void stopRemovesTheMovie() {
        play();
        utMoviePlayer.StopMovie();
        utMoviePlayer.HideMovie();
        idle();

        assertEquals(null, movieView());
        // Once stopped and hidden, the player reports no length.
        assertEquals(0f, utMoviePlayer.GetTotalSeconds(), 0f);
    }

    @Test
    public void unpluggedHeadphonesPauseTheMovie() {
        play();
        // The broadcast sent when headphones are unplugged must both tell the engine and pause the
        // player.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();

        assertEquals(1, standin.Engine.calls("utopiaDoMoviePausedByOS").size());
        assertEquals(State.PAUSED, player().getState());
    }

    @Test
    public void voiceOverServiceIsBoundAndFollowsTheMovie() {
        play();
        idle();

        // The binding reached the service built in setUp, whose own player then follows pause and
        // resume of the movie.
        assertEquals(voiceOver, ReflectionHelpers.getStaticField(utMoviePlayer.class, "_audioPlayerService"));
        ShadowMediaPlayer voice = shadowOf((MediaPlayer) ReflectionHelpers.getField(voiceOver, "_mediaPlayer"));
        assertEquals(State.STARTED, voice.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        utMoviePlayer.PauseMovie();
        assertEquals(State.PAUSED, voice.getState());
        utMoviePlayer.ResumeMovie();
        assertEquals(State.STARTED, voice.getState());

        // Stopping the movie unbinds the voice-over connection.
        utMoviePlayer.StopMovie();
        idle();
        assertFalse(voiceOverBound());
    }

    @Test
    public void movieNamedWithItsExtensionFindsItsVoiceOver() throws Exception {
        // Copies the asset into the cache directory as "intro.mp4", so the movie is loaded by a
        // name that has an extension.
        try (java.io.InputStream in = app().getAssets().open("intro")) {
            java.nio.file.Files.copy(in, new java.io.File(activity.getCacheDir(), "intro.mp4").toPath());
        }
        assertTrue(utMoviePlayer.LoadMovie("intro.mp4"));
        utMoviePlayer.PlayMovie();
        idle();

        assertTrue(voiceOverBound());
    }

}
