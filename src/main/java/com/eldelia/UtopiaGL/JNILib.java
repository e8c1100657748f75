/*
 * Declares the Java side of a native bridge: static native methods whose bodies live in the
 * libraries loaded by the static block, plus int constants that mirror native enums. The static
 * block runs when the class is first initialised, so the first touch of any member here loads both
 * libraries. The natives cover app lifecycle and rendering, input events, network flags, pre-init
 * configuration, HTTP request progress, in-app purchase and receipt results, and movie and
 * screenshot callbacks. swrveStoreNameForUtopiaID is the only method with a Java body: it maps a
 * store ID onto swrveStoreNames.
 */
package com.eldelia.UtopiaGL;

import android.app.Activity;

public class JNILib {
  
  // Static library constructor. Note that the ebook lib is only used with Gray8, 
  // otherwise, its a small dummy lib. The declaration order is important here. The ebook
  // library calls the openal calloc and malloc, so openal needs to loaded first.
  static 
  {
    // If either loadLibrary call throws UnsatisfiedLinkError, that error escapes the static
    // initialiser, the class fails to initialise, and every later use of JNILib throws
    // NoClassDefFoundError instead of reaching native code.
    System.loadLibrary("openal");
    System.loadLibrary("ebook");
  }
  
  // JNI prototypes
  public static final native void utopiaInit();
  public static final native void utopiaResize(int w, int h);
  public static final native void utopiaInitGLAndApp(int width, int height);
  public static final native void utopiaDone();
  public static final native void utopiaRender();
  public static final native void utopiaUpdateAndRender(boolean liveEvents);

  public static final native void utopiaSetInternetAvailable(boolean internetAvailable);
  public static final native void utopiaSetWifiAvailable(boolean wifiAvailable);
  
  /**
   * One signature carries every event kind, so callers must pass a value for each parameter even
   * when the kind ignores it; the notes beside the UT_EVENT_* constants say which fields the key,
   * mouse and touch kinds use.
   */
  public static final native void utopiaAddEvent(int type,
                                long nanoseconds,
                                int keyCode,
                                int unicodeChar,
                                int buttonNumber,
                                float x,
                                float y,
                                float z,
                                float pressure);
  
  public static final native boolean utopiaIsAppRunning();

  public final static native boolean utopiaRequiresRGBA8ColorFormatting();
  
  public final static native String  utopiaGetCurrentLocaleString();
  public final static native int     utopiaGetSupportedOrientations();
  /**
   * Unlike the UT_* constants declared in Java further down, these four result IDs are read from
   * native code at run time.
   */
  public final static native int     utopiaGetIAPAlreadyOwnedID();
  public final static native int     utopiaGetIAPFailureID();
  public final static native int     utopiaGetIAPCancelledID();
  public final static native int     utopiaGetIAPSuccessID();
  public final static native int     utopiaGetStoreID();
  public final static native int     utopiaGetGoogleOBBVersion();
  public final static native long    utopiaGetGoogleOBBSize();
  public final static native String  utopiaGetGooglePublicKey();
  public final static native String  utopiaGetGoogleZipKey();
  public final static native String  utopiaGetReceiptValidationURL();
  public final static native boolean utopiaGetReceiptValidationServerEnabled();
  public final static native String  utopiaGetReceiptValidationHostname();
  public final static native String  utopiaGetReceiptValidationFallbackURL();
  public final static native String  utopiaGetReceiptValidationFallbackHostname();
  public final static native void    utopiaSetIAPPrice(String productID, String price, float priceFloat);
  
  public final static native String  utopiaGetString(int stringID);
  
  /**
   * Every method from here down to utopiaCompleteHTTPRequest takes requestOutputID as its first
   * argument, which ties each call to one request.
   */
  public final static native boolean utopiaIsHTTPRequestCancelInProgress(int requestOutputID);
  
  public final static native void    utopiaSetHTTPResponseCode(int requestOutputID, int responseCode);
  public final static native void    utopiaSetResponseHTTPHeader(int requestOutputID, String name, String value);
  /**
   * Passing len apart from the array lets a caller hand over a buffer that is only partly filled.
   */
  public final static native void    utopiaHTTPRequestDidReceiveData(int requestOutputID, byte[] httpBuffer, int len);
  public final static native void    utopiaSetHTTPRequestStateSuspended(int requestOutputID);
  public final static native void    utopiaSetHTTPRequestStateCancelled(int requestOutputID);
  public final static native void    utopiaSetHTTPRequestStateFailed(int requestOutputID);
  public final static native void    utopiaCompleteHTTPRequest(int requestOutputID);
  

