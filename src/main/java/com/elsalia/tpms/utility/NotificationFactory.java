/*
 * Builds the app's notification channels and an ongoing service-category notification. Tapping
 * that notification opens HomeActivity.
 */
package com.elsalia.tpms.utility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.HomeActivity;

public class NotificationFactory {

	/**
	 * This only returns the channel, which takes no effect until the caller registers it with
	 * NotificationManager. NotificationChannel exists only on API 26 and up.
	 */
	public static NotificationChannel createAlarmChannel(Context context) {
		String channelName = context.getString(R.string.notify_tpms_alarm);
		return new NotificationChannel("com.saicmotor.tpms.app.notification", channelName, NotificationManager.IMPORTANCE_DEFAULT);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static Notification buildForegroundNotification(Context context) {
		String channelName = context.getString(R.string.notify_beacon_service);
		// Android keeps a channel's importance once it is created, so this choice takes effect
		// only the first time this channel id is registered.
		int importance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN;
		// The builder below must use this same channel id, which is why the channel is registered
		// before the notification is built.
		NotificationChannel serviceChannel = new NotificationChannel("com.example.tpms.app", channelName, importance);
		serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(serviceChannel);
		// create notification builder
		Intent intent = new Intent(context, HomeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.example.tpms.app");
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		builder.setContentText(context.getString(R.string.foreground_service_notification_content));
		builder.setPriority(Notification.PRIORITY_MIN);
		builder.setCategory(Notification.CATEGORY_SERVICE);
		builder.setContentIntent(pendingIntent);
		return builder.build();
	}

}
