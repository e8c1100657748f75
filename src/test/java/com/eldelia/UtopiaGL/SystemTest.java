/*
 * Checks how the activity passes system signals to the engine and to registered listeners. It
 * covers deep links from view intents, pause and resume, screen off, screen on and user-present
 * broadcasts, connectivity broadcasts, and the store name kept for each store id. Broadcasts go
 * through screen(), which idles so the receivers run before any check. Resume and suspend are
 * counted as engine events and awaited, since they may arrive after idle.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.Engine;

public class SystemTest extends AppTest {

    @Test
    public void deepLinkReachesTheEngineAndListenersGetTheLifecycle() throws Exception {
        launchWithGLView();
        final List<String> heard = new ArrayList<>();
        activity.AddLifecycleListener(new UtopiaLifecycleListener() {
            public void onPause() { heard.add("pause"); }
            public void onResume() { heard.add("resume"); }
            public void onNewIntent(Intent intent) { heard.add("intent " + intent.getDataString()); }
        });
        // A null listener is accepted and must not break the later lifecycle calls.
        activity.AddLifecycleListener(null);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("eldelia://shop/item?id=7")));
        controller.pause().resume();
        // A view intent without a link is no deep link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));

        // Only the intent that carries a link reaches the engine. Listeners get both intents, the
        // second with null data, around the pause and resume.
        assertArrayEquals(new Object[] { "eldelia://shop/item?id=7" }, Engine.calls("utopiaHandleDeepLink").get(0));
        assertEquals(1, Engine.calls("utopiaHandleDeepLink").size());
        assertEquals("[intent eldelia://shop/item?id=7, pause, resume, intent null]", heard.toString());
    }

    private void screen(String action) {
        app().sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * Counts the resume commands the engine has received so far.
     */
    private int resumes() {
        return events(JNILib.UT_EVENT_COMMAND_RESUME).size();
    }

    /** The screen goes off while the game runs; the activity pauses and resumes without the GL view. */
    private void screenOffAndBack() throws Exception {
        launchWithGLView();
        // The screen goes off before the pause, so the following resume must suspend without
        // resuming the GL view. The sleep and idle give a wrongly sent resume time to show.
        screen(Intent.ACTION_SCREEN_OFF);
        controller.pause().resume();
        awaitEvents(JNILib.UT_EVENT_COMMAND_SUSPEND, 1);
        Thread.sleep(100);
        idle();
        assertEquals(0, resumes());
    }

    @Test
    public void screenOnWhileLockedResumesTheGLViewOnlyWhenTheUserIsPresent() throws Exception {
        screenOffAndBack();
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard count as locked, so screen on alone must not
        // resume, and only the user-present broadcast does.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        screen(Intent.ACTION_SCREEN_ON);
        Thread.sleep(100);
        idle();
        assertEquals(0, resumes());

        screen(Intent.ACTION_USER_PRESENT);
        awaitEvents(JNILib.UT_EVENT_COMMAND_RESUME, 1);
    }

    @Test
    public void screenOnUnlockedResumesTheGLViewAtOnce() throws Exception {
        screenOffAndBack();
        screen(Intent.ACTION_SCREEN_ON);

        awaitEvents(JNILib.UT_EVENT_COMMAND_RESUME, 1);
    }

    @Test
    public void connectivityChangeSendsTheWifiAndInternetFlags() {
        launch();
        // Drops the calls made during launch, so only the three broadcasts below are compared.
        Engine.reset();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        screen(ConnectivityManager.CONNECTIVITY_ACTION);
        setNetwork(null);
        screen(ConnectivityManager.CONNECTIVITY_ACTION);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        screen(ConnectivityManager.CONNECTIVITY_ACTION);

        // Wifi reports Wi-Fi on. No network reports Wi-Fi off, then no internet. Mobile reports
        // Wi-Fi off, then internet on.
        assertEquals("[utopiaSetWifiAvailable[true], utopiaSetWifiAvailable[false], utopiaSetInternetAvailable[false], "
                + "utopiaSetWifiAvailable[false], utopiaSetInternetAvailable[true]]", Engine.calls().toString());
    }

    @Test
    public void storeNamesByUtopiaId() {
        // Ids 0 to 6 map to these names in order. Ids outside that range, checked at -1 and 7,
        // throw IllegalArgumentException.
        String[] names = { "generic", "google", "amazon", "barnesandnoble", "samsungapps", "tstore", "playphone" };
        for (int id = 0; id < names.length; id++) {
            assertEquals(names[id], JNILib.swrveStoreNameForUtopiaID(id));
        }
        for (int id : new int[] { -1, 7 }) {
            try {
                JNILib.swrveStoreNameForUtopiaID(id);
                fail("no store " + id);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
