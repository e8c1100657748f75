/*
 * Tests drive the utLocalytics, utFacebook and utAppsFlyerImpl wrappers inside a launched activity
 * and check what reaches the SDK classes, which keep every call in public static fields and lists
 * that the asserts read. Engine.calls and await read what the wrappers pass on to the native
 * engine. integrate() is the shared setup for the Localytics tests: it launches with a GL view,
 * seeds the inbox, initialises Localytics and waits for the engine's customer-ID callback. Because
 * that SDK state is static, freeModules resets the wrappers and part of it after each test.
 */
package com.eldelia.UtopiaGL.localytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.eldelia.UtopiaGL.AppTest;
import com.eldelia.UtopiaGL.DeviceUtils;
import com.eldelia.UtopiaGL.appsflyer.utAppsFlyerImpl;
import com.eldelia.UtopiaGL.facebook.utFacebook;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.localytics.android.InboxCampaign;
import com.localytics.android.Localytics;
import com.localytics.android.Localytics.ProfileScope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.Engine;

public class AnalyticsTest extends AppTest {

    /**
     * Only the inbox, events and profile are emptied here, so screens, intents and the session
     * counters carry over from test to test; the lifecycle test therefore compares sessionsOpened
     * with the value taken after integrate.
     */
    @After
    public void freeModules() {
        utLocalytics.hideMessage();
        utLocalytics.free();
        utAppsFlyerImpl.free();
        Localytics.inbox.clear();
        Localytics.events.clear();
        Localytics.profile.clear();
    }

