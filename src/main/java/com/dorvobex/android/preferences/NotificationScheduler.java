/*
 * Starts and stops the repeating alarm that broadcasts to NotificationPublisher, and confirms with
 * a Snackbar on the activity's content view. Both start methods convert an hour count to
 * milliseconds and differ only in whether the confirmation is shown. Scheduling and cancelling
 * build the same broadcast PendingIntent with request code 0, and that match is what lets cancel
 * find the alarm that start set.
 */
package com.dorvobex.android.preferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;

import com.dorvobex.R;

public class NotificationScheduler {

	public static void startSchedule(Context context, Activity activity, Integer showInterval) {
		// Hours become milliseconds, so an interval of 24 gives 86,400,000.
		scheduleNotification(context, activity, getNotification(context, ""), showInterval * 60 * 60 * 1000, true);
	}

	/**
	 * Sets the same schedule but shows no confirmation Snackbar.
	 */
	public static void startScheduleOnSilence(Context context, Activity activity, Integer showInterval) {
		scheduleNotification(context, activity, getNotification(context, ""), showInterval * 60 * 60 * 1000, false);
	}

	public static void cancelSchedule(Context context, Activity activity) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context, NotificationPublisher.class);
		// Intent extras are ignored when PendingIntents are matched, so this matches the alarm set
		// by scheduleNotification even though it lacks that intent's extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		Snackbar.make(activity.findViewById(android.R.id.content),
				context.getString(R.string.notification_canceled),
				Snackbar.LENGTH_LONG).show();

	}

	@SuppressWarnings("deprecation")
	private static void scheduleNotification(Context context, Activity activity, Notification notification, int delay, boolean showToast) {
		Intent notificationIntent = new Intent(context, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		// FLAG_UPDATE_CURRENT keeps the matching PendingIntent but swaps in these extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The start time is the current elapsed time, so the first broadcast fires right away.
		// ELAPSED_REALTIME does not wake a sleeping device, and setting an alarm again with the
		// same PendingIntent replaces the earlier one.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), delay, pendingIntent);
		if (showToast) {
			Snackbar.make(activity.findViewById(android.R.id.content),
					"Notification set!",
					Snackbar.LENGTH_LONG).show();
		}
	}

	private static int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher;
	}

	@SuppressWarnings("deprecation")
	private static Notification getNotification(Context context, String content) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(context.getString(R.string.notification_scheduled));
		builder.setContentText(content);
		builder.setSmallIcon(getNotificationIcon());
		return builder.build();
	}

}
