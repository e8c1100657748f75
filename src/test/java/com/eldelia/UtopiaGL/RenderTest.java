/*
 * Stands in for GLSurfaceView's GL thread: it calls AppRenderer's surface and frame callbacks
 * directly with a proxy GL10, then checks the calls standin.Engine records and the activity's
 * state. surface() sets up the usual order, surface created and then sized to 64 by 48, before the
 * test's frames. The tests cover initialisation order, orientation taken from the engine on each
 * frame, holding frames until init is complete, finishing when the engine stops, and screenshots.
 * The screenshot tests cover the file saved under Pictures/EldeLia with a unique name, and the two
 * dialogs shown when write permission is denied.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

/** The test plays the GL thread: it calls the renderer as GLSurfaceView would. */
public class RenderTest extends AppTest {
    /** Answers only what the renderer calls: a frame read back as one colour. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                // glReadPixels(x, y, width, height, format, type, pixels) takes its buffer as
                // argument 6, filled here to its limit with one colour. Every other call does
                // nothing and returns null.
                if (method.getName().equals("glReadPixels")) {
                    IntBuffer pixels = (IntBuffer) args[6];
                    while (pixels.hasRemaining()) {
                        pixels.put(0xFF3366CC);
                    }
                }
                return null;
            });

    private AppRenderer renderer() {
        // Reads the renderer from the GL view's private _renderer field.
        return ReflectionHelpers.getField(glView(), "_renderer");
    }

    private AppRenderer surface() throws Exception {
        launchWithGLView();
        AppRenderer renderer = renderer();
        // GLSurfaceView calls onSurfaceCreated before onSurfaceChanged, and the renderer only has
        // a size after the second.
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 64, 48);
        return renderer;
    }

    @Test
    public void initAndResizeReachTheEngineAndFramesRender() throws Exception {
        launchWithGLView();
        AppRenderer renderer = renderer();
        renderer.onSurfaceCreated(GL, null);
        // A frame drawn before the surface has a size must not update or render.
        renderer.onDrawFrame(GL);
        assertTrue(Engine.calls("utopiaUpdateAndRender").isEmpty());

        renderer.onSurfaceChanged(GL, 64, 48);
        renderer.onDrawFrame(GL);

        // Once sized, the first frame runs init, sets up GL and the app at 64 by 48, and resizes,
        // then renders with the argument false.
        assertEquals(1, Engine.calls("utopiaInit").size());
        assertArrayEquals(new Object[] { 64, 48 }, Engine.calls("utopiaInitGLAndApp").get(0));
        assertArrayEquals(new Object[] { 64, 48 }, Engine.calls("utopiaResize").get(0));
        assertArrayEquals(new Object[] { false }, Engine.calls("utopiaUpdateAndRender").get(0));
    }

    @Test
    public void eachSupportedOrientationGivesItsRequestedOrientation() throws Exception {
        AppRenderer renderer = surface();
        // Pairs of engine orientation flags and the orientation they request. 1, 2, 4 and 8 each
        // give one fixed orientation. 3 (1 + 2) gives sensor portrait, 12 (4 + 8) gives sensor
        // landscape, 5 (1 + 4) gives full sensor, and 0 leaves it unspecified.
        int[][] expected = {
            { 1, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }, { 2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT },
            { 3, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT }, { 4, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
            { 8, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE }, { 12, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE },
            { 5, ActivityInfo.SCREEN_ORIENTATION_SENSOR }, { 0, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED } };
        for (int[] pair : expected) {
            // The engine value is read during each frame, so setting it and drawing one frame is
            // enough for the change to show.
            Engine.set("supported_orientations", String.valueOf(pair[0]));
            renderer.onDrawFrame(GL);
            assertEquals("orientations " + pair[0], pair[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void renderingWaitsForInitCompleteAndTheActivityFinishesWhenTheEngineStops() throws Exception {
        AppRenderer renderer = surface();
        // While init is not marked complete, frames skip update and render. Clearing the flag lets
        // the next frame render once.
        activity.SetPreventRenderUntilInitComplete(true);
        renderer.onDrawFrame(GL);
        assertTrue(Engine.calls("utopiaUpdateAndRender").isEmpty());

        activity.SetPreventRenderUntilInitComplete(false);
        renderer.onDrawFrame(GL);
        assertEquals(1, Engine.calls("utopiaUpdateAndRender").size());
        assertFalse(activity.isFinishing());

        // After the engine stops, the next frame finishes the activity.
        Engine.stop();
        renderer.onDrawFrame(GL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotIsSavedUnderTheBorderWithThePermission() throws Exception {
        AppRenderer renderer = surface();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceUtils.TriggerScreenshot();
        renderer.onDrawFrame(GL);
        // The result is awaited rather than read at once, as it may be recorded after onDrawFrame
        // returns.
        renderer.onDrawFrame(GL);

        assertArrayEquals(new Object[] { true }, await("utopiaCompleteScreenshotCapture", 1).get(0));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EldeLia").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap border = BitmapFactory.decodeStream(activity.getAssets().open("border.png"));
        // The saved picture takes the size of border.png, not the 64 by 48 frame.
        assertEquals(border.getWidth(), picture.getWidth());
        assertEquals(border.getHeight(), picture.getHeight());
    }

    @Test
    public void screenshotNamesTakenWithinTheSecondGetANumber() throws Exception {
        AppRenderer renderer = surface();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EldeLia");
        folder.mkdirs();
        // Two screenshots already saved in each of the seconds around this one.
        long now = System.currentTimeMillis();
        // Covers each second from 2 s before now to 19 s after: 22 seconds with two name formats
        // each, so 44 files when the folder starts empty.
        for (long at = now - 2000; at < now + 20000; at += 1000) {
            new File(folder, new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date(at)) + ".jpg").createNewFile();
            new File(folder, new java.util.Date(at) + ".jpg").createNewFile();
        }
        int taken = folder.listFiles().length;
        // A save that never finds a free name is ended by emptying the folder, and then fails below.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
                for (File file : folder.listFiles()) {
                    file.delete();
                }
            } catch (InterruptedException e) {
                // the save was done in time
            }
        });
        watchdog.start();
        DeviceUtils.TriggerScreenshot();
        renderer.onDrawFrame(GL);
        renderer.onDrawFrame(GL);

        assertArrayEquals(new Object[] { true }, await("utopiaCompleteScreenshotCapture", 1).get(0));
        // Stops the watchdog once the save is reported, so it does not delete the saved files.
        watchdog.interrupt();
        // Exactly one file is added, under a name that none of the existing ones use.
        assertEquals(taken + 1, folder.listFiles().length);
    }

    private AlertDialog deniedScreenshot(boolean rationale) throws Exception {
        AppRenderer renderer = surface();
        // With the permission denied, one frame makes the activity ask for it. The test then
        // answers the request itself as denied, with or without a rationale.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceUtils.TriggerScreenshot();
        renderer.onDrawFrame(GL);
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, rationale);
        activity.onRequestPermissionsResult(111, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        // Either answer shows an alert dialog, which the caller gets back to press a button on.
        assertTrue(UtopiaActivity.IsAlertDialogActive());
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void deniedWithRationaleAsksToConfirmAndConfirmingTellsTheEngineFalse() throws Exception {
        AlertDialog dialog = deniedScreenshot(true);

        assertEquals(app().getString(R.string.screenshot_permission_denied_title), shadowOf(dialog).getTitle().toString());
        // Confirming the rationale dialog reports false to the engine and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new Object[] { false }, Engine.calls("utopiaCompleteScreenshotCapture").get(0));
        assertFalse(UtopiaActivity.IsAlertDialogActive());
    }

    @Test
    public void deniedForGoodPointsToSettingsAndCancelTellsTheEngineFalse() throws Exception {
        AlertDialog dialog = deniedScreenshot(false);

        assertEquals(app().getString(R.string.screenshot_permission_denied_open_settings), shadowOf(dialog).getMessage().toString());
        // The neutral button on the settings dialog ends the capture with false.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertArrayEquals(new Object[] { false }, Engine.calls("utopiaCompleteScreenshotCapture").get(0));
    }
}