    /**
     * Builds a one-entry HashMap; map equality compares contents, so a fresh map built inside an
     * assert equals the one handed to InboxCampaign.
     */
    private static Map<String, String> attributes(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private void integrate(boolean sharedCustomerId) throws Exception {
        launchWithGLView();
        // Campaign 41 is unread and carries Promo=Yes; campaign 42 is already read and carries
        // promo=old, so 41 is the only campaign the inbox tests can match.
        Localytics.inbox.add(new InboxCampaign(41, "Spring sale", "Half price gems", attributes("Promo", "Yes"), false));
        Localytics.inbox.add(new InboxCampaign(42, "Old news", "Already seen", attributes("promo", "old"), true));
        assertTrue(utLocalytics.init(true, sharedCustomerId));
        await("utopiaSetCustomerID", 1);
    }

    @Test
    public void initIntegratesAndHandsTheDeviceIdToTheEngine() throws Exception {
        integrate(false);

        Object[] customer = await("utopiaSetCustomerID", 1).get(0);
        assertEquals(DeviceUtils.GetDeviceID(), customer[0]);
        assertEquals(customer[0], Localytics.customerId);
        assertEquals(app(), Localytics.context);
        assertTrue(Localytics.loggingEnabled);
        // Only campaign 41 reaches the engine, with its attributes unchanged; the size check that
        // follows shows that the read campaign 42 is skipped.
        assertArrayEquals(new Object[] { 41, attributes("Promo", "Yes") }, Engine.calls("utopiaProcessCampaign").get(0));
        assertEquals(1, Engine.calls("utopiaProcessCampaign").size());
    }

    @Test
    public void sharedIdFallsBackToTheDeviceIdWithoutPlayServices() throws Exception {
        integrate(true);

        // Even with the shared-ID flag set, the customer ID handed to the engine equals the device
        // ID in this environment.
        assertEquals(DeviceUtils.GetDeviceID(), await("utopiaSetCustomerID", 1).get(0)[0]);
    }

    @Test
    public void eventsProfileScreensAndDimensionsReachTheSdkUntilFreed() throws Exception {
        integrate(false);
        // Scope 0 lands in APPLICATION, and both 1 and 9 land in ORGANIZATION, as the asserts
        // below check. For example, coins goes 5, then +3 to 8, then −1 to 7, and is stored as 7L.
        // colours gains red and blue, then loses red, leaving {blue}. The int 7 goes through the
        // long[] overload and is stored as 7L. The event with attributes is recorded as its name
        // followed by the map's toString, here "buy{item=sword}".
        utLocalytics.setEvent("level_up");
        utLocalytics.setEvent("buy", "item", "sword");
        utLocalytics.setValueForProfileAttribute("gold", "tier", 0);
        utLocalytics.setValueForProfileAttribute(5, "coins", 1);
        utLocalytics.incrementValueForProfileAttribute(3, "coins", 1);
        utLocalytics.decrementValueForProfileAttribute(1, "coins", 1);
        utLocalytics.addValuesToSetForProfileAttribute("red", "colours", 9);
        utLocalytics.addValuesToSetForProfileAttribute("blue", "colours", 9);
        utLocalytics.removeValuesFromSetForProfileAttribute("red", "colours", 9);
        utLocalytics.addValuesToSetForProfileAttribute(7, "levels", 0);
        utLocalytics.setValueForProfileAttribute("x", "gone", 0);
        utLocalytics.deleteProfileForAttribute("gone", 0);
        utLocalytics.setScreen("map");
        utLocalytics.setValueForDimension("gold", 2);

        assertEquals(Arrays.asList("level_up", "buy{item=sword}"), Localytics.events);
        assertEquals("gold", Localytics.profile.get(ProfileScope.APPLICATION).get("tier"));
        assertEquals(new LinkedHashSet<Object>(Collections.singletonList(7L)), Localytics.profile.get(ProfileScope.APPLICATION).get("levels"));
        assertFalse(Localytics.profile.get(ProfileScope.APPLICATION).containsKey("gone"));
        assertEquals(7L, Localytics.profile.get(ProfileScope.ORGANIZATION).get("coins"));
        assertEquals(new LinkedHashSet<Object>(Collections.singletonList("blue")), Localytics.profile.get(ProfileScope.ORGANIZATION).get("colours"));
        assertEquals(Arrays.asList("map"), Localytics.screens);
        assertEquals("gold", utLocalytics.getValueForDimension(2));

        // After free neither call reaches the SDK: the event count stays at 2 and the dimension
        // reads null.
        utLocalytics.free();
        utLocalytics.setEvent("after_free");
        assertEquals(2, Localytics.events.size());
        assertNull(utLocalytics.getValueForDimension(2));
    }

    @Test
    public void inAppMessageHidesItsCloseButtonWhenAsked() throws Exception {
        integrate(false);
        utLocalytics.triggerInAppMessage("promo");
        assertEquals(View.VISIBLE, Localytics.shownInApp.getDismissButtonVisibility());

        // The key/value pair HIDE_CLOSE_BUTTON=TRUE makes the messaging listener set the dismiss
        // button to GONE; without the pair it keeps its default, VISIBLE.
        utLocalytics.triggerInAppMessage("promo", "HIDE_CLOSE_BUTTON", "TRUE");
        assertEquals(View.GONE, Localytics.shownInApp.getDismissButtonVisibility());
        utLocalytics.hideMessage();
        assertNull(Localytics.shownInApp);
    }

    @Test
    public void inboxCampaignIsShownOnceAndMarkedRead() throws Exception {
        integrate(false);
        // refreshInboxCampaigns delivers the campaigns through a post to the main looper, so
        // idle() must run before the inbox can be queried.
        idle();
        // Keys and values match without regard to case: promo/YES finds Promo=Yes on campaign 41.
        // The read campaign 42 and a value that matches nothing both give false.
        assertTrue(utLocalytics.showInboxWithKeyValue("promo", "YES"));
        idle();
        // The campaign shows as the last child of the view layout, with the campaign ID as its
        // view id and a fragment tagged "41".
        View campaignView = activity.getViewLayout().getChildAt(activity.getViewLayout().getChildCount() - 1);
        assertTrue(campaignView instanceof LocalyticsInboxCampaignView);
        assertEquals(41, campaignView.getId());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("41").getView());
        assertTrue(utLocalytics.showInboxWithKeyValue("Promo", "yes"));
        assertFalse(utLocalytics.showInboxWithKeyValue("promo", "old"));
        assertFalse(utLocalytics.showInboxWithKeyValue("promo", "none"));

        utLocalytics.hideMessage();
        assertFalse(campaignView.getParent() != null);
        // Hidden by the engine before the main thread has shown it.
        Thread engine = new Thread(() -> utLocalytics.showInboxWithKeyValue("promo", "yes"));
        // join() makes the hide run after the show request but before idle() runs the main-thread
        // work it posted; the check that follows shows that no campaign view appears afterwards.
        engine.start();
        engine.join();
        utLocalytics.hideMessage();
        idle();
        assertFalse(activity.getViewLayout().getChildAt(activity.getViewLayout().getChildCount() - 1) instanceof LocalyticsInboxCampaignView);
        utLocalytics.setCampaignAsRead(41);
        // The read flag may be set on a later pass of the main looper, so the test polls for up to
        // 5 seconds, running the looper every 5 ms; inbox.get(0) is campaign 41.
        long end = System.currentTimeMillis() + 5000;
        while (!Localytics.inbox.get(0).isRead() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertTrue(Localytics.inbox.get(0).isRead());
    }

    @Test
    public void lifecycleReachesTheSdkAndUploadIsRefusedWithoutPlayServices() throws Exception {
        integrate(false);
        int opened = Localytics.sessionsOpened;
        // Pausing counts one closed session, resuming counts one more opened session, and the new
        // intent is passed on with its data URI intact.
        controller.pause();
        controller.resume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("eldelia://inbox")));

