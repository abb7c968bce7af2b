// Stand-in for the PhoneGap StatusBarNotification plug-in's notification builder.
package com.phonegap.plugins.statusBarNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class StatusNotificationIntent {
	/**
	 * A notification that opens the intent when touched. Each tag gets its own PendingIntent, so
	 * notifications with the same action keep their own extras.
	 */
	public static Notification buildNotification(Context context, CharSequence tag,
			CharSequence title, CharSequence text, int flags, Intent intent) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, tag.toString().hashCode(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.build();
		n.flags |= flags;
		return n;
	}
}
