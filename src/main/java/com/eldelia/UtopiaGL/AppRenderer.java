/*
 * Drives the native engine from the GL thread. A created surface initializes native code, a
 * changed surface gives it the size, and each frame updates the requested orientation, takes any
 * pending screenshot, then updates and renders unless a gate flag is set. The activity is finished
 * once native code reports the app stopped. A screenshot crosses threads: onDrawFrame reads the
 * framebuffer into _screenshotBitmap, SaveScreenshot posts the border merge and JPEG save to
 * _handler's thread, and the success flag goes back through UtopiaActivity.thiz.queueEvent.
 * Rendering stays blocked while _preventRenderUntilSurfaceChanged or
 * _preventRenderUntilInitComplete is set.
 */
package com.eldelia.UtopiaGL;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//---------------------------------------------------------------------------------------------------------------------------
class AppRenderer implements GLSurfaceView.Renderer
{
    //-----------------------------------------------------------------------------------------------------------------------
    private boolean _preventRenderUntilInitComplete = false;
    
    //-----------------------------------------------------------------------------------------------------------------------
    private boolean _preventRenderUntilSurfaceChanged;
    /**
     * The surface size from onSurfaceChanged, also used as the glReadPixels size. It stays 0 until
     * the first change, which keeps screenshots off before then.
     */
    private int _width;
    private int _height;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the renderer
     * and not to the GL thread.
     */
    private Handler _handler;
    /**
     * Holds a capture from onDrawFrame until SaveScreenshot consumes it and clears it. A capture
     * taken while write permission is missing stays here until a later SaveScreenshot call.
     */
    private Bitmap _screenshotBitmap;
    private Activity _activity;

    //-----------------------------------------------------------------------------------------------------------------------
    private class CompleteScreenshotCaptureRunnable implements Runnable
    {
        /**
         * Carries the save result from the handler thread to the native completion call.
         */
        private boolean success;

        CompleteScreenshotCaptureRunnable(boolean success)
        {
            this.success = success;
        }