        assertEquals(1, Localytics.sessionsClosed);
        assertEquals(opened + 1, Localytics.sessionsOpened);
        assertEquals("eldelia://inbox", Localytics.intents.get(Localytics.intents.size() - 1).getDataString());
        // No upload task is scheduled, and the last SDK error says that GCM is unavailable.
        assertTrue(GcmNetworkManager.getInstance(app()).tasks.isEmpty());
        assertTrue(Localytics.Log.errors.get(Localytics.Log.errors.size() - 1).contains("GCM not imported or unavailable"));
    }

    @Test
    public void facebookIsGivenTheAppIdAndPurchases() throws Exception {
        launch();
        utFacebook.init("1234567890");
        // idle() lets work posted by init run before the purchase is logged.
        idle();
        utFacebook.logPurchaseEvent(4.99, "GBP", "shop");

        assertEquals("1234567890", FacebookSdk.getApplicationId());
        // activateApp records the ID only when FacebookSdk was initialised with a non-null context
        // and an application was passed, so this assert also proves that both happened.
        assertEquals("1234567890", AppEventsLogger.activatedAppId);
        // The amount is written with BigDecimal.toPlainString followed by the currency code,
        // giving "4.99 GBP".
        assertEquals("4.99 GBP", AppEventsLogger.purchases.get(AppEventsLogger.purchases.size() - 1));
    }

    @Test
    public void appsFlyerStartsWithTheDeviceUuidAndTracksOnlyWhileActive() throws Exception {
        launch();
        // tracked is a static list, so it is emptied first; the trackInstall that follows, made
        // before start, must record nothing.
        AppsFlyerLib.tracked.clear();
        utAppsFlyerImpl.trackInstall();
        assertTrue(AppsFlyerLib.tracked.isEmpty());

        utAppsFlyerImpl.start();
        utAppsFlyerImpl.trackInstall();
        utAppsFlyerImpl.event("purchase", "4.99");
        utAppsFlyerImpl.currencyCode("GBP");

        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.key);
        assertEquals(DeviceUtils.GetDeviceID(), AppsFlyerLib.userId);
        // Events are recorded as name:value, so only the calls made after start appear.
        assertEquals(Arrays.asList("install", "purchase:4.99"), AppsFlyerLib.tracked);
        assertEquals("GBP", AppsFlyerLib.currencyCode);
        assertTrue(utAppsFlyerImpl.IsActive());
    }
}
