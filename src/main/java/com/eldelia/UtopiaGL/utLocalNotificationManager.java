/*
 * Schedules local notifications with AlarmManager. Register builds a broadcast intent for
 * utLocalNotificationAlarm carrying title, message, a count and the current activity's name. It
 * wraps that intent in a PendingIntent keyed by a counter kept in private preferences, then sets a
 * wakeup alarm on wall-clock time. UnregisterAll cancels the PendingIntents remembered in this
 * process and resets the counter to 0. Both methods use UtopiaActivity.thiz and log errors instead
 * of throwing them.
 */
package com.eldelia.UtopiaGL;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class utLocalNotificationManager {

	private static String TAG = "utopia";
	/**
	 * Holds only the alarms registered since this process started; the list lives in memory and is
	 * not stored.
	 */
	private static ArrayList<PendingIntent> _registeredNotifications = new ArrayList<>();
	private static int count = 0;
	private static final String PREFS_FILE = "utLocalNotificationManager";

	/**
	 * alarmSeconds is an absolute Unix time in seconds, not a delay, e.g. 1700000000 becomes
	 * 1700000000000 ms.
	 */
	public static void Register(String messageTitle, String messageText, long alarmSeconds) {
		try {
			String activityName  = UtopiaActivity.thiz.getLocalClassName();
			if(activityName == null) {
				Log.e(TAG, "utLocalNotificationManager::Register() - No activityName available");
				return;
			}

			AlarmManager alarmManager = (AlarmManager)UtopiaActivity.thiz.getSystemService(Context.ALARM_SERVICE);
			// The count is stored, so that a relaunched process goes on past the request codes that
			// its earlier alarms still hold.
			SharedPreferences prefs = UtopiaActivity.thiz.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			count = prefs.getInt("count", 0);

			Intent alarmIntent = new Intent(UtopiaActivity.thiz, utLocalNotificationAlarm.class);
			alarmIntent.setPackage (UtopiaActivity.thiz.getPackageName());
			alarmIntent.putExtra("title", messageTitle);
			alarmIntent.putExtra("message", messageText);
			// One more than the request code. E.g. the first alarm after a reset uses request code
			// 0 and carries count 1, which the receiver does not show as a number.
			alarmIntent.putExtra("count", count + 1);
			alarmIntent.putExtra("activity", activityName);

			// Distinct request codes keep the PendingIntents apart, because intents that differ
			// only in extras would otherwise match one another.
			PendingIntent p = CreatePendingIntent(count, alarmIntent);
			_registeredNotifications.add(p);

			// trigger time is given in seconds and passed on as an absolute wall-clock time
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmSeconds*1000, p);
			count++;
			prefs.edit().putInt("count", count).apply();
		}
		catch(Exception e) {
			Log.e(TAG, "utLocalNotificationManager::Register() - Unable to register Notification '" + messageTitle + "::" + messageText + "--" + e.toString());
		}
	}

	public static void UnregisterAll() {
		try
		{
			AlarmManager alarmManager = (AlarmManager)UtopiaActivity.thiz.getSystemService(Context.ALARM_SERVICE);
			for (int i = 0; i < _registeredNotifications.size(); i++) {
				PendingIntent p = _registeredNotifications.get(i);
				alarmManager.cancel(p);
			}
			_registeredNotifications.clear();
			// Back to 0, so request codes start again once the known alarms are cancelled.
			count = 0;
			UtopiaActivity.thiz.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putInt("count", count).apply();
		}
		catch(Exception e)
		{
			Log.e(TAG, "utLocalNotificationManager::UnregisterAll() - was not canceled -- " + e.toString());
		}
	}


	private static PendingIntent CreatePendingIntent(int id, Intent intent) {
		// FLAG_UPDATE_CURRENT puts the new extras into an existing matching PendingIntent instead
		// of keeping the old ones.
		return PendingIntent.getBroadcast(UtopiaActivity.thiz.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
