/*
 * Base class for Robolectric tests that drive the app's activity through its lifecycle and check
 * what the engine was called with. Before each test, the engine record is reset, the cached device
 * and installation IDs are cleared, a fixed Android ID is written, and billing and licensing are
 * installed. After each test, any live activity is paused, stopped and destroyed, and the default
 * locale goes back to US. Subclasses start with launch or launchWithGLView, which store the
 * controller and activity that the teardown relies on. They then use idle, await and awaitEvents
 * to run the main looper until the engine has recorded the calls they expect.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheckFailureActivity;

import com.eldelia.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingService;
import standin.Engine;
import standin.LicensingService;

/** Runs the app as Android and the engine would, with the Play Store stand-ins registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by launch. tearDownHost reads it, so it stays null in a test that never launches, and
     * the lifecycle teardown is then skipped.
     */
    protected ActivityController<? extends AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void setUpHost() {
        // Runs first, so that nothing an earlier test left in the engine reaches this test's
        // assertions.
        Engine.reset();
        // A new process: the IDs are read from this test's storage again.
        ReflectionHelpers.setStaticField(DeviceUuidFactory.class, "uuid", null);
        ReflectionHelpers.setStaticField(InstallationIDFactory.class, "uuid", null);
        // A fixed ANDROID_ID is written before any launch, so the device-ID code reads the same
        // value in every test.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Installed after the ID setup and before any launch, so they are in place when the
        // activity starts.
        BillingService.install(app());
        LicensingService.install(app());
    }

    @After
    public void tearDownHost() {
        // A test may already have destroyed the activity itself, as the screen-size and
        // mid-download tests do, so a second destroy is skipped.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Drains what the destroy posted to the main looper before the next test begins.
        idle();
        // Some tests change the default locale, so it is put back here and later tests don't
        // inherit it.
        java.util.Locale.setDefault(java.util.Locale.US);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected AppActivity launch() {
        return launch(AppActivity.class);
    }

    protected AppActivity launch(Class<? extends AppActivity> type) {
        // setup() takes the activity through create, start, postCreate, resume and visible, in
        // that order.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // Runs what the lifecycle callbacks posted, so the returned activity has settled.
        idle();
        return activity;
    }

    /** Launches with the expansion file in place, so that the GL view is up. */
    protected AppActivity launchWithGLView() throws Exception {
        return launchWithGLView(AppActivity.class);
    }

    protected AppActivity launchWithGLView(Class<? extends AppActivity> type) throws Exception {
        launch(type);
        // The activity is launched first because the file goes into its OBB directory, and
        // obb_size is then set to the length actually written, before PreInitAndSetupGLView runs.
        File obb = writeObb(activity);
        Engine.set("obb_size", String.valueOf(obb.length()));
        activity.PreInitAndSetupGLView();
        idle();
        return activity;
    }

    static File writeObb(Activity activity) throws Exception {
        // Uses the expansion-file name pattern main.<version>.<package>.obb; ExpansionDownloadTest
        // looks for the same name.
        File obb = new File(activity.getObbDir(), "main.3.com.eldelia.utopia.obb");
        // Try-with-resources closes the zip, which writes its central directory before the file's
        // length is read by the caller.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("data/level1.txt"));
            zip.write("level one".getBytes("UTF-8"));
            zip.closeEntry();
        }
        return obb;
    }

    protected static void idle() {
        // Runs only the tasks that are due now on the paused main looper; delayed tasks need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active network: a ConnectivityManager.TYPE_*, or null for none. */
    protected static void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available NetworkInfo of the given type with subtype 0; null leaves the
        // device with no active network.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Follows the licence-failure activity the app started, and returns its dialog. */
    protected AlertDialog licenceFailureDialog() {
        idle();
        // getNextStartedActivity consumes the intent. It must name the failure activity, which is
        // then built from that same intent so that it sees what the app put in it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UtopiaLicenseCheckFailureActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(UtopiaLicenseCheckFailureActivity.class, started).setup();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected AppGLSurfaceView glView() {
        // The GL view is expected at index 0 of the view layout; the cast fails if another view is
        // there.
        return (AppGLSurfaceView) activity.getViewLayout().getChildAt(0);
    }

    /** The events the engine was given of that type, each as its eight values after the type. */
    protected static List<Object[]> events(int type) {
        List<Object[]> found = new java.util.ArrayList<>();
        // Each recorded utopiaAddEvent call has the event type as an Integer in its first slot.
        // The copy drops that slot, so a call (3, a, b, …, h) asked for with type 3 yields [a, b,
        // …, h].
        for (Object[] event : Engine.calls("utopiaAddEvent")) {
            if ((Integer) event[0] == type) {
                found.add(java.util.Arrays.copyOfRange(event, 1, event.length));
            }
        }
        return found;
    }

    /** Waits, running the main looper, until the engine has been given count events of that type. */
    protected static List<Object[]> awaitEvents(int type, int count) {
        // Ten-second deadline. Each turn re-reads the recorded events, idles the looper so that
        // posted work can add more, and fails with the full call list once time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (events(type).size() < count) {
            if (System.currentTimeMillis() > end) {
                fail("engine never got " + count + " events of type " + type + "; got " + Engine.calls());
            }
            idle();
            try {
                // A short sleep lets background threads, such as a download, make progress between
                // idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; the loop then keeps
                // polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return events(type);
    }

    /** Waits, running the main looper, until the engine has received that call count times. */
    protected static List<Object[]> await(String call, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Unlike awaitEvents, this idles before the first check. It returns as soon as at
            // least count calls are recorded, so extra calls don't fail it.
            idle();
            List<Object[]> calls = Engine.calls(call);
            if (calls.size() >= count) {
                return calls;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("engine never got " + count + " x " + call + "; got " + Engine.calls());
        // fail always throws. This return only exists because every path of the method must yield
        // a value.
        return null;
    }
}
