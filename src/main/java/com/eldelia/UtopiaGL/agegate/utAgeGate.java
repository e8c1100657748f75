package com.eldelia.UtopiaGL.agegate;

import com.eldelia.UtopiaGL.UtopiaActivity;
import com.eldelia.agegate.AgeGateUtopia;

class utAgeGate {

	/**
	 * A method that builds the DOB view and displays it over the GL stack.
	 *
	 * @param title		Title text.
	 * @param message	Title message.
	 * @param button	Button text.
	 */
	public static void showGate(String  title, String message, String button) {
		// Uses the activity's view layout as the parent, so UtopiaActivity.thiz must already be
		// set when this is called.
		AgeGateUtopia.INSTANCE.showGate(UtopiaActivity.thiz, UtopiaActivity.thiz.getViewLayout(), title, message, button);
	}
}
