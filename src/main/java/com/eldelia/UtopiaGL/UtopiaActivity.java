/*
 * Hosts a native engine inside an Android activity: it builds a frame layout holding a GL surface
 * view, passes file-system paths and the location of an embedded asset zip to native code, and
 * turns lifecycle callbacks, key presses and accelerometer readings into native events queued on
 * that view. The static thiz holds the live instance so static helpers such as the keyboard and
 * logging calls can reach it; it is set in onCreate and cleared in onDestroy. onCreate only sets
 * up sensors, pre-init calls and receivers, and PreInitAndSetupGLView must run afterwards before
 * any native event can be queued, since every forwarding path checks or needs _glView. Screenshot
 * saving runs through a permission request whose result either saves the image or shows dialogs
 * that report failure back to native code.
 */
package com.eldelia.UtopiaGL;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registered as its own accelerometer listener in onResume and unregistered in onPause, so sensor
 * events only arrive while the activity is in the foreground.
 */
public class UtopiaActivity extends Activity implements SensorEventListener {
	
	//Member fields
	private boolean _preventRenderUntilInitComplete = false;
    /**
     * Non-null exactly while the loading dialog is showing, which lets ShowLoadingDialog ignore
     * repeated calls and HideLoadingDialog ignore calls when nothing is shown.
     */
    private ProgressDialog _spinnerDialog = null;
    /**
     * Set by TriggerScreenshot and cleared by DisableScreenCapture; this class only stores it, and
     * others read it through ScreenCaptureIsEnabled.
     */
    private boolean _screenCaptureEnabled = false;
    /**
     * True from the moment a permission dialog is shown in onRequestPermissionsResult until one of
     * its buttons is pressed.
     */
    private static boolean _alertDialogActive;

	// static members
	private static boolean _screenWasOff;
	/**
	 * Created in onCreate with no looper argument, so it is bound to the thread running onCreate
	 * and the runnables posted to it (browser launch, permission request) run on that thread.
	 */
	protected static Handler _handler;
	/**
	 * Null before onCreate and after onDestroy; ShowKeyboard and HideKeyboard dereference it
	 * without a check, so they need a live activity.
	 */
	public static UtopiaActivity thiz = null;
    public static String LOG_TAG = "utopia";

	// Screenshot capture permission request id
	private final static int WRITE_EXTERNAL_STORAGE_REQUEST_ID_SCREENSHOT = 111;