        public void run()
        {
            JNILib.utopiaCompleteScreenshotCapture(success);
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    AppRenderer(Activity activity)
    {
        // Rendering stays blocked until onSurfaceChanged reports a size.
        _preventRenderUntilSurfaceChanged = true;
        _width = 0;
        _height = 0;
        _handler = new Handler();
        _screenshotBitmap = null;
        _activity = activity;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        //Let the native code know that we have a Surface Created event.
        JNILib.utopiaInit();
        
        // A recreated surface blocks rendering again until the matching onSurfaceChanged, which
        // GLSurfaceView calls after this callback, supplies the new size.
        _preventRenderUntilSurfaceChanged = true;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        //Let the native code know that we have a Surface Changed event.
        JNILib.utopiaInitGLAndApp(width, height);
        // Native setup receives the size first, then a resize with the same size.
        JNILib.utopiaResize(width, height);
        
        _width  = width;
        _height = height;
        
        // Clearing the flag lets onDrawFrame update and render from the next frame on.
        _preventRenderUntilSurfaceChanged = false;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void SaveScreenshot()
    {
        _handler.post
        (
            new Runnable()
            {
                public void run()
                {
                    Bitmap border;
                    // The border asset is loaded for each save. Any failure leaves border null,
                    // and then MergeBitmaps returns null and the save reports failure.
                    try (InputStream borderStream = UtopiaActivity.thiz.getAssets().open("border.png"))
                    {
                        border = BitmapFactory.decodeStream(borderStream);
                    }
                    catch(Exception e)
                    {
                        if(UtopiaActivity.isDebugBuild())
                            e.printStackTrace();

                        border = null;
                    }

                    // Reads _screenshotBitmap on the handler thread. onDrawFrame may store the
                    // next capture in the same field.
                    Bitmap result = MergeBitmaps(_screenshotBitmap, border);
                    boolean success = SaveBitmapToEldeLiaGallery(result);

                    // Releases the capture so it is not saved twice.
                    _screenshotBitmap = null;
                    
                    // The native side always hears about the outcome, whether the save succeeded
                    // or not.
                    UtopiaActivity.thiz.queueEvent
                    (
                        new CompleteScreenshotCaptureRunnable(success)
                    );
                }
            }
        );
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    public void onDrawFrame(GL10 gl)
    {
        // With no activity there is nothing to orient, capture from or finish, so the frame is
        // skipped completely.
        if(UtopiaActivity.thiz == null)
        {
            return;
        }

        //Set the orientation
        UpdateOrientation();
        
        //Check if trying to capture the screen for screenshot.
        if(UtopiaActivity.thiz.ScreenCaptureIsEnabled() && _width != 0 && _height != 0)
        {
            // The capture runs before this frame's native update and render call, and before the
            // render gates are checked.
            _screenshotBitmap = GetOpenGLFrameBitmap(gl);

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                // From Android M, writing to shared storage needs a runtime permission. Without it
                // the capture is kept and the activity is asked to request the permission.
                if(ContextCompat.checkSelfPermission(UtopiaActivity.thiz, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    SaveScreenshot();
                else
                    UtopiaActivity.thiz.RequestPermissionToSaveImage();
            }
            else
                SaveScreenshot();
            
            // Capture is switched off whatever the permission outcome, so each enable gives one
            // capture.
            UtopiaActivity.thiz.DisableScreenCapture();
        }

        //If we dont have a surface to render to, then dont continue.
        if(_preventRenderUntilSurfaceChanged || _preventRenderUntilInitComplete)
        {
            return;
        }
        
        //Update and render the app.
        JNILib.utopiaUpdateAndRender(false);
        
        // Checked after each rendered frame. On LOLLIPOP and later, finishAndRemoveTask also drops
        // the task from the recent apps list.
        if(!JNILib.utopiaIsAppRunning())
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                UtopiaActivity.thiz.finishAndRemoveTask();
            }
            else
            {
                UtopiaActivity.thiz.finish();
            }
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    private Bitmap GetOpenGLFrameBitmap(GL10 gl)
    {
        // Allocates two full-frame arrays for every capture. For example, 1920×1080 needs
        // 2,073,600 ints each.
        int colorbuffer[] = new int[_width * _height];
        int colors[]      = new int[_width * _height];
        int ix, r, g, b;
        
        Bitmap result       = null;
        
        IntBuffer colorbuffer_ = IntBuffer.wrap(colorbuffer);
        colorbuffer_.position(0);
        
        try
        {
            //Read the content of the back buffer.
            gl.glReadPixels(0, 0, _width, _height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, colorbuffer_);
            
            //Swap the red and blue channels and flip the image vertically.
            for (int i = 0; i < _height; i ++ )
            {
                for (int j = 0; j < _width; j ++ )
                {
                    // The loop treats the low byte of each int as red and bits 16–23 as blue, and
                    // swaps them into ARGB order while keeping alpha and green. For example,
                    // 0xFF332211 becomes 0xFF112233.
                    ix = colorbuffer[i * _width + j];
                    b = (ix >> 16) & 0xff;
                    r = (ix << 16) & 0xff0000;
                    g = (ix & 0xff000000) | (ix & 0xff00);
                    // glReadPixels returns the bottom row first, so row i goes to row height−i−1.
                    // For example, with a height of 1080, row 0 becomes row 1079.
                    colors[(_height - i - 1) * _width + j] = r | g | b;
                }
            }
            
            result = Bitmap.createBitmap(colors, _width, _height, Bitmap.Config.ARGB_8888);
        }
        catch (Exception e)
        {
            // Any failure while reading or converting leaves result null, which
            // SaveBitmapToEldeLiaGallery treats as a failed save.
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Returns null unless both bitmaps exist. The output takes the border's size: the capture is
     * stretched to fill it and the border is drawn over it. For example, a 1920×1080 capture on a
     * 1280×720 border is scaled down to 1280×720.
     */
    private Bitmap MergeBitmaps(Bitmap screenCapture, Bitmap border)
    {
        Bitmap result = null;

        if(screenCapture != null && border != null)
        {
            result = Bitmap.createBitmap(border.getWidth(), border.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(screenCapture, new Rect(0, 0, screenCapture.getWidth(), screenCapture.getHeight()), new Rect(0, 0, border.getWidth(), border.getHeight()), null);
            canvas.drawBitmap(border, 0, 0, null);
        }

        return result;
    }

    private boolean SaveBitmapToEldeLiaGallery(Bitmap toSave)
    {
        boolean success = false;

        if (toSave == null)
            return false;

        try
        {
            // Saves into an EldeLia folder under the shared Pictures directory and creates it when
            // it is missing.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + "EldeLia" + "/");
            if (!file.exists() && !file.mkdirs())
            {
                Log.e(UtopiaActivity.LOG_TAG, "Failed to create directories");
            }
            else
            {
                Date time = new Date();
                // The name has one-second resolution, so two saves within the same second clash
                // and the loop below renames the second one.
                String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(time) + ".jpg";
                File f = new File(file, date);

                // If a screenshot was already saved within the same second, use the full date and time
                // instead, numbered from the second clash on
                int clashes = 0;
                while (f.exists())
                {
                    // The first clash uses the bare time.toString() text. Later clashes add " 1",
                    // " 2" and so on until a free name is found.
                    date = time.toString() + (clashes == 0 ? "" : " " + clashes) + ".jpg";
                    f = new File(file, date);
                    clashes++;
                }
                // A false result, for example when the file appeared after the exists check, logs
                // an error and leaves success false.
                if (f.createNewFile())
                {
                    FileOutputStream out = new FileOutputStream(f);
                    // Quality 100 is the highest JPEG quality.
                    boolean compressed = toSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    if (!compressed)
                    {
                        Log.e(UtopiaActivity.LOG_TAG, "Failed compress JPEG");
                    }
                    out.flush();
                    out.close();

                    String[] paths = new String[1];
                    paths[0] = f.getAbsolutePath();
                    // Asks the media scanner to index the new file so it shows up in gallery apps.
                    MediaScannerConnection.scanFile(UtopiaActivity.thiz.getBaseContext(), paths, null, null);
                    // Success requires both a created file and a completed compress. A file that
                    // exists but failed to compress still counts as failed.
                    success = compressed;
                }
                else
                {
                    Log.e(UtopiaActivity.LOG_TAG, "Failed to create image file");
                }
            }
        }
        catch (Exception e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();
        }

        return success;
    }
    //-----------------------------------------------------------------------------------------------------------------------
    private void UpdateOrientation()
    {
        // Called every frame, so orientation follows whatever the native side currently supports.
        int supportedOrientations = JNILib.utopiaGetSupportedOrientations();

        // The default applies only when landscape is supported but the API is FROYO or lower.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        boolean isPortrait  = (supportedOrientations & JNILib.UT_ORIENTATION_PORTRAIT_ANY) != 0;
        boolean isLandscape = (supportedOrientations & JNILib.UT_ORIENTATION_LANDSCAPE_ANY) != 0;

        // Supporting both families lets the sensor choose any orientation.
        if(isPortrait && isLandscape)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        else
        if(isPortrait)
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                // Sensor portrait is used only when every portrait bit is set. Otherwise a single
                // portrait variant is chosen, with normal portrait taking precedence.
                if((supportedOrientations & JNILib.UT_ORIENTATION_PORTRAIT_ANY) == JNILib.UT_ORIENTATION_PORTRAIT_ANY)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                else
                if((supportedOrientations & JNILib.UT_ORIENTATION_PORTRAIT) != 0)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                if((supportedOrientations & JNILib.UT_ORIENTATION_PORTRAIT_UPSIDEDOWN) != 0)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            else
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else
        if(isLandscape)
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                // Same choice for landscape: sensor landscape when every landscape bit is set,
                // else normal landscape, then reverse landscape.
                if((supportedOrientations & JNILib.UT_ORIENTATION_LANDSCAPE_ANY) == JNILib.UT_ORIENTATION_LANDSCAPE_ANY)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                else
                if((supportedOrientations & JNILib.UT_ORIENTATION_LANDSCAPE) != 0)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                if((supportedOrientations & JNILib.UT_ORIENTATION_LANDSCAPE_UPSIDEDOWN) != 0)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        }
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        
        // Comparing first avoids re-requesting the same orientation on every frame.
        if(_activity.getRequestedOrientation() != requestedOrientation)
        {
            _activity.setRequestedOrientation(requestedOrientation);
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------------
    public void SetPreventRenderUntilInitComplete(boolean value)
    {
        // Read in onDrawFrame, which skips the native update and render while this is true.
        _preventRenderUntilInitComplete = value;
    }
}
