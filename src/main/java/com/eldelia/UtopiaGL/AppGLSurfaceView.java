/*
 * Bridges Android input, lifecycle and window state to the native engine, with an AppRenderer
 * doing the drawing. Touch and pause/resume events become native events through
 * queueNativeAddEvent, which defers each call to the GL thread. Two Handler timers run beside
 * this: one re-hides the system bars every 5 seconds, and one lets the screen turn off after 3
 * minutes without input. Touches and onResume restart both timers, while DisableScreenTimeOut and
 * EnableScreenTimeOut switch the screen timer off and back on through mScreenTimeOutEnabled.
 */
package com.eldelia.UtopiaGL;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

//---------------------------------------------------------------------------------------------------------------------------
class AppGLSurfaceView extends GLSurfaceView
{
    //-----------------------------------------------------------------------------------------------------------------------
    private AppRenderer _renderer = null;
    
    //-----------------------------------------------------------------------------------------------------------------------
    private Handler mHandler;
    /**
     * Reposts itself after each run, so the bars are hidden again every 5 seconds even with no
     * touches. ResetHandler restarts the cycle and onPause stops it.
     */
    private Runnable mTimeOutSystemBar = new Runnable()
    {
        public void run()
        {
            hideSystemBar();
            // postDelayed takes milliseconds, so 5000 is 5 seconds.
            mHandler.postDelayed(mTimeOutSystemBar, 5000);
        }
    };

    /**
     * When false, ResetScreenTimeOut does nothing, so touches cannot re-arm the 3-minute timer
     * until EnableScreenTimeOut sets it back.
     */
    private boolean mScreenTimeOutEnabled = true;
    private Handler mScreenTimeOutHandler;
    /**
     * Fires only if no touch or resume has re-armed the timer for 3 minutes, and then lets the
     * screen dim again after ResetScreenTimeOut forced it on.
     */
    private Runnable mScreenTimeOut = new Runnable()
    {
        public void run()
        {
            if(UtopiaActivity.thiz != null)
                UtopiaActivity.thiz.AllowScreenTurnOff();
        }
    };

    //-----------------------------------------------------------------------------------------------------------------------
    public AppGLSurfaceView(Context context)
    {
        // The context must be an Activity, as the cast in the next statement requires.
        super(context);

        //Now create the renderer, which contains the calls to our native code.
        _renderer = new AppRenderer((Activity)context);

        // Use 32 bit color when the native code requires it.
        if(JNILib.utopiaRequiresRGBA8ColorFormatting()) {
            // Pick an EGLConfig with RGBA8 color and 8-bit depth and stencil buffers.
            setEGLConfigChooser(8, 8, 8, 8, 8, 8);
            // Use RGBA8888 color format.
            getHolder().setFormat(PixelFormat.RGBA_8888);
        }

        // The EGL config chooser above has to be set before this call, since GLSurfaceView rejects
        // config changes once a renderer is set. setRenderer also starts the GL thread.
        setRenderer(_renderer);

        // Both Handlers bind to the looper of the thread building the view, so their runnables run
        // there and not on the GL thread.
        mHandler = new Handler();
        ResetHandler();

        mScreenTimeOutHandler = new Handler();
        // UtopiaActivity.thiz must already be set here, because ResetScreenTimeOut calls into it
        // without a null check while the timeout is enabled.
        ResetScreenTimeOut();
    }

