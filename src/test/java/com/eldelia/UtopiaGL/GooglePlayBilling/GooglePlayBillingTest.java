/*
 * Drives the Google Play billing bridge against BillingService and a local ReceiptServer, and
 * checks what the engine receives through Engine.calls. Before each test, setUpStore starts the
 * receipt server, launches RecordingActivity with a GL view and registers one one-off product and
 * one monthly subscription. Helpers queue SKU detail requests, launch and answer a purchase flow,
 * or queue restores and advance the main looper. Assertions then wait on the engine callback that
 * ends each flow and inspect the arguments of earlier callbacks. Whether a purchase or restore
 * succeeds depends on markPaid and tamper being called before the flow starts.
 */
package com.eldelia.UtopiaGL.GooglePlayBilling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldelia.AppActivity;
import com.eldelia.UtopiaGL.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import standin.BillingService;
import standin.Engine;
import standin.ReceiptServer;

public class GooglePlayBillingTest extends AppTest {
    /**
     * Expiry given to markPaid for the subscription; the engine must receive this exact value
     * back, and as a long literal it boxes to Long, which is what the argument arrays compare
     * against.
     */
    static final long EXPIRY = 1893456000000L;

    /** The app's subclass hook for purchase analytics, recorded. */
    public static class RecordingActivity extends AppActivity {
        /**
         * Each hook call appends one line of currency, primary-currency amount and product id, so
         * a test can compare the whole list as a single string.
         */
        final List<String> logged = new ArrayList<>();

        @Override
        public void LogPurchaseEvent(String currencyCode, String purchaseInPrimaryCurrency, String purchaseId) {
            logged.add(currencyCode + " " + purchaseInPrimaryCurrency + " " + purchaseId);
        }
    }

    @Before
    public void setUpStore() throws Exception {
        // Started before the activity launches, so validation requests made later in a test find
        // the server running.
        ReceiptServer.start();
        launchWithGLView(RecordingActivity.class);
        // Prices are given both as display strings and in micro-units: 990000 micros is 0.99, the
        // float the engine receives in utopiaSetIAPPrice. The last argument is the billing period:
        // null for the one-off product, P1M for the subscription.
        BillingService.addProduct("coins", "inapp", "Coins", "£0.99", 990000, "GBP", null);
        BillingService.addProduct("vip", "subs", "VIP", "£4.99", 4990000, "GBP", "P1M");
    }

    /**
     * The detail request takes its SKUs from these queues, so they are filled first; the helper
     * then waits for the single completion callback.
     */
    private void requestDetails() {
        GooglePlayBilling.addToRequestSKUDetailsProductsQueue("coins");
        GooglePlayBilling.addToRequestSKUDetailsSubscriptionsQueue("vip");
        GooglePlayBilling.requestSKUDetails();
        await("utopiaRequestSKUDetailsComplete", 1);
    }

    private void buy(String sku, boolean subscription) {
        // idle lets posted work run so the flow has started before answerBuyFlow replies to it on
        // the activity.
        GooglePlayBilling.launchIAPPurchaseFlow(sku, subscription);
        idle();
        BillingService.answerBuyFlow(activity);
    }

    @Test
    public void skuDetailsReachTheEngineAsPricesAndPeriods() {
        requestDetails();

        // Prices arrive in the order the queues were filled, product then subscription, each as
        // id, display price and micros divided by a million.
        assertArrayEquals(new Object[] { "coins", "£0.99", 0.99f }, Engine.calls("utopiaSetIAPPrice").get(0));
        assertArrayEquals(new Object[] { "vip", "£4.99", 4.99f }, Engine.calls("utopiaSetIAPPrice").get(1));
        assertArrayEquals(new Object[] { "vip", "P1M" }, Engine.calls("utopiaSetSubscriptionPeriod").get(0));
        assertTrue(!GooglePlayBilling.isRequestingSKUDetails());
    }

    @Test
    public void unpaidPurchaseEndsCancelledWithoutValidation() {
        // No markPaid, so the buy flow is answered as a user cancellation: result code 2, the
        // billing message inside the error text, and no receipt validation at all.
        buy("coins", false);

        Object[] result = await("utopiaCompleteIAPTransaction", 1).get(0);
        assertArrayEquals(new Object[] { 2, "coins", "Purchase fail: [User canceled.]", true }, result);
        assertTrue(Engine.calls("utopiaOnReceiptValidationComplete").isEmpty());
    }

