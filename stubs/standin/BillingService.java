/*
 * Stand-in for the Play Store's in-app billing service (not rebuilt here): a local binder holding a
 * catalogue that a test or the launcher fills. It answers unpaid: nothing is owned and a buy flow
 * ends cancelled by the user, unless a test's own call marks a SKU paid; the purchase data of a
 * paid SKU is signed with a key pair the stand-in makes in memory when it starts.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class BillingService extends IInAppBillingService.Stub {
  /** A purchase the user paid for. */
  static final class Paid {
    final String type;
    final String data;
    final String signature;
    final long expiry;
    final boolean trial;

    Paid(String type, String data, String signature, long expiry, boolean trial) {
      this.type = type;
      this.data = data;
      this.signature = signature;
      this.expiry = expiry;
      this.trial = trial;
    }
  }

  static final KeyPair KEYS = LicensingService.newKeyPair();
  private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
  static final Map<String, Paid> paid = new LinkedHashMap<>();
  private static String buying;
  private static int orders;

  private final Context context;

  private BillingService(Context context) {
    this.context = context;
  }

  /** Registers the service, with an empty catalogue and nothing paid, where the app binds it. */
  public static synchronized void install(Context context) {
    catalogue.clear();
    paid.clear();
    buying = null;
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName("com.android.vending", "BillingService"), new BillingService(context.getApplicationContext()));
  }

  public static synchronized void addProduct(String sku, String type, String title, String price, long priceMicros, String currency, String period) {
    try {
      catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("price", price)
          .put("price_amount_micros", priceMicros).put("price_currency_code", currency).put("subscriptionPeriod", period == null ? "" : period));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The test's own call: the user has paid for that product (a subscription until expiry). */
  public static synchronized void markPaid(String sku, long expiry, boolean trial) {
    JSONObject product = catalogue.get(sku);
    if (product == null) {
      throw new IllegalArgumentException("not in the catalogue: " + sku);
    }
    try {
      int order = ++orders;
      String type = product.getString("type");
      JSONObject data = new JSONObject().put("orderId", "GPA.order-" + order).put("packageName", "com.eldelia.utopia")
          .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
          .put("purchaseToken", "token-" + order).put("autoRenewing", type.equals("subs"));
      paid.put(sku, new Paid(type, data.toString(), sign(data.toString()), expiry, trial));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The test's own call: the paid product's receipt is altered after signing, as a forged one is. */
  public static synchronized void tamper(String sku) {
    Paid p = paid.get(sku);
    paid.put(sku, new Paid(p.type, p.data.replace("\"purchaseState\":0", "\"purchaseState\":1"), p.signature, p.expiry, p.trial));
  }

  static String sign(String data) {
    try {
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(KEYS.getPrivate());
      signer.update(data.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
  }

  @Override
  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      JSONObject product = catalogue.get(sku);
      if (product != null && product.optString("type").equals(type)) {
        details.add(product.toString());
      }
    }
    Bundle bundle = response(0);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  /**
   * developerPayload is ignored here, and markPaid builds purchase data without it, whereas Play
   * echoes the payload in INAPP_PURCHASE_DATA. An already-paid SKU still gets response 0 and a buy
   * intent here, where Play answers 7 (item already owned) for an owned in-app item.
   */
  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    JSONObject product = catalogue.get(sku);
    if (product == null || !product.optString("type").equals(type)) {
      return response(4);
    }
    buying = sku;
    Bundle bundle = response(0);
    Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  /**
   * continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is ever put in the bundle, so
   * every paid SKU of the type comes back in one page, whereas Play may split a long list across
   * calls.
   */
  @Override
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> skus = new ArrayList<>();
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    for (Map.Entry<String, Paid> entry : paid.entrySet()) {
      if (entry.getValue().type.equals(type)) {
        skus.add(entry.getKey());
        data.add(entry.getValue().data);
        signatures.add(entry.getValue().signature);
      }
    }
    Bundle bundle = response(0);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return bundle;
  }

  /**
   * The user on the buy screen the activity started: a paid product is bought, anything else is
   * cancelled.
   */
  public static synchronized void answerBuyFlow(Activity activity) {
    ShadowActivity shadow = Shadows.shadowOf(activity);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    if (started == null || buying == null) {
      return;
    }
    Paid purchase = paid.get(buying);
    Intent result = new Intent();
    if (purchase == null) {
      result.putExtra("RESPONSE_CODE", 1);
      shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, result);
    } else {
      result.putExtra("RESPONSE_CODE", 0);
      result.putExtra("INAPP_PURCHASE_DATA", purchase.data);
      result.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
      shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
    }
    buying = null;
  }
}