    /**
     * Saves the capture already held by the renderer; onDrawFrame stores it when screen capture is
     * enabled.
     */
    public void SaveScreenshot()
    {
        _renderer.SaveScreenshot();
    }

    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        //Let the native code know that we are paused.
        queueNativeAddEvent(JNILib.UT_EVENT_COMMAND_SUSPEND, 0L, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
        
        // Stops the 5-second re-hide loop while paused; onResume restarts it through ResetHandler.
        mHandler.removeCallbacks(mTimeOutSystemBar);
        
    	//Let the parent handle the event as well.
        super.onPause();
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        // Restarts both timers so a resumed view re-hides the bars and keeps the screen on for
        // another 3 minutes.
        ResetHandler();
        ResetScreenTimeOut();

        //Let the native code know that we are resumed.
        queueNativeAddEvent(JNILib.UT_EVENT_COMMAND_RESUME, 0L, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
        
    	//Let the parent handle the event as well.
    	super.onResume(); 	
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch re-hides the bars and pushes both timers back to their full delay.
        hideSystemBar();
        ResetHandler();
        ResetScreenTimeOut();

        //======================================================================
        // MotionEvent reports input details from the touch screen
        // and other input controls.
        // Native event type 3 is a touch; its phase is 1 start, 2 move,
        // 4 end and 5 cancel.
        //======================================================================

        //Get the action code.
        final int actionCode  = event.getAction() & MotionEvent.ACTION_MASK;
        
        //Get the pointer index.
        final int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        
        // The low byte of getAction() is the action and the next byte is the pointer index. For
        // example, a second finger going down gives 0x0105: action 5 (ACTION_POINTER_DOWN) and
        // index 1.
        switch (actionCode)
        {
            case MotionEvent.ACTION_DOWN:        //Occurs when the initial pointer (finger) makes contact with the screen.
            case MotionEvent.ACTION_POINTER_DOWN://Occurs when a non-primary pointer has gone down.
            // Only the pointer that changed is reported. getPointerId gives the stable id that
            // later move and up events for the same finger also use.
            queueNativeAddEvent(JNILib.UT_EVENT_TOUCH,
            		            event.getEventTime(),
            		            event.getPointerId(actionIndex),
            		            JNILib.UT_TOUCH_BEGAN,
            		            1,
            		            event.getX(actionIndex),
            		            event.getY(actionIndex),
            		            0.0f,
            		            0.0f
            		           );
            break;
            
            case MotionEvent.ACTION_UP:   //Occurs when the last pointer leaves the screen.
            case MotionEvent.ACTION_POINTER_UP: //Occurs when a non-primary pointer has gone up.
            // Mirrors the down case. The pointer at actionIndex ends with its id and last
            // position.
            queueNativeAddEvent(JNILib.UT_EVENT_TOUCH,
         		                event.getEventTime(),
         		                event.getPointerId(actionIndex),
         		                JNILib.UT_TOUCH_ENDED,
         		                1,
                                event.getX(actionIndex),
                                event.getY(actionIndex),
			                    0.0f,
			                    0.0f
			                   );
            break;
            
            case MotionEvent.ACTION_MOVE:
            // One MOVE event batches every active pointer. Each pointer's historical samples are
            // sent oldest first and then its current sample, pointer by pointer. For example, 2
            // pointers with a history size of 3 give 8 native events, and the first pointer's 4
            // events come before any of the second's.
            for (int p = 0; p < event.getPointerCount(); p++)
            {
           	 	// The id, not the index p, is what the native side receives. The index is used
           	 	// only to read coordinates from this event.
           	 	int pointerId = event.getPointerId(p);

            	//Add the coordinates to the event buffer.
            	for(int h = 0; h < event.getHistorySize(); h++)
            	{
                     queueNativeAddEvent(JNILib.UT_EVENT_TOUCH,
                                   	     event.getHistoricalEventTime(h),
                                 	     pointerId,
                                 	     JNILib.UT_TOUCH_MOVED,
                                 	     1,
                                 	     event.getHistoricalX(p, h),
                                 	     event.getHistoricalY(p, h),
                                 	     0.0f,
                                 	     0.0f
                                        );
            	}

            	//Add the coordinates to the event buffer.
                queueNativeAddEvent(JNILib.UT_EVENT_TOUCH,
                    	            event.getEventTime(),
                    	            pointerId,
                    	            JNILib.UT_TOUCH_MOVED,
                    	            1,
                                    event.getX(p),
                                    event.getY(p),
			                        0.0f, 
			                        0.0f
			                       );
            }
            break;
            
            // Outside touches are ignored and reach the native side as no event.
            case MotionEvent.ACTION_OUTSIDE: //Occurs when a touch event is observed outside the bounds of an element that has event handlers.
            break;
            
            case MotionEvent.ACTION_CANCEL: //Occurs when the current gesture has been interrupted.
            // A cancel ends the whole gesture, so one event carries the all-cancelled phase with
            // pointer 0 and zero coordinates instead of one event per pointer.
            queueNativeAddEvent(JNILib.UT_EVENT_TOUCH,
                                event.getEventTime(),
                                0,
                                JNILib.UT_TOUCH_ALL_CANCELLED,
                                1,
                                0.0f,
                                0.0f,
                                0.0f,
                                0.0f
                               );
            break;
        }
        
        //Return true, indicating we handled the input event.
        return true;
    }


    //-----------------------------------------------------------------------------------------------------------------------
    public void queueNativeAddEvent(final int type,
    		                 		final long time,
    		                 		final int nParam1,
    		                 		final int nParam2,
    		                 		final int nParam3,
    		                 		final float fParam1,
    		                 		final float fParam2,
    		                 		final float fParam3,
    		                 		final float fParam4
                                   )
    {
    	// The parameters are final so the anonymous runnable can capture them. queueEvent runs
    	// utopiaAddEvent on the GL thread, which keeps native calls off the UI thread.
    	queueEvent(new EventRunnable (type, time, nParam1, nParam2, nParam3, fParam1, fParam2, fParam3, fParam4)
        {
            public void run()
            {
                JNILib.utopiaAddEvent(type, time, nParam1, nParam2, nParam3, fParam1, fParam2, fParam3, fParam4);
            }
        });
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    public void hideSystemBar()
    {
    	//Hide the system bars; before JellyBean only the fullscreen window flag is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // From KITKAT the sticky immersive flags also hide the navigation bar. From JELLY_BEAN
            // up to KITKAT only the status bar is hidden and the navigation bar is dimmed with
            // LOW_PROFILE.
            setSystemUiVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE) : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
        else
        if (UtopiaActivity.thiz != null)
        {
            // Below JELLY_BEAN there are no system UI flags to use, so the window fullscreen flag
            // is set instead, and only when the activity instance exists.
            UtopiaActivity.thiz.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------
    private void ResetHandler()
    {
        // Removing first keeps at most one pending re-hide. Without it, each touch would add
        // another 5-second loop.
        mHandler.removeCallbacks(mTimeOutSystemBar);
        mHandler.postDelayed(mTimeOutSystemBar, 5000);
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void DisableScreenTimeOut()
    {
        // Forces the screen on and cancels the pending timeout. The screen then stays on until
        // EnableScreenTimeOut is called.
        UtopiaActivity.thiz.ForceScreenAlwaysOn();
        mScreenTimeOutHandler.removeCallbacks(mScreenTimeOut);
        mScreenTimeOutEnabled = false;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void EnableScreenTimeOut()
    {
        mScreenTimeOutEnabled = true;
        // Re-arms the timer right away, so the 3-minute countdown starts from this call.
        ResetScreenTimeOut();
    }

    //-----------------------------------------------------------------------------------------------------------------------
    private void ResetScreenTimeOut()
    {
        if(mScreenTimeOutEnabled)
        {
            // While enabled, each reset forces the screen on and replaces any pending timeout with
            // a fresh 3-minute one. Touches therefore keep pushing the moment the screen may turn
            // off.
            UtopiaActivity.thiz.ForceScreenAlwaysOn();
            mScreenTimeOutHandler.removeCallbacks(mScreenTimeOut);
            mScreenTimeOutHandler.postDelayed
            (
                mScreenTimeOut,
                3 * 60000 /* 3 minutes */
            );
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void SetPreventRenderUntilInitComplete(boolean value)
    {
        // The flag blocks onDrawFrame's native update and render until the caller clears it.
        if(_renderer != null)
        {
            _renderer.SetPreventRenderUntilInitComplete(value);
        }
        else
        {
            Log.i(UtopiaActivity.LOG_TAG, "UtopiaActivity::AppGLSurfaceViewSetPreventRenderUntilInitComplete() - failed! _renderer is null!");
        }
    }
}