  public final static native void utopiaRequestSKUDetailsComplete();

  public final static native void utopiaSetSubscriptionPeriod(String productID, String period);
  public final static native void utopiaCompleteIAPTransaction(int resultID, String productID, String transactionID, boolean restore);
  public final static native void utopiaCompleteIAPSubscriptionTransaction(int resultID, String productID, String transactionID, long expiryMS, boolean isTrial, boolean restore);

  public final static native void utopiaRestoreIAPPurchasesComplete(boolean success, String errorMessage);
  
  public final static native void utopiaOnReceiptValidationComplete(boolean completeOK, String dataStringOrErrorString);
  public final static native void utopiaOnReceiptValidationServerUnreachable();
  
  public final static native void utopiaRestoreSingleIAP(String productID);
  public final static native void utopiaRestoreSingleIAPSubscription(String productID, long expiryTimeMS, boolean isTrial);
  
  public final static native void utopiaCompleteScreenshotCapture(boolean success);
  
  public final static native void utopiaDoMoviePreparedToPlay();
  public final static native void utopiaDoMoviePlaybackComplete();
  public final static native void utopiaDoMoviePausedByOS();
  
  // Used for OBB files used for Google only, not for assets embedded in the .apk
  public final static native void utopiaPreInitAddEmbeddedZipFilePath(String fileName, long filePos, long fileSize, boolean checkCRC);
  
  public final static native void utopiaPreInitFileSystemParameters(String appDocumentsPath, String appTmpPath, String appBundlePath,
                                          long minFreeSpaceSize, long maxTmpFilesSize);
    
  public final static native void utopiaPreInitAppDescriptor();
  
  public final static native void utopiaPreInitSetActivity(Activity activity);
  
  public final static native void utopiaDeleteActivityGlobalRef();
  
  public final static native void utopiaPreInitSetSupportsAccelerometer(boolean value);
   
  /**
   * Each entry's index equals its UT_STORE_ID_* value, index 0 for generic up to index 6 for
   * playphone, so a new store needs its name added here at the same position as its new constant.
   */
  public static final String[] swrveStoreNames = { "generic", "google", "amazon", "barnesandnoble", "samsungapps", "tstore", "playphone" };

  /**
   * Indexes straight into swrveStoreNames after a bounds check, so the accepted range is exactly 0
   * to swrveStoreNames.length - 1, currently 0 to 6.
   */
  public static String swrveStoreNameForUtopiaID(int utopiaID) throws IllegalArgumentException {
    if ((utopiaID >= 0) && (utopiaID < swrveStoreNames.length)) {
      // For example, UT_STORE_ID_AMAZON (2) returns the third entry, "amazon".
      return swrveStoreNames[utopiaID];
    }
    
    // Reached for any negative ID or any ID of 7 or more; the exception is unchecked, so callers
    // are not forced to catch it.
    throw new IllegalArgumentException("swrveStoreNameForUtopiaID called with invalid Utopia store id!");
  }
  
  public final static native void utopiaSwrveMessageButtonCallback(String action);
  
  public static final int UT_PRESS_UP_ARROW        = 0;
  public static final int UT_PRESS_DOWN_ARROW      = 1;
  public static final int UT_PRESS_LEFT_ARROW      = 2;
  public static final int UT_PRESS_RIGHT_ARROW     = 3;
  public static final int UT_PRESS_SELECT          = 4;
  public static final int UT_PRESS_MENU            = 5;
  public static final int UT_PRESS_PLAY_PAUSE      = 6;
  
  // Must match UtopiaApp.h UtopiaEventType enum
  public static final int UT_EVENT_FENCE                      = 0; // Adds a fence (no payload)
  public static final int UT_EVENT_KEY                        = 1; // keyPressed, keyReleased: keyCode, unicodeChar is valid
  public static final int UT_EVENT_MOUSE                      = 2; // mouseMoved, mousePressed, mouseReleased, mouseDragged: x, y, buttonNumbers
  public static final int UT_EVENT_TOUCH                      = 3; // x, y, pressure, touch type
  public static final int UT_EVENT_TVOS_PRESS                 = 4;
  public static final int UT_EVENT_ACCEL                      = 5;
  public static final int UT_EVENT_ORIENT                     = 6;

