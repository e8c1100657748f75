/*
 * Keeps a single process-wide age gate. showGate records the activity and root layout, then on the
 * UI thread builds an AgeGateView wired back to this singleton and adds it to the layout. The view
 * calls closeGate with its outcome. closeGate first hands the result to native code and then
 * schedules the view's removal on the UI thread. The caller's thread and the UI-thread runnables
 * share _gateView, _context and _rootLayout.
 */
package com.eldelia.agegate;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public enum AgeGateUtopia implements AgeGate {
    INSTANCE;

    /**
     * Set only inside the UI-thread runnable and cleared only by the removal runnable, so it stays
     * non-null for a while after closeGate.
     */
    private AgeGateView _gateView = null;
    private Activity _context = null;
    private FrameLayout _rootLayout = null;

    private AgeGateUtopia() {
    }

    public static AgeGateUtopia getInstance() {
        return INSTANCE;
    }

    public void showGate(final Activity context, final FrameLayout rootLayout, final String header, final String instruction, final String info) {
        if (context == null || rootLayout == null) {
            Log.e("AgeGateUtopia", "INVALID ARGS");
            return;
        }
        // Stored before the visibility check, so a later closeGate uses the most recent activity
        // and layout even when no new view is built.
        this._context = context;
        this._rootLayout = rootLayout;
        // After closeGate, a showGate that comes before the removal runnable has run still sees
        // the old view and only logs the warning.
        if (this._gateView == null) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    // The view is created and attached on the UI thread, so _gateView stays null
                    // until that runnable runs; a second showGate before then adds no second view.
                    if (AgeGateUtopia.this._gateView != null) {
                        return;
                    }
                    AgeGateUtopia.this._gateView = new AgeGateView(context, AgeGateUtopia.INSTANCE, header, instruction, info);
                    rootLayout.addView(AgeGateUtopia.this._gateView);
                    // Focused, so that the back key reaches AgeGateView.onKeyDown.
                    AgeGateUtopia.this._gateView.setFocusableInTouchMode(true);
                    AgeGateUtopia.this._gateView.requestFocus();
                }
            });
        } else {
            Log.w("AgeGateUnity", "showGate called when gate already visible!");
        }
    }

    public void closeGate(boolean success) {
        // The native result is sent on every call, before any UI work, whether or not a gate is
        // attached.
        utopiaCompleteAgeGate(success);
        if (this._context != null) {
            this._context.runOnUiThread(new Runnable() {
                public void run() {
                    if (AgeGateUtopia.this._rootLayout != null) {
                        AgeGateUtopia.this._rootLayout.removeView(AgeGateUtopia.this._gateView);
                        AgeGateUtopia.this._gateView = null;
                    }
                }
            });
            // Cleared at once, so a repeated closeGate schedules no second removal.
            this._context = null;
        }
    }

    public static native void utopiaCompleteAgeGate(boolean success);
}
