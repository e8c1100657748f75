/*
 * A broadcast receiver that turns a fired alarm into a status-bar notification. It reads a title,
 * message, count and activity class name from the intent extras, as put there by
 * utLocalNotificationManager.Register. It gives up with a warning if any of the three strings is
 * missing. Icons and accent colour come from resource ids in the app's manifest meta-data, and
 * tapping the notification opens the named activity. Any exception while building or posting is
 * logged, and that notification is dropped.
 */
package com.eldelia.UtopiaGL;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class utLocalNotificationAlarm extends BroadcastReceiver {

	private static String TAG = "utopia";
	/**
	 * Each notification gets the next id, so earlier ones stay on screen instead of being
	 * replaced. The counter is stored, so it goes on when the process restarts.
	 */
	private static int id = 1;
	private static final String PREFS_FILE = "utLocalNotificationAlarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Log.w(TAG, "utLocalNotificationAlarm::OnReceive() with no Bundle!");
			return;
		}

		String messageTitle = bundle.getString("title");
		String messageText = bundle.getString("message");
		// Defaults to 0 when absent; only counts above 1 are shown as a number on the
		// notification.
		int messageCount = bundle.getInt("count", 0);
		String activityName = bundle.getString("activity");

		if (messageTitle == null || messageText == null || activityName == null) {
			Log.w(TAG, "utLocalNotificationAlarm::OnReceive() - missing bundle data!");
			return;
		}

		try {
			Notification.Builder builder = new Notification.Builder(context).setContentTitle(messageTitle).setContentText(messageText).setAutoCancel(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// BigTextStyle lets a long message expand past one line when the notification is
				// opened out.
				builder.setStyle(new Notification.BigTextStyle().bigText(messageText));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && messageCount > 1) {
				builder.setNumber(messageCount);
			}

			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			// GET_META_DATA is needed for ai.metaData to be filled in.
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			// Each key must name a resource in the manifest meta-data; a missing key gives -1
			// after a logged error.
			int v4SmallIconId = GetManifestMetaDataID(aBundle, "ut_push_small_icon");
			int LollipopMaterialIconId = GetManifestMetaDataID(aBundle, "ut_push_material_icon");
			int largeIconId = GetManifestMetaDataID(aBundle, "ut_push_large_icon");
			int accentColorId = GetManifestMetaDataID(aBundle, "ut_push_accent_color");

			// From Lollipop on, the small icon is drawn as a single-colour shape tinted with the
			// accent colour, hence the separate material icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(LollipopMaterialIconId);
				builder.setColor(ContextCompat.getColor(context, accentColorId));
			} else {
				builder.setSmallIcon(v4SmallIconId);
			}

			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));

			// An unknown class name makes Class.forName throw, and the catch below logs it.
			Class<?> activityClass = Class.forName(activityName);
			if (activityClass == null) {
				Log.e(TAG, "utLocalNotificationAlarm::OnReceive() - cannot find class for [" + activityName + "]");
				return;
			}

			Intent notificationIntent = new Intent();
			notificationIntent.setClass(context, activityClass);
			// With request code 0 and no flags, every notification for the same activity shares
			// one matching PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			builder.setContentIntent(contentIntent);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			// The stored value overrides the static field, default 1. E.g. stored 4: this
			// notification gets id 4, and 5 is saved for the next.
			id = prefs.getInt("id", 1);
			notificationManager.notify(id, builder.build());
			id++;
			prefs.edit().putInt("id", id).apply();
		} catch (Exception e) {
			Log.e(TAG, "utLocalNotificationAlarm::OnReceive() - Unable to issue notification: '" + messageTitle + "::" + messageText + "' (" + messageCount + "). " + e.toString());
		}
	}

	/**
	 * Reads an int resource id stored under a manifest meta-data key. A missing key returns -1
	 * after an error is logged.
	 */
	private int GetManifestMetaDataID(Bundle aBundle, String metaData) {
		int iconID = aBundle.getInt(metaData, -1);
		if (iconID < 0) {
			Log.e(TAG, "utLocalNotificationAlarm::GetManifestMetaData() - failed! Missing meta data [ " + metaData + " ]!");
		}

		return iconID;
	}
}
