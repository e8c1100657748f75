/*
 * Plays one movie at a time over the GL view through a single VideoTextureView, with all state
 * kept in static fields. LoadMovie checks that the movie can be opened, records its name and notes
 * whether a voice-over raw resource exists for the current locale. PlayMovie then builds and
 * prepares the view on the main thread. Its prepared callback starts playback and applies any
 * pending volume, window rect and saved position. StopMovie clears the flags and posts the
 * teardown of the view, the noisy-audio receiver and the voice-over binding. A lost surface saves
 * the position and stops; OnResume replays the movie, and the prepared callback seeks back.
 */
package com.eldelia.UtopiaGL;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class utMoviePlayer
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static VideoTextureView _videoView = null;
	/**
	 * Set by LoadMovie and kept through StopMovie so the movie can be replayed; an empty name
	 * makes PlayMovie do nothing.
	 */
	private static String _movieName = "";	
	/**
	 * Raw resource name of the voice-over, built in LoadMovie and handed to the audio service as
	 * an intent extra.
	 */
	private static String _audioFileName = "";
	
	/**
	 * Set in the prepared callback and cleared by StopMovie; calls that touch the player check it
	 * first.
	 */
	private static boolean _movieIsPrepared = false;
	/**
	 * Set by SetMovieWindowRect and cleared by StopMovie; when false the prepared movie fills the
	 * view untransformed.
	 */
	private static boolean _movieIsInWindow = false;
	private static boolean _movieIsPlaying = false;	
	/**
	 * Set by SeekToTime and cleared by the seek-complete listener installed in the prepared
	 * callback.
	 */
	private static boolean _movieIsSeeking = false;	
	/**
	 * Set when the surface is torn down mid-movie; it stops the completion listener reporting an
	 * end and makes the next prepare restore _currentTime.
	 */
	private static boolean _surfaceWasDestroyed = false;	
	/**
	 * Set by DoPausedByOS until ResumeMovie or StopMovie; while set, UpdateMovieWindow seeks back
	 * to _pausedByOSTime.
	 */
	private static boolean _pausedByOS = false;
	/**
	 * True when LoadMovie found a voice-over raw resource for the locale; PlayMovie then binds the
	 * audio service.
	 */
	private static boolean _playOverlappingVO = false;
	
	/**
	 * Playback position in seconds at the OS pause, refreshed by SeekToTime while the pause lasts.
	 */
	private static float _pausedByOSTime = 0;
	/**
	 * Position in seconds saved when the surface was destroyed, restored on the next prepare.
	 */
	private static float _currentTime = 0;
		
	/**
	 * Target rectangle in view pixels, applied through the view's transform matrix.
	 */
	private static float _movieRectX = 0;
	private static float _movieRectY = 0;
	private static float _movieRectWidth = 0;
	private static float _movieRectHeight = 0;
	/**
	 * Volume to apply once the player is prepared; 1.0 means leave the player's volume unchanged.
	 */
	private static float _volumeOnPrepare = 1.0f;	
	
	/**
	 * Main-thread handler used by HideMovie and UnHideMovie.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reference to the bound service; only used while _audioPlayerBound is true.
	 */
	private static utAudioPlayerService _audioPlayerService;
	private static boolean _audioPlayerBound = false;
	private static utAudioEventReceiver _audioEventReceiver;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static float GetAspectRatio( String movieName )
	{
		// Stays 0 when the movie can't be opened; otherwise width over height, e.g. 1920 by 1080
		// gives about 1.778.
		float Ratio = 0;
		
		AssetFileDescriptor assetFD = GetMovieAssetFileDescriptor( movieName );

		if( assetFD != null )
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Start offset and length select the movie's slice, so a movie packed inside the APK
			// or a raw resource reads correctly.
			retriever.setDataSource( assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength() );
			
			int width = Integer.valueOf( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) );
			int height = Integer.valueOf( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) );

			Ratio = (float)width / (float)height;

			// Both are released once the size has been read.
			try {
				retriever.release();
				assetFD.close();
			} catch (IOException e) {
				if( UtopiaActivity.isDebugBuild() )
				{
					e.printStackTrace();
				}
			}

		}
		else{
			UtopiaActivity.logError( "GetAspectRatio - couldn't open movie file " + movieName );
		}
		
		return Ratio;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static AssetFileDescriptor GetMovieAssetFileDescriptor( String movieName )
	{
		// The copy on disk is tried first, so a downloaded file overrides a bundled asset or raw
		// resource of the same name; null is returned when all three fail.
		AssetFileDescriptor assetFD = GetMovieAssetFileDescriptorDownloaded( movieName );
		if( assetFD == null )
		{
			assetFD = GetMovieAssetFileDescriptorEmbedded( movieName );
			
			if( assetFD == null )
			{
				assetFD = GetMovieAssetFileDescriptorRaw( movieName );
			}
			if( assetFD == null )
			{				
				UtopiaActivity.logError( "GetMovieAssetFileDescriptor - failed to get descriptor for " + movieName );
			}
		}
		return assetFD;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static AssetFileDescriptor GetMovieAssetFileDescriptorEmbedded( String movieName )
	{
		AssetFileDescriptor assetFD = null;
    	
		try {
			// A missing asset throws IOException and leaves the result null.
			assetFD = UtopiaActivity.thiz.getAssets().openFd( movieName );
		} catch (IOException e) {
			if( UtopiaActivity.isDebugBuild() )
			{
				e.printStackTrace();
			}
		}
		
		return assetFD;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static AssetFileDescriptor GetMovieAssetFileDescriptorDownloaded( String movieName )
	{
		AssetFileDescriptor assetFD = null;
    	
		try {
			// The cache directory wins over the Extracted folder under the files directory; either
			// descriptor covers the whole file from offset 0.
			File diskPath = new File( UtopiaActivity.thiz.getCacheDir() + "/"+  movieName );
			
			if( diskPath.exists() )
			{
				ParcelFileDescriptor pfd = ParcelFileDescriptor.open( diskPath , ParcelFileDescriptor.MODE_READ_ONLY);
				assetFD = new AssetFileDescriptor( pfd, 0, diskPath.length() );
			}
			else
			{
				diskPath = new File( UtopiaActivity.thiz.getFilesDir() + "/Extracted/"+  movieName );
				
				if( diskPath.exists() )
				{
					ParcelFileDescriptor pfd = ParcelFileDescriptor.open( diskPath , ParcelFileDescriptor.MODE_READ_ONLY );
					assetFD = new AssetFileDescriptor( pfd, 0, diskPath.length() );
				}
			}
			
			
			
		} catch (FileNotFoundException e) {
			if( UtopiaActivity.isDebugBuild() )
			{
				e.printStackTrace();
			}
		}
		
		return assetFD;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static AssetFileDescriptor GetMovieAssetFileDescriptorRaw( String movieName )
	{
    	// Raw resource names carry no extension, so "intro.mp4" is looked up as "intro".
    	String resourceName = movieName.split("\\.")[0];
    	Resources resources = UtopiaActivity.thiz.getResources();
		// getIdentifier gives 0 when no raw resource has that name, which yields null.
		final int resourceId = resources.getIdentifier( resourceName, "raw", UtopiaActivity.thiz.getApplicationContext().getPackageName() );
		
		return resourceId != 0 ? resources.openRawResourceFd( resourceId ) : null;
	}
		
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public boolean CanResizeWindowRect()
	{		
		// Once prepared, resizing is allowed only while playing; before that it is always allowed,
		// since the prepared callback applies the stored rect.
		if( _movieIsPrepared )
		{
			return _movieIsPlaying;
		}
		
		return true; // it will be made playing if resize while the surface is being prepared
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void SetMovieWindowRect( int x, int y, int width, int height )
	{	
		// The rect is stored in any case; before prepare the prepared callback applies it, after
		// prepare it is applied now.
		_movieIsInWindow = true;
		_movieRectX = x;
		_movieRectY = y;
		_movieRectWidth = width;
		_movieRectHeight = height;
		
		if( _movieIsPrepared )
		{
			UpdateMovieWindow();
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static private void UpdateMovieWindow()
	{
		// Posted to the main thread because the view's bounds and transform are read and set
		// there.
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post( new Runnable() {
		    public void run() 
		    {
				Matrix txform = new Matrix();
				RectF streamRect = new RectF( _videoView.getLeft(), _videoView.getTop(), _videoView.getRight(), _videoView.getBottom() );
				RectF windowRect = new RectF( _movieRectX, _movieRectY, _movieRectX+_movieRectWidth, _movieRectY+_movieRectHeight );
				// FILL stretches each axis on its own: view bounds 0,0 to 1920,1080 onto a rect at
				// 100,50 sized 960 by 540 scale both axes by 0.5 and move the picture to 100,50.
				txform.setRectToRect( streamRect , windowRect , ScaleToFit.FILL );  
				_videoView.setTransform( txform );
    		
    			// A window change after an OS pause reseeks to the saved time; while the pause
    			// flag is set, SeekToTime refreshes that saved time as well.
    			if( _pausedByOS )
    			{
    				SeekToTime( _pausedByOSTime );
    			}
    		}
    	});
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public boolean LoadMovie( String movieName )
	{
		// The movie is opened only to prove it exists and is closed at once; PlayMovie opens it
		// again.
		AssetFileDescriptor assetFD = GetMovieAssetFileDescriptor( movieName );	

		if( assetFD != null )
		{
			try {
				assetFD.close();
				_movieName = movieName;
				
				String locale = JNILib.utopiaGetCurrentLocaleString().toLowerCase();
				// Voice-over resource name is movie without extension plus lower-cased locale with
				// dashes changed to underscores, e.g. "intro.mp4" and "en-GB" give "intro_en_gb".
				_audioFileName = _movieName.split("\\.")[0]+"_"+locale;
				_audioFileName = _audioFileName.replace( "-", "_");
				
		    	Resources resources = UtopiaActivity.thiz.getResources();
				final int resourceId = resources.getIdentifier( _audioFileName, "raw", UtopiaActivity.thiz.getApplicationContext().getPackageName() );
				// The voice-over is played only when a raw resource with the derived name exists.
				_playOverlappingVO = (resourceId != 0);
				
				return true;
			} catch (IOException e) {
				// The name is recorded only after a successful close, so a close failure leaves
				// the previous name in place.
				if( UtopiaActivity.isDebugBuild() )
				{
					e.printStackTrace();
				}
				return false;
			}
		}
		else{
			UtopiaActivity.logError( "LoadMovie - couldn't open movie file " + movieName );
			return false;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static private ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's own binder class to reach the service object in
            // the same process.
            utAudioPlayerService.utAudioPlayerBinder b = (utAudioPlayerService.utAudioPlayerBinder) binder;
            _audioPlayerService = b.getService();
            // The bound flag gates forwarding of pause and resume to the service and tells
            // StopMovie to unbind.
            _audioPlayerBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag but keeps the old service reference; callers check the flag before
            // using it.
            _audioPlayerBound = false;
        }
    };
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void PlayMovie()
	{
		// Does nothing unless LoadMovie recorded a name.
		if( _movieName.length() > 0 )
		{
			// All view work runs on the main thread, so this returns before the view exists or
			// playback starts.
			Handler mainHandler = new Handler( Looper.getMainLooper() );
			mainHandler.post( new Runnable() {
				public void run() 
				{		
					FrameLayout.LayoutParams fl_params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
					fl_params.gravity = Gravity.START | Gravity.TOP;
					
					// One view at a time: a call made before StopMovie's posted teardown has run
					// only logs an error.
					if( _videoView == null )
					{
						_videoView = new VideoTextureView( UtopiaActivity.thiz );								
						AssetFileDescriptor assetFD = GetMovieAssetFileDescriptor( _movieName );	
						
						if( assetFD == null )
						{
							// Clearing the name stops OnResume and later PlayMovie calls from
							// retrying a file that can't be opened.
							UtopiaActivity.logError( "utMoviePlayer::PlayMovie() - failed!" );
							_movieName = "";
							_videoView.release();
							_videoView = null;
							return;
						}				
						
						_videoView.setVideoAssetFileDescriptor( assetFD );
						
						try {
							assetFD.close();
						} catch (IOException e) {
							if( UtopiaActivity.isDebugBuild() )
							{
								e.printStackTrace();
							}
							// A failed close aborts the same way as a missing file.
							_movieName = "";
							_videoView.release();
							_videoView = null;
							return;
						}
						_videoView.prepare();
						_videoView.setLayoutParams( fl_params );   		    
						_videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() 
						{	
							@Override
							public void onPrepared( MediaPlayer player ) 
							{					
								// Marked prepared first, so the volume, seek and position calls
								// below pass their guards.
								_movieIsPrepared = true;
								JNILib.utopiaDoMoviePreparedToPlay();
								
								// A volume requested before prepare is applied once and then
								// reset.
								if( _volumeOnPrepare != 1.0f )
								{
									_videoView.setVolume( _volumeOnPrepare, _volumeOnPrepare ); 
									_volumeOnPrepare = 1.0f;
								}
													
								player.setOnSeekCompleteListener( new MediaPlayer.OnSeekCompleteListener() {
									public void onSeekComplete( MediaPlayer player ) {
										_movieIsSeeking = false;
									}
								});
								
								if( _movieIsInWindow )
								{
									UpdateMovieWindow();
								}
								else{
									// With no window rect the view is scaled by 1.00001 instead of
									// being given a transform.
									_videoView.setScaleX( 1.00001f ); // slight non-unit scale when no window rect is set
								}

								// Restores the position saved when the surface was torn down, if
								// past 0; the flag is cleared either way, now the movie is back.
								if( _surfaceWasDestroyed )
								{					
									if( _currentTime > 0 )
									{
										SeekToTime( _currentTime );
										_currentTime = 0;
									}
									_surfaceWasDestroyed = false;
								}
												
								// Start is called after any restoring seek has been issued.
								_videoView.start();
								_movieIsPlaying = true;										
							}					
						});
						
						_videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
							public void onCompletion( MediaPlayer mp ) {								
								// A completion that arrives after surface loss neither stops the
								// movie nor reports its end to native code.
								if( !_surfaceWasDestroyed )
								{
									StopMovie();
									JNILib.utopiaDoMoviePlaybackComplete();								
								}
								
								// Voice-over binding is dropped at completion in both cases.
								if( _playOverlappingVO )
								{
									UtopiaActivity.thiz.unbindService( _serviceConnection );
									_audioPlayerBound = false;
								}			
								
							}
						});
							
						// The receiver is registered with each new view and unregistered in
						// StopMovie's teardown.
						IntentFilter _intentFilter = new IntentFilter( android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY );
						_audioEventReceiver = new utAudioEventReceiver();
						UtopiaActivity.thiz.registerReceiver( _audioEventReceiver, _intentFilter );
				         
						if( _playOverlappingVO )
						{
						Intent bindIntent = new Intent( UtopiaActivity.thiz, utAudioPlayerService.class );
						bindIntent.putExtra( utAudioPlayerService.FILENAME_TAG, _audioFileName );
						// The connection callback arrives later, so pause and resume reach the
						// service only once it has connected.
						boolean bindSuccess = UtopiaActivity.thiz.bindService( bindIntent, _serviceConnection, Context.BIND_AUTO_CREATE );
						if( !bindSuccess )
						{
							UtopiaActivity.logError( "Failed to bind utAudioPlayerService!" );
						}
						}
						
						UtopiaActivity.thiz.AddViewToGLViewLayout( _videoView );
						// The screen timeout stays off while the movie is up; pause, OS pause and
						// stop turn it back on.
						UtopiaActivity.thiz.DisableScreenTimeOut();
					}
					else
					{
						UtopiaActivity.logError( "tried to create new _videoView before old one destroyed!!" );						
					}
				}
			});		
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void OnResume()
	{
			// Relaunches only a movie torn down by surface loss; StopMovie cleared the prepared
			// and playing flags but kept the name.
			if( !_movieIsPlaying && _surfaceWasDestroyed && !_movieIsPrepared )
		{
			PlayMovie();
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void ResumeMovie()
	{
		if( !_movieIsPlaying && _movieIsPrepared && _videoView != null )
		{ 
			_movieIsPlaying = true;
			// Any OS pause ends here, so UpdateMovieWindow stops seeking back.
			_pausedByOS = false;
			_videoView.start();
			
			if( UtopiaActivity.thiz != null ) {
				UtopiaActivity.thiz.DisableScreenTimeOut();
			}
			
			if( _audioPlayerBound )
			{
			_audioPlayerService.onResume();
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void OnSuspend()
	{
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void PauseMovie()
	{
		// Unlike DoPausedByOS, this neither saves the position nor notifies native code.
		if( _movieIsPlaying && _movieIsPrepared && _videoView != null )
		{
			_movieIsPlaying = false;
			_videoView.pause();
			
			if( UtopiaActivity.thiz != null ) {
				UtopiaActivity.thiz.EnableScreenTimeOut();
			}
			
			if( _audioPlayerBound )
			{
			_audioPlayerService.onPause();
			}
		}		
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static void DoPausedByOS()
	{
		if( _movieIsPlaying && _movieIsPrepared && _videoView != null )
		{
			_movieIsPlaying = false;
			// The position is saved before pausing so that a later window update can seek back to
			// it.
			_pausedByOS = true;
			_pausedByOSTime = GetCurrentSeconds();
			_videoView.pause();
			JNILib.utopiaDoMoviePausedByOS();
			
			if( UtopiaActivity.thiz != null ) {
				UtopiaActivity.thiz.EnableScreenTimeOut();
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void StopMovie()
	{
		if( _videoView == null )
		{
			return;
		}
		
		// stop is called only on a prepared player.
		if( _movieIsPrepared )
		{
			_videoView.stop();
		}
		
		// Flags are cleared at once on the calling thread, while the view teardown below waits for
		// the main thread.
		_movieIsPrepared = false;
		_movieIsInWindow = false;
		_movieIsPlaying = false;
		_pausedByOS = false;
				
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post( new Runnable() {
		    public void run() 
		    {
		    	UtopiaActivity.thiz.RemoveViewFromGLViewLayout( _videoView );
		    	
		    	if( _audioEventReceiver != null )
		    	{
		    		UtopiaActivity.thiz.unregisterReceiver( _audioEventReceiver );
		    		_audioEventReceiver = null;
		    	}
		    	
		    	// A movie stopped before its end lets go of its voice-over too.
		    	if( _audioPlayerBound )
		    	{
		    		UtopiaActivity.thiz.unbindService( _serviceConnection );
		    		_audioPlayerBound = false;
		    	}
		    	
		    	// Checked again because two StopMovie calls made before either teardown runs each
		    	// post one; the second finds the view already released.
		    	if( _videoView != null )
		    	{
		    		_videoView.release();
		    		_videoView = null;
		    	}
		    }
		});
			
		if( UtopiaActivity.thiz != null ) {
			UtopiaActivity.thiz.EnableScreenTimeOut();
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static void onMovieSurfaceDestroyed()
	{
		if( _movieIsPrepared )
		{
			// Read before StopMovie, which clears the prepared flag and would make
			// GetCurrentSeconds return 0.
			_currentTime = GetCurrentSeconds();
			_surfaceWasDestroyed = true;
			StopMovie();
		}		
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void MuteMovie( )
	{
		if( !_movieIsPrepared )
		{
			// Before prepare the mute is remembered and applied in the prepared callback.
			_volumeOnPrepare = 0;
		} else {
		_videoView.setVolume( 0.0f, 0.0f );
	}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void UnMuteMovie( )
	{			
		// Resetting the pending volume keeps an earlier mute from being applied at prepare.
		_volumeOnPrepare = 1.0f;
		
		if( _movieIsPrepared )
		{
			_videoView.setVolume( 1.0f, 1.0f );
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void SetVolume( float v )
	{			
		if( _movieIsPrepared )
		{
			_videoView.setVolume( v, v );
		} else {
			// The same volume is used for both channels, now or on prepare.
			_volumeOnPrepare = v;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void HideMovie()
	{
		if( _videoView != null )
		{
			// The view is captured now, so the posted change targets this view even if _videoView
			// is later replaced or cleared.
			final VideoTextureView videoView = _videoView;
			mHandler.post( new Runnable(){
				public void run() {
					// Alpha 0 hides the picture while playback continues.
					videoView.setAlpha( 0.0f );
				}
			});
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public void UnHideMovie()
	{
		if( _videoView != null )
		{
			final VideoTextureView videoView = _videoView;
			mHandler.post( new Runnable(){
				public void run() {
					videoView.setAlpha( 1.0f );
				}
			});
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public float GetCurrentSeconds()
	{
		if( _movieIsPrepared && _videoView != null )
		{
			int currentMS = _videoView.getCurrentPosition();
			// Milliseconds to seconds, e.g. 12345 ms gives 12.345.
			float currentSeconds = (float)currentMS/1000.0f;
			return currentSeconds;
		}
		return 0;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public float GetTotalSeconds()
	{
		if( _movieIsPrepared && _videoView != null )
		{
			// Returns 0 until the player is prepared.
			int totalMS = _videoView.getDuration();	
			float totalSeconds = (float)totalMS/1000.0f;
			return totalSeconds;
		}
		return 0;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public boolean SeekToTime( float seconds )
	{
		if( _movieIsPrepared && _videoView != null )
		{
			if( _pausedByOS )
			{
				 // Records the position held before this seek, not the target.
				 _pausedByOSTime = GetCurrentSeconds();
			}
			_movieIsSeeking = true;
			// Truncates to whole milliseconds, e.g. 1.2345 s gives 1234 ms; true means the seek
			// was issued, and completion is reported through IsMovieSeeking.
			int msec = (int)(seconds*1000.0f);
			_videoView.seekTo( msec );
			return true;
		}
		return false;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public boolean IsMovieSeeking()
	{
		// True from SeekToTime until the player reports the seek complete.
		return _movieIsSeeking;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