	// Holds the keyboard's callback, used to get the keyboard status.
	private static ResultReceiver mKeyboardCallback = new ResultReceiver(null) {
		// Receives the input method's answer to the showSoftInput request made in ShowKeyboard.
		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {

			// If there's no instance of activity in existance, exit.
			if (UtopiaActivity.thiz == null) {
				return;
			}

			// Check if keyboard is open
			if (resultCode == InputMethodManager.RESULT_SHOWN) {
				// Reports the keyboard as shown to native code; a hidden result sends nothing
				// here, since HideKeyboard queues its own WILL_HIDE event.
				thiz._glView.queueNativeAddEvent(JNILib.UT_EVENT_KEYBOARD_PRESENTATION, 0, JNILib.UT_KEYBOARD_PRESENTATION_WILL_SHOW, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
			}
		}
	};

	/* native methods */
	public static native void utopiaHandleDeepLink(String deepLinkUrl);

	// True when the application is debuggable
	public static boolean isDebugBuild() {
		// Returns false whenever no activity exists, so debug logging is silent outside the
		// activity's lifetime.
		return thiz != null ? (thiz.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 : false;
	}

	public static void logDebug(final String message) {
		if (isDebugBuild()) {
			Log.d(LOG_TAG, message);
		}
	}

	public static void logInfo(final String message) {
		Log.i(LOG_TAG, message);
	}

	public static void logError(final String message) {
		Log.e(LOG_TAG, message);
	}

	public static void ShowKeyboard() {
		// Passing mKeyboardCallback lets the input method report back, and only a RESULT_SHOWN
		// answer turns into a native WILL_SHOW event.
		InputMethodManager inputManager = (InputMethodManager) thiz.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(thiz.getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, mKeyboardCallback);
	}

	public static void HideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) thiz.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The WILL_HIDE event below is queued whether or not the keyboard was actually open, and
		// it needs _glView to exist.
		inputManager.hideSoftInputFromWindow(thiz.getWindow().getDecorView().getWindowToken(), 0);
		// FIXME: Force out keyboard view if showing?
		thiz._glView.queueNativeAddEvent(JNILib.UT_EVENT_KEYBOARD_PRESENTATION, 0, JNILib.UT_KEYBOARD_PRESENTATION_WILL_HIDE, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
	}

	protected boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Counts a network that is still connecting as available; a null NetworkInfo means no
		// active network at all.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public boolean openURL(String url) {

		// The "http" prefix also matches "https", so both are checked for connectivity, while
		// other schemes such as a store or mail link skip the network check and go straight to the
		// scheme test.
		if (url.startsWith("http") && !isNetworkAvailable()) {
			// No internet, warn user.
			DeviceUtils.DisplayInfoAlert(null, getResources().getString(R.string.string_no_internet_alert), getResources().getString(R.string.string_ok));
			return false;
		}
		if (DeviceUtils.IsURLSchemeSupported(url)) {
			// Returns true once the launch is queued, before the target activity has actually
			// started; the runnable repeats the scheme test at run time.
			_handler.post(new OpenBrowserRunnable(url));
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Opens a URL in the appropriate context. To be overridden in subclasses if required.
	 */
	public boolean openProductPage(String url) {
		return openURL(url);
	}

	protected void PreInitUtopia() {
		// May be null if the package lookup fails, and that null is passed on to native code
		// unchanged.
		String apkFilePath = GetResAPKFilePath();
		// Records where embedded_assets.zip sits: its start offset and length inside the APK when
		// it is a packaged asset, otherwise offset 0 and the length of a plain file of that name.
		EmbeddedFileDescriptor embeddedFileDescriptor = new EmbeddedFileDescriptor().invoke("embedded_assets.zip");

		JNILib.utopiaPreInitFileSystemParameters(getFilesDir().toString(), getCacheDir().toString(), apkFilePath, embeddedFileDescriptor.getOffset(), embeddedFileDescriptor.getLength());
	}

	protected String GetResAPKFilePath() {
		String apkFilePath = null;
		PackageManager packageManager = getPackageManager();
		try {
			// sourceDir is the path of the installed base APK, the same file that holds the
			// packaged asset whose offset is measured below.
			apkFilePath = packageManager.getApplicationInfo(getPackageName(), 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			logError("Failed to locate apk");
			apkFilePath = null;
		}
		return apkFilePath;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first so the static helpers used during the rest of onCreate, such as logDebug,
		// already see this instance.
		thiz = this;
		_handler = new Handler();
		DeviceUtils.SetContext(thiz);
		// Reports accelerometer support to native code during pre-init, before any GL view exists.
		SetUpSensors();

		JNILib.utopiaPreInitSetActivity(this);
		JNILib.utopiaPreInitAppDescriptor();

		// Monitor for screen lock/unlock
		UtopiaActivityReceivers.RegisterScreenLockReceiver(this);

		// Register broadcast receiver to monitor network availability.
		UtopiaActivityReceivers.RegisterNetworkAvailabilityReceiver(this);

		logDebug("---------- onCreate completed ----------");
	}

	public void PreInitAndSetupGLView() {
		// File-system parameters are passed to native code before the GL view is created.
		PreInitUtopia();
		SetUpGLView();
	}

	private void SetUpSensors() {
		_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Null on devices without an accelerometer; onPause and onResume check it before touching
		// the sensor manager.
		boolean accelAvailable = (_accelerometer != null);
		logDebug("-- accel available: " + accelAvailable);
		JNILib.utopiaPreInitSetSupportsAccelerometer(accelAvailable);
	}

	protected void SetUpGLView() {
		// Create GLView layout
		_glViewLayout = new FrameLayout(thiz);
		_glViewLayout.setBackgroundColor(Color.BLACK);
		_glView = new AppGLSurfaceView(this);
		// Applies a flag that may have been stored before the view existed;
		// SetPreventRenderUntilInitComplete also forwards it when the view already exists, so the
		// order of the two calls does not matter.
		_glView.SetPreventRenderUntilInitComplete(_preventRenderUntilInitComplete);
		_glViewLayout.addView(_glView);
		// Must follow the layout's creation because HideSystemBar sets UI flags on _glViewLayout.
		HideSystemBar();
		setContentView(_glViewLayout);
	}

	public void SetPreventRenderUntilInitComplete(boolean preventRender) {
		_preventRenderUntilInitComplete = preventRender;
		if (_glView != null) {
			_glView.SetPreventRenderUntilInitComplete(_preventRenderUntilInitComplete);
		}
	}

	public void ShowLoadingDialog() {
		// A second call while the dialog is visible does nothing, and the dialog cannot be
		// dismissed by the user because it is not cancelable.
		if (_spinnerDialog == null) {
			_spinnerDialog = new ProgressDialog(this);
			_spinnerDialog.setMessage(getResources().getString(R.string.string_loading));
			_spinnerDialog.setCancelable(false);
			_spinnerDialog.show();
		}
	}

	public void HideLoadingDialog() {
		if (_spinnerDialog != null) {
			_spinnerDialog.dismiss();
			_spinnerDialog = null;
		}
	}

	public void AddViewToGLViewLayout(final View view) {
		// Needs SetUpGLView to have run; the view added last becomes the top child that onKeyDown
		// inspects for the swipe gate.
		_glViewLayout.addView(view);
	}

	public void RemoveViewFromGLViewLayout(final View view) {
		_glViewLayout.removeView(view);
	}

	public FrameLayout getViewLayout() {
		return _glViewLayout;
	}

	public void ForceScreenAlwaysOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void AllowScreenTurnOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void queueEvent(Runnable runnable) {
		// Runnables are silently dropped while no GL view exists, which also applies to the
		// shutdown work queued in onDestroy.
		if (_glView != null) {
			_glView.queueEvent(runnable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clean up and shutdown Utopia engine.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JNILib.utopiaDone();
				JNILib.utopiaDeleteActivityGlobalRef();
			}
		});

		// Unregister broadcast receivers monitoring screen lock/unlock and network availability.
		UtopiaActivityReceivers.UnregisterScreenLockReceiver(this);
		UtopiaActivityReceivers.UnregisterNetworkAvailabilityReceiver(this);

		// Cleared last, after the receivers are unregistered, so static helpers stop finding this
		// instance once it is destroyed.
		thiz = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any dialog DeviceUtils is showing is dismissed whenever the activity leaves the
		// foreground; onStop does the same.
		DeviceUtils.DismissDialog();

		if (_glView != null) {
			_glView.onPause();
		}

		if (_accelerometer != null) {
			// Stops accelerometer delivery while paused; onResume registers it again.
			_sensorManager.unregisterListener(this);
		}

		// Listeners run after the activity's own pause work, and null entries are skipped.
		for (UtopiaLifecycleListener listener : mLifeCycleListeners) {
			if (listener != null)
				listener.onPause();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (_glView != null) {
			// onRestart only runs when coming back after onStop, so ENTER_FOREGROUND pairs with
			// the ENTER_BACKGROUND that onStop queues and is not sent on the first launch.
			_glView.queueNativeAddEvent(JNILib.UT_EVENT_COMMAND_ENTER_FOREGROUND, 0, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
		}
	}

	/**
	 * While set, onResume does not resume the GL view; ResumeGLView clears it once the view is
	 * resumed.
	 */
	public static void SetScreenWasOff(boolean screenWasOff) {
		_screenWasOff = screenWasOff;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!_screenWasOff) {
			ResumeGLView();
		}

		if (_accelerometer != null) {
			// SENSOR_DELAY_GAME sets the delivery rate for the readings forwarded in
			// onSensorChanged.
			_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}

		for (UtopiaLifecycleListener listener : mLifeCycleListeners) {
			if (listener != null)
				listener.onResume();
		}
	}

	public void ResumeGLView() {
		if (_glView != null) {
			_glView.onResume();
		}
		SetScreenWasOff(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DeviceUtils.DismissDialog();

		if (_glView != null) {
			_glView.queueNativeAddEvent(JNILib.UT_EVENT_COMMAND_ENTER_BACKGROUND, 0, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f);
		}
	}

	public void showSwipeGate(String buttonTitle, String topURL, String bottomURL, int swipeDownDistance) {
		// The gate is added on top of the layout, which is what lets the back key close it in
		// onKeyDown.
		AddViewToGLViewLayout(new utSwipeGateView(this, buttonTitle, topURL, bottomURL, swipeDownDistance));
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		/*
		 * Deep link handling
		 */
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// Suppresses the next info alert before native code handles the link.
			DeviceUtils.DisableNextInfoAlert();
			utopiaHandleDeepLink(intent.getData().toString());
		}

		for (UtopiaLifecycleListener listener : mLifeCycleListeners) {
			if (listener != null)
				listener.onNewIntent(intent);
		}
	}

	// TODO: Move to GLView so can be used individually
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Until the GL view exists, keys get the platform's default handling.
		if (_glView == null) {
			return super.onKeyDown(keyCode, event);
		}

		// Back is always consumed here: if a swipe gate is the top child it is closed and nothing
		// reaches native code, and repeated back events are swallowed without an event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Swipe gate view needs to be on top of glViewLayout for this to work
			if (_glViewLayout != null && _glViewLayout.getChildCount() > 0) {
				// Get the child view at the top of the view hierarchy
				View topView = _glViewLayout.getChildAt(_glViewLayout.getChildCount() - 1);
				if (topView != null && topView instanceof utSwipeGateView) {
					((utSwipeGateView) topView).close();
					return true;
				}
			}
			if (event.getRepeatCount() == 0) {
				// The fourth argument is 1 for key down and 4 for key up in every keyboard event
				// below; back sends the same key code as delete.
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_BACK_BUTTON, 1, 0, 0.0f, 0.0f, 0.0f, 0.0f);
			}
			return true;
		} else if (event.getRepeatCount() == 0) {
			// Only accept first key press
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Button presses put the button in the fifth argument and 0 in the third, while
				// UT_EVENT_KEY events put the key code in the third argument.
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_SELECT, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_UP_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_DOWN_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_LEFT_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_RIGHT_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_TAB:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_TAB, 1, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_PLAY_PAUSE, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				// Gamepad A is reported exactly like DPAD_CENTER, as a select press.
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_SELECT, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			// Enter sends both a button press like DPAD_CENTER and UT_KEY_ENTER, so native code
			// sees it both ways.
			case KeyEvent.KEYCODE_ENTER:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 1, JNILib.UT_PRESS_SELECT, 1.0f, 0.0f, 0.0f, 0.0f);
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_ENTER, 1, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DEL:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_BACK_BUTTON, 1, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			default:
				// Any other key with a character is sent as that character value, so the A key
				// yields 97 in the third argument; keys with no character fall through to the
				// default handling and are not consumed.
				if (event.getUnicodeChar() != 0) {
					_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), event.getUnicodeChar(), 1, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				} else {
					// Metacharacters and other keys without a unicode value
					return super.onKeyDown(keyCode, event);
				}
				break;
			}
			return true;
		} else {
			// Catch repeat action
			return super.onKeyDown(keyCode, event);
		}
	}

	// TODO: move to GLView so can be used individually
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown with 4 in the fourth argument; back release does not check for a swipe
		// gate, so closing a gate on key down is still followed by a native back release.
		if (_glView == null) {
			return super.onKeyUp(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_BACK_BUTTON, 4, 0, 0.0f, 0.0f, 0.0f, 0.0f);
			}
			return true;
		} else if (event.getRepeatCount() == 0) {
			// Only accept first key press
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_SELECT, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_UP_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_DOWN_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_LEFT_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_RIGHT_ARROW, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_TAB:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_TAB, 4, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_PLAY_PAUSE, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_SELECT, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_ENTER:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_TVOS_PRESS, event.getEventTime(), 0, 4, JNILib.UT_PRESS_SELECT, 1.0f, 0.0f, 0.0f, 0.0f);
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_ENTER, 4, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DEL:
				_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), JNILib.UT_KEY_BACK_BUTTON, 4, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				break;
			default:
				if (event.getUnicodeChar() != 0) {
					_glView.queueNativeAddEvent(JNILib.UT_EVENT_KEY, event.getEventTime(), event.getUnicodeChar(), 4, 0, 1.0f, 0.0f, 0.0f, 0.0f);
				} else {
					return super.onKeyUp(keyCode, event);
				}
				break;
			}
			return true;
		} else {
			// Catch repeat action
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Dividing by -9.81 turns m/s² into units of g with the sign flipped: a device lying flat
		// reads about 9.81 on z, which becomes -1.0.
		if (_glView != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0] / -9.81f;
			float y = event.values[1] / -9.81f;
			float z = event.values[2] / -9.81f;

			// rearrange sensor axes to match the screen rotation
			float[] canonicalAccel = new float[] { x, y, z };
			float[] worldAccel = new float[3];
			// The display rotation picks how x and y are swapped and negated so the vector follows
			// the screen rather than the device's fixed axes.
			int orientation = getCurrentOrientation();
			canonicalToWorld(worldAccel, canonicalAccel, orientation);
			// Passes the sensor timestamp in nanoseconds, whereas key events pass KeyEvent event
			// times in milliseconds.
			_glView.queueNativeAddEvent(JNILib.UT_EVENT_ACCEL, event.timestamp, 0, 0, 0, worldAccel[0], worldAccel[1], worldAccel[2], 0.0f);
		}
	}

	/**
	 * Caches the reflected getRotation method across calls and instances so the method scan runs
	 * at most until it is found.
	 */
	static private Method getRotation = null;

	public int getCurrentOrientation() {
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int orientation = 0;

		// get the tested method if not set already
		// (prevents the reflection code from executing each time)
		if (getRotation == null) {
			// Scans only the methods declared on the display's runtime class.
			for (Method method : windowManager.getDefaultDisplay().getClass().getDeclaredMethods()) {
				if (method.getName().equals("getRotation")) {
					getRotation = method;
					break;
				}
			}
		}

		// call the member method if found
		Display display = windowManager.getDefaultDisplay();
		if (getRotation != null) {
			try {
				// If the reflective call throws, orientation stays 0 and the vector is treated as
				// ROTATION_0.
				orientation = (Integer) getRotation.invoke(display);
			} catch (Exception ex) {
				if (isDebugBuild()) {
					ex.printStackTrace();
				}
			}
		}
		// otherwise call it directly
		else {
			orientation = display.getRotation();
		}

		// The result is a rotation value from 0 to 3 that canonicalToWorld uses as an index into
		// _axisSwap.
		return orientation;
	}

	/**
	 * Describes for one rotation which canonical axis feeds world x and y and whether each is
	 * negated; z is never remapped.
	 */
	static class AxisSwap {
		int negateX;
		int negateY;
		int xSrc;
		int ySrc;

		AxisSwap(int negX, int negY, int xSrc, int ySrc) {
			this.negateX = negX;
			this.negateY = negY;
			this.xSrc = xSrc;
			this.ySrc = ySrc;
		}
	}

	/**
	 * Indexed by rotation value: for ROTATION_90 world x is minus canonical y and world y is
	 * canonical x, so a canonical (0.2, 0.5, z) becomes (-0.5, 0.2, z).
	 */
	static final AxisSwap[] _axisSwap = new AxisSwap[] {
			// ROTATION_0
			new AxisSwap(1, 1, 0, 1),
			// ROTATION_90
			new AxisSwap(-1, 1, 1, 0),
			// ROTATION_180
			new AxisSwap(-1, -1, 0, 1),
			// ROTATION_270
			new AxisSwap(1, -1, 1, 0) };

	static void canonicalToWorld(float[] worldVector, float[] canonicalVector, int orientation) {
		// An orientation outside 0 to 3 would throw ArrayIndexOutOfBoundsException here.
		AxisSwap swap = _axisSwap[orientation];

		worldVector[0] = swap.negateX * canonicalVector[swap.xSrc];
		worldVector[1] = swap.negateY * canonicalVector[swap.ySrc];
		worldVector[2] = canonicalVector[2];
	}

	public void DisableScreenCapture() {
		_screenCaptureEnabled = false;
	}

	public boolean ScreenCaptureIsEnabled() {
		return _screenCaptureEnabled;
	}

	public void TriggerScreenshot() {
		_screenCaptureEnabled = true;
	}

	public static boolean IsAlertDialogActive() {
		return _alertDialogActive;
	}

	/**
	 * An inner class because invoke reads the activity's assets through getAssets.
	 */
	public class EmbeddedFileDescriptor {
		private long embeddedFileOffset = 0;
		private long embeddedFileLength = 0;

		public long getOffset() {
			return embeddedFileOffset;
		}

		public long getLength() {
			return embeddedFileLength;
		}

		/**
		 * Returns this so the lookup and the getters can be chained; after an IOException the
		 * offset and length keep whatever values they held, 0 for a new instance.
		 */
		public EmbeddedFileDescriptor invoke(String fileName) {
			AssetManager assetManager = getAssets();
			AssetFileDescriptor assetFileDescriptor;
			// Check asset dir for existing file.
			try {
				// Lists only the top level of the assets directory, so the name must sit directly
				// in it.
				if (Arrays.asList(assetManager.list("")).contains(fileName)) {
					assetFileDescriptor = assetManager.openFd(fileName);
					embeddedFileOffset = assetFileDescriptor.getStartOffset();
					embeddedFileLength = assetFileDescriptor.getLength();
					// The descriptor is closed right after reading its numbers, so only the offset
					// and length are kept.
					assetFileDescriptor.close();
				} else {
					// Check regular dir for existing file.
					File file = new File(fileName);
					embeddedFileOffset = 0;
					embeddedFileLength = file.length();
				}
			} catch (IOException e) {
				logError("Failed to retrieve res file: " + fileName);
				if (isDebugBuild()) {
					e.printStackTrace();
				}
			}
			return this;
		}
	}

	/**
	 * Posted to the handler so the request runs on its thread; the answer arrives in
	 * onRequestPermissionsResult under request id 111.
	 */
	public void RequestPermissionToSaveImage() {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				DeviceUtils.DisableNextInfoAlert();
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_ID_SCREENSHOT);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_ID_SCREENSHOT)) {
			// An empty result array, as when the request is cancelled, matches neither branch, so
			// nothing is saved and native code is not told.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				_glView.SaveScreenshot();
			} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				// Permission denied, but the user can still be asked again
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					// Setting Dialog Title
					alertDialog.setTitle(R.string.screenshot_permission_denied_title);
					// Setting Dialog Message
					alertDialog.setMessage(R.string.screenshot_permission_denial_confirmation).setCancelable(false);
					// Confirming the denial reports a failed capture to native code, while the
					// retry button asks for the permission again.
					alertDialog.setPositiveButton(R.string.screenshot_permission_denial_confirm_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							_alertDialogActive = false;
							JNILib.utopiaCompleteScreenshotCapture(false);
						}
					});
					alertDialog.setNegativeButton(R.string.screenshot_permission_denial_retry_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							_alertDialogActive = false;
							DeviceUtils.DisableNextInfoAlert();
							requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_ID_SCREENSHOT);
						}
					});

					// Showing Alert Message
					alertDialog.create().show();
					// Marked active only after the dialog is shown, and cleared again by whichever
					// button closes it.
					_alertDialogActive = true;
				} else {
					// Permission denied with "Don't ask again"
					// Confirm screenshot request not wanted, clean up, restore state
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

					// Setting Dialog Message
					alertDialog.setMessage(R.string.screenshot_permission_denied_open_settings).setCancelable(false);
					// With no way to ask again, the only choice reports the capture as failed.
					alertDialog.setNeutralButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							_alertDialogActive = false;
							JNILib.utopiaCompleteScreenshotCapture(false);
						}
					});

					// Showing Alert Dialog
					alertDialog.create().show();
					_alertDialogActive = true;
				}
			}
		}
	}

	private void HideSystemBar() {
		// From Jelly Bean the layout's system UI flags hide the status bar, and from KitKat
		// immersive sticky mode also hides the navigation bar; older versions fall back to the
		// window's fullscreen flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			_glViewLayout.setSystemUiVisibility(flags);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void DisableScreenTimeOut() {
		if (_glView != null) {
			// The view check runs on the calling thread, while the call on the view is posted to
			// the UI thread, so this method may be called from any thread.
			UtopiaActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_glView.DisableScreenTimeOut();
				}
			});
		}
	}

	public void EnableScreenTimeOut() {
		if (_glView != null) {
			UtopiaActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_glView.EnableScreenTimeOut();
				}
			});
		}
	}

	/*
	 * Method to be overridden by application subclass to send analytics and log data for purchases.
	 */
	public void LogPurchaseEvent(String currencyCode, String purchaseInPrimaryCurrency, String purchaseId) {
	}

	/*
	 * A set of lifecycle listeners that can be used instead of creating classes deriving from UtopiaActivity.
	 */
	private final ArrayList<UtopiaLifecycleListener> mLifeCycleListeners = new ArrayList<UtopiaLifecycleListener>();

	/**
	 * Null listeners are ignored, a listener added twice is called twice, and none can be removed.
	 */
	public void AddLifecycleListener(UtopiaLifecycleListener lifecycleListener) {
		if (lifecycleListener != null)
			mLifeCycleListeners.add(lifecycleListener);
	}

	/*
	 * Tilt mechanism
	 */
	private SensorManager _sensorManager;
	private Sensor _accelerometer;
	/**
	 * Both stay null until SetUpGLView runs, and most forwarding methods check _glView before
	 * using it.
	 */
	private AppGLSurfaceView _glView;
	private FrameLayout _glViewLayout;

	/*
	 * Runnable to open URLs outside of app with intent.
	 */
	protected class OpenBrowserRunnable implements Runnable {
		private final String _url;

		OpenBrowserRunnable(String url) {
			_url = url;
		}

		@Override
		public void run() {
			try {
				// The scheme is checked again at run time.
				if (DeviceUtils.IsURLSchemeSupported(_url)) {
					Uri uri = Uri.parse(_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// FLAG_ACTIVITY_NEW_TASK opens the target in its own task instead of this
					// activity's.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					logDebug("OpenBrowserRunnable - URLScheme [" + _url + "] is not supported!");
				}
			} catch (Exception ex) {
				// Failures such as there being no app to handle the intent are only logged, and
				// openURL has already returned true by then.
				logError(ex.getMessage());
			}
		}
	}
}