    @Test
    public void paidPurchaseIsValidatedAndLogged() {
        // Details are fetched before buying; the analytics line asserted below carries the GBP
        // currency and the 0.99 price they supplied.
        requestDetails();
        BillingService.markPaid("coins", 0, false);
        buy("coins", false);

        // Result code 0 with a null error marks a successful purchase.
        assertArrayEquals(new Object[] { 0, "coins", null, true }, await("utopiaCompleteIAPTransaction", 1).get(0));
        assertArrayEquals(new Object[] { true, "success" }, Engine.calls("utopiaOnReceiptValidationComplete").get(0));
        assertEquals("[GBP 0.99 coins]", ((RecordingActivity) activity).logged.toString());
    }

    @Test
    public void paidSubscriptionCompletesWithExpiryAndTrial() {
        // The third markPaid argument comes back as the fifth argument of the subscription
        // completion; in the restore test, false there gives false in the restored subscription.
        BillingService.markPaid("vip", EXPIRY, true);
        buy("vip", true);

        assertArrayEquals(new Object[] { 0, "vip", null, EXPIRY, true, true }, await("utopiaCompleteIAPSubscriptionTransaction", 1).get(0));
    }

    private void restore(String... skus) {
        for (String sku : skus) {
            GooglePlayBilling.addToRestoreQueue(sku);
        }
        GooglePlayBilling.restorePurchases();
        // Advances the main looper by 500 ms of virtual time so posted and delayed restore work
        // runs before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void restoreReportsEachOwnedVerifiedProductThenCompletion() {
        BillingService.markPaid("coins", 0, false);
        BillingService.markPaid("vip", EXPIRY, false);
        // never-bought was not marked paid, yet the restore still completes with true and a null
        // error; owned items are reported through separate one-off and subscription callbacks.
        restore("coins", "vip", "never-bought");

        assertArrayEquals(new Object[] { true, null }, await("utopiaRestoreIAPPurchasesComplete", 1).get(0));
        assertArrayEquals(new Object[] { "coins" }, Engine.calls("utopiaRestoreSingleIAP").get(0));
        assertArrayEquals(new Object[] { "vip", EXPIRY, false }, Engine.calls("utopiaRestoreSingleIAPSubscription").get(0));
    }

    @Test
    public void forgedReceiptFailsValidation() {
        BillingService.markPaid("coins", 0, false);
        // tamper alters the paid receipt so that validation fails: the restore completes with
        // false, the server's "failed" in the error, and no product restored.
        BillingService.tamper("coins");
        restore("coins");

        assertArrayEquals(new Object[] { false, "Validation fail: [failed]" }, await("utopiaRestoreIAPPurchasesComplete", 1).get(0));
        assertTrue(Engine.calls("utopiaRestoreSingleIAP").isEmpty());
    }

    @Test
    public void disabledValidationServerCountsAsSuccess() {
        // With validation switched off, the unreachable URL set below is never contacted: the
        // purchase succeeds and no unreachable callback fires.
        Engine.set("receipt_validation_enabled", "false");
        Engine.set("receipt_validation_url", "https://localhost:1/verify");
        BillingService.markPaid("coins", 0, false);
        buy("coins", false);

        assertArrayEquals(new Object[] { 0, "coins", null, true }, await("utopiaCompleteIAPTransaction", 1).get(0));
        assertTrue(Engine.calls("utopiaOnReceiptValidationServerUnreachable").isEmpty());
    }

    @Test
    public void unreachableValidationServerIsReportedAndFails() {
        // Port 1 on localhost refuses connections, so the purchase ends with code 1 and the fixed
        // unreachable message, and exactly one unreachable callback is made.
        Engine.set("receipt_validation_url", "https://localhost:1/verify");
        BillingService.markPaid("coins", 0, false);
        buy("coins", false);

        Object[] result = await("utopiaCompleteIAPTransaction", 1).get(0);
        assertArrayEquals(new Object[] { 1, "coins", "Validation fail: [Failed to reach verification servers]", true }, result);
        assertEquals(1, Engine.calls("utopiaOnReceiptValidationServerUnreachable").size());
    }

    @Test
    public void localizedPriceUsesTheDeviceCurrency() {
        // Setting the default locale first is what makes the formatted price carry the pound sign.
        Locale.setDefault(Locale.UK);
        assertEquals("£0.99", GooglePlayBilling.getLocalizedPriceString(0.99f));
    }
}
