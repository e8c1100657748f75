/*
 * Checks what launching the activity hands to the engine before initialisation and how the GL view
 * is set up when an expansion file is present. The first test reads the ordered engine call list
 * plus the receivers and service binding registered on the application. The other two write an
 * expansion file, set obb_size in the engine settings, call PreInitAndSetupGLView and let the main
 * looper run. A matching size registers the file as an embedded zip and shows the GL view; any
 * other size leaves no layout and shows the download progress bar.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import org.junit.Test;

import standin.Engine;

public class LaunchTest extends AppTest {

    @Test
    public void launchGivesTheEngineItsPreInitCallsAndRegistersReceivers() {
        launch();

        List<Engine.Call> calls = Engine.calls();
        // Calls are checked by position, so a new pre-init call placed before these shifts every
        // index below.
        assertEquals("utopiaPreInitSetSupportsAccelerometer", calls.get(0).name);
        assertEquals(activity, calls.get(1).args[0]);
        assertEquals("utopiaPreInitAppDescriptor", calls.get(2).name);
        assertEquals(false, calls.get(3).args[0]);
        assertEquals("utopiaSetInternetAvailable", calls.get(4).name);
        assertEquals(true, calls.get(4).args[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Connectivity changes and screen-off broadcasts must both have receivers registered on
        // the application after launch.
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
    }

    @Test
    public void expansionFileOfTheConfiguredSizeIsRegisteredAndTheGLViewShown() throws Exception {
        launch();
        File obb = writeObb(activity);
        Engine.set("obb_size", String.valueOf(obb.length()));

        activity.PreInitAndSetupGLView();
        idle();

        List<Object[]> zips = Engine.calls("utopiaPreInitAddEmbeddedZipFilePath");
        assertEquals(1, zips.size());
        assertEquals(obb.getPath(), zips.get(0)[0]);
        // The whole file is registered: offset 0 and length equal to the file size, with false as
        // the fourth argument.
        assertEquals(0L, zips.get(0)[1]);
        assertEquals(obb.length(), zips.get(0)[2]);
        assertEquals(false, zips.get(0)[3]);
        assertTrue(activity.getViewLayout().getChildAt(0) instanceof AppGLSurfaceView);
        assertEquals(activity.getViewLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void expansionFileOfAnotherSizeIsNotRegistered() throws Exception {
        launch();
        File obb = writeObb(activity);
        // One byte more than the file holds is enough for it to be rejected.
        Engine.set("obb_size", String.valueOf(obb.length() + 1));

        activity.PreInitAndSetupGLView();
        idle();

        assertTrue(Engine.calls("utopiaPreInitAddEmbeddedZipFilePath").isEmpty());
        // No GL view layout is created; the download progress bar is in the view hierarchy
        // instead.
        assertEquals(null, activity.getViewLayout());
        assertTrue(activity.findViewById(R.id.download_progress_bar) != null);
    }
}
