/*
 * Stand-in for the native engine (libopenal, libebook and JNILib's native methods), which is not
 * rebuilt here: a Robolectric shadow that records each call in Engine and answers each getter from
 * Engine's settings (stubs/standin/engine.properties). Robolectric makes the System.loadLibrary
 * calls of JNILib's static block no-ops, so the rest of that block runs as it is.
 */
package standin;

import android.app.Activity;

import com.eldelia.UtopiaGL.JNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNILib.class)
public class ShadowJNILib {
  @Implementation protected static void utopiaInit() { Engine.call("utopiaInit"); }
  @Implementation protected static void utopiaResize(int w, int h) { Engine.call("utopiaResize", w, h); }
  @Implementation protected static void utopiaInitGLAndApp(int width, int height) { Engine.call("utopiaInitGLAndApp", width, height); }
  @Implementation protected static void utopiaDone() { Engine.call("utopiaDone"); }
  @Implementation protected static void utopiaRender() { Engine.call("utopiaRender"); }
  @Implementation protected static void utopiaUpdateAndRender(boolean liveEvents) { Engine.call("utopiaUpdateAndRender", liveEvents); }
  @Implementation protected static void utopiaSetInternetAvailable(boolean internetAvailable) { Engine.call("utopiaSetInternetAvailable", internetAvailable); }
  @Implementation protected static void utopiaSetWifiAvailable(boolean wifiAvailable) { Engine.call("utopiaSetWifiAvailable", wifiAvailable); }
  @Implementation protected static void utopiaAddEvent(int type, long nanoseconds, int keyCode, int unicodeChar, int buttonNumber, float x, float y, float z, float pressure) { Engine.call("utopiaAddEvent", type, nanoseconds, keyCode, unicodeChar, buttonNumber, x, y, z, pressure); }
  @Implementation protected static boolean utopiaIsAppRunning() { return Engine.running(); }
  @Implementation protected static boolean utopiaRequiresRGBA8ColorFormatting() { return Engine.flag("rgba8"); }
  @Implementation protected static String utopiaGetCurrentLocaleString() { return Engine.text("locale"); }
  @Implementation protected static int utopiaGetSupportedOrientations() { return Engine.number("supported_orientations"); }
  @Implementation protected static int utopiaGetIAPAlreadyOwnedID() { return Engine.number("iap_already_owned_id"); }
  @Implementation protected static int utopiaGetIAPFailureID() { return Engine.number("iap_failure_id"); }
  @Implementation protected static int utopiaGetIAPCancelledID() { return Engine.number("iap_cancelled_id"); }
  @Implementation protected static int utopiaGetIAPSuccessID() { return Engine.number("iap_success_id"); }
  @Implementation protected static int utopiaGetStoreID() { return Engine.number("store_id"); }
  @Implementation protected static int utopiaGetGoogleOBBVersion() { return Engine.number("obb_version"); }
  @Implementation protected static long utopiaGetGoogleOBBSize() { return Long.parseLong(Engine.text("obb_size")); }
  @Implementation protected static String utopiaGetGooglePublicKey() { return Engine.text("google_public_key"); }
  @Implementation protected static String utopiaGetGoogleZipKey() { return Engine.text("zip_key"); }
  @Implementation protected static String utopiaGetReceiptValidationURL() { return Engine.text("receipt_validation_url"); }
  @Implementation protected static boolean utopiaGetReceiptValidationServerEnabled() { return Engine.flag("receipt_validation_enabled"); }
  @Implementation protected static String utopiaGetReceiptValidationHostname() { return Engine.text("receipt_validation_hostname"); }
  @Implementation protected static String utopiaGetReceiptValidationFallbackURL() { return Engine.text("receipt_validation_fallback_url"); }
  @Implementation protected static String utopiaGetReceiptValidationFallbackHostname() { return Engine.text("receipt_validation_fallback_hostname"); }
  @Implementation protected static void utopiaSetIAPPrice(String productID, String price, float priceFloat) { Engine.call("utopiaSetIAPPrice", productID, price, priceFloat); }
  @Implementation protected static String utopiaGetString(int stringID) { return Engine.text("string." + stringID); }
  @Implementation protected static boolean utopiaIsHTTPRequestCancelInProgress(int requestOutputID) { return Engine.cancelling(requestOutputID); }
  @Implementation protected static void utopiaSetHTTPResponseCode(int requestOutputID, int responseCode) { Engine.call("utopiaSetHTTPResponseCode", requestOutputID, responseCode); }
  @Implementation protected static void utopiaSetResponseHTTPHeader(int requestOutputID, String name, String value) { Engine.call("utopiaSetResponseHTTPHeader", requestOutputID, name, value); }
  /**
   * Only the first len bytes are recorded, as a copy taken at the time of the call, so a later
   * reuse of the caller's buffer does not change the record; a negative len records an empty
   * array.
   */
  @Implementation protected static void utopiaHTTPRequestDidReceiveData(int requestOutputID, byte[] httpBuffer, int len) { Engine.call("utopiaHTTPRequestDidReceiveData", requestOutputID, java.util.Arrays.copyOf(httpBuffer, Math.max(len, 0)), len); }
  @Implementation protected static void utopiaSetHTTPRequestStateSuspended(int requestOutputID) { Engine.call("utopiaSetHTTPRequestStateSuspended", requestOutputID); }
  @Implementation protected static void utopiaSetHTTPRequestStateCancelled(int requestOutputID) { Engine.call("utopiaSetHTTPRequestStateCancelled", requestOutputID); }
  @Implementation protected static void utopiaSetHTTPRequestStateFailed(int requestOutputID) { Engine.call("utopiaSetHTTPRequestStateFailed", requestOutputID); }
  @Implementation protected static void utopiaCompleteHTTPRequest(int requestOutputID) { Engine.call("utopiaCompleteHTTPRequest", requestOutputID); }
  @Implementation protected static void utopiaRequestSKUDetailsComplete() { Engine.call("utopiaRequestSKUDetailsComplete"); }
  @Implementation protected static void utopiaSetSubscriptionPeriod(String productID, String period) { Engine.call("utopiaSetSubscriptionPeriod", productID, period); }
  @Implementation protected static void utopiaCompleteIAPTransaction(int resultID, String productID, String transactionID, boolean restore) { Engine.call("utopiaCompleteIAPTransaction", resultID, productID, transactionID, restore); }
  @Implementation protected static void utopiaCompleteIAPSubscriptionTransaction(int resultID, String productID, String transactionID, long expiryMS, boolean isTrial, boolean restore) { Engine.call("utopiaCompleteIAPSubscriptionTransaction", resultID, productID, transactionID, expiryMS, isTrial, restore); }
  @Implementation protected static void utopiaRestoreIAPPurchasesComplete(boolean success, String errorMessage) { Engine.call("utopiaRestoreIAPPurchasesComplete", success, errorMessage); }
  @Implementation protected static void utopiaOnReceiptValidationComplete(boolean completeOK, String dataStringOrErrorString) { Engine.call("utopiaOnReceiptValidationComplete", completeOK, dataStringOrErrorString); }
  @Implementation protected static void utopiaOnReceiptValidationServerUnreachable() { Engine.call("utopiaOnReceiptValidationServerUnreachable"); }
  @Implementation protected static void utopiaRestoreSingleIAP(String productID) { Engine.call("utopiaRestoreSingleIAP", productID); }
  @Implementation protected static void utopiaRestoreSingleIAPSubscription(String productID, long expiryTimeMS, boolean isTrial) { Engine.call("utopiaRestoreSingleIAPSubscription", productID, expiryTimeMS, isTrial); }
  @Implementation protected static void utopiaCompleteScreenshotCapture(boolean success) { Engine.call("utopiaCompleteScreenshotCapture", success); }
  @Implementation protected static void utopiaDoMoviePreparedToPlay() { Engine.call("utopiaDoMoviePreparedToPlay"); }
  @Implementation protected static void utopiaDoMoviePlaybackComplete() { Engine.call("utopiaDoMoviePlaybackComplete"); }
  @Implementation protected static void utopiaDoMoviePausedByOS() { Engine.call("utopiaDoMoviePausedByOS"); }
  @Implementation protected static void utopiaPreInitAddEmbeddedZipFilePath(String fileName, long filePos, long fileSize, boolean checkCRC) { Engine.call("utopiaPreInitAddEmbeddedZipFilePath", fileName, filePos, fileSize, checkCRC); }
  @Implementation protected static void utopiaPreInitFileSystemParameters(String appDocumentsPath, String appTmpPath, String appBundlePath, long minFreeSpaceSize, long maxTmpFilesSize) { Engine.call("utopiaPreInitFileSystemParameters", appDocumentsPath, appTmpPath, appBundlePath, minFreeSpaceSize, maxTmpFilesSize); }
  @Implementation protected static void utopiaPreInitAppDescriptor() { Engine.call("utopiaPreInitAppDescriptor"); }
  @Implementation protected static void utopiaPreInitSetActivity(Activity activity) { Engine.call("utopiaPreInitSetActivity", activity); }
  @Implementation protected static void utopiaDeleteActivityGlobalRef() { Engine.call("utopiaDeleteActivityGlobalRef"); }
  @Implementation protected static void utopiaPreInitSetSupportsAccelerometer(boolean value) { Engine.call("utopiaPreInitSetSupportsAccelerometer", value); }
  @Implementation protected static void utopiaSwrveMessageButtonCallback(String action) { Engine.call("utopiaSwrveMessageButtonCallback", action); }
}