  // System commands
  public static final int UT_EVENT_COMMAND_SUSPEND            = 7;
  public static final int UT_EVENT_COMMAND_RESUME             = 8;
  public static final int UT_EVENT_COMMAND_ENTER_BACKGROUND   = 9;  
  public static final int UT_EVENT_COMMAND_ENTER_FOREGROUND   = 10;  // Paused, but re-gained focus
  public static final int UT_EVENT_COMMAND_QUIT               = 11;
  public static final int UT_EVENT_COMMAND_RESIZE             = 12;
  public static final int UT_EVENT_COMMAND_LOCAL_NOTIFICATION = 13;
  public static final int UT_EVENT_COMMAND_PUSH_NOTIFICATION  = 14;
    
  /**
   * The numbering carries on from the command block without gaps, so event type values run 0 to 18
   * in total.
   */
  public static final int UT_EVENT_KEYBOARD_PRESENTATION      = 15;
  public static final int UT_EVENT_CHAR                       = 16;
  public static final int UT_EVENT_INVALID                    = 17;
  public static final int UT_EVENT_MOUSEWHEEL_ROTATE          = 18;
  
  /**
   * These two values are a separate small range starting at 0, not event types, so they overlap
   * UT_EVENT_FENCE and UT_EVENT_KEY numerically.
   */
  public static final int UT_KEYBOARD_PRESENTATION_WILL_SHOW  = 0;
  public static final int UT_KEYBOARD_PRESENTATION_WILL_HIDE  = 1;
  
  /**
   * Touch phases also start at 0 and use 0 for the invalid phase, so a value of 0 here means no
   * valid phase.
   */
  public static final int UT_TOUCH_INVALID          = 0;
  public static final int UT_TOUCH_BEGAN            = 1;
  public static final int UT_TOUCH_MOVED            = 2;
  public static final int UT_TOUCH_STATIONARY       = 3;
  public static final int UT_TOUCH_ENDED            = 4;
  public static final int UT_TOUCH_ALL_CANCELLED    = 5;
  
  // Note: Only includes values needed in terms of handling special keys. Other values will use unicodeChar or rawKeyCode.
  // Must match UtopiaApp.h special key enum
  public static final int UT_KEY_ENTER     = 13;
  public static final int UT_KEY_TAB       = 0x9;
  public static final int UT_KEY_BACK_BUTTON = 8;
  
  public static final int UT_SWRVE_MESSAGE_TYPE_NONE          = 0;
  public static final int UT_SWRVE_MESSAGE_TYPE_INSTALL       = 1;
  public static final int UT_SWRVE_MESSAGE_TYPE_URL           = 2;
   
  // Copy of Utopia Serve enum in IAP.h (not to be confused with the ordinal enumeration ID values of the DSIAP enum, which are built by Serve!)
 
  public static final int UT_STORE_ID_GENERIC         = 0;
  /**
   * These seven values, 0 to 6, are the only IDs swrveStoreNameForUtopiaID accepts without
   * throwing.
   */
  public static final int UT_STORE_ID_GOOGLEPLAY      = 1;
  public static final int UT_STORE_ID_AMAZON          = 2;
  public static final int UT_STORE_ID_BARNESANDNOBLE  = 3;
  public static final int UT_STORE_ID_SAMSUNGAPPS     = 4;
  public static final int UT_STORE_ID_TSTORE          = 5;
  public static final int UT_STORE_ID_PLAYPHONE       = 6;
  
 
  // Must match UtopiaApp.h UtopiaAppOrientation enum
  public static final int UT_ORIENTATION_PORTRAIT            = 1;
  /**
   * Orientation values are distinct powers of two, so they can be combined with | and tested with
   * &; all four together give 1 | 2 | 4 | 8 = 15.
   */
  public static final int UT_ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
  
  /**
   * Evaluates to 1 | 2 = 3, meaning either portrait direction.
   */
  public static final int UT_ORIENTATION_PORTRAIT_ANY        = UT_ORIENTATION_PORTRAIT | UT_ORIENTATION_PORTRAIT_UPSIDEDOWN;

  public static final int UT_ORIENTATION_LANDSCAPE           = 4;
  public static final int UT_ORIENTATION_LANDSCAPE_UPSIDEDOWN = 8;

  /**
   * Evaluates to 4 | 8 = 12, meaning either landscape direction; a mask & 12 that is non-zero
   * means some landscape orientation is allowed.
   */
  public static final int UT_ORIENTATION_LANDSCAPE_ANY       = UT_ORIENTATION_LANDSCAPE | UT_ORIENTATION_LANDSCAPE_UPSIDEDOWN;

}
