/*
 * Receives Firebase data messages and saves each body, with a minute-resolution timestamp, to
 * PushListDatabase. It then posts a system notification whose tap opens MyPushList. Title and body
 * come from the message's data map.
 */
package kr.ac.calronex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.support.PushListDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private void showNotification(String title, String message) {
		Intent intent = new Intent(this, MyPushList.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MyPushList to the front instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("StrName", "도서관 알림메시지");

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int currentVersion = Build.VERSION.SDK_INT;
		// Channels exist only from Android O. Creating the same id again adds no duplicate, and
		// the builder below must use the same "channel-01" id for the notification to post.
		if (currentVersion >= Build.VERSION_CODES.O) {
			String channelId = "channel-01";
			String channelName = "도서관 알림메시지";
			NotificationChannel channel = new NotificationChannel(
					channelId,
					channelName,
					NotificationManager.IMPORTANCE_HIGH
			);
			notificationManager.createNotificationChannel(channel);
		}

		// The request code is the current time cast to int, which keeps its low 32 bits, so
		// successive notifications usually get distinct PendingIntents.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder notificationBuilder;
		if (currentVersion >= Build.VERSION_CODES.O) {
			notificationBuilder = new Notification.Builder(this,"channel-01");
		}
		else {
		 notificationBuilder = new Notification.Builder(this);
		}

		notificationBuilder.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSmallIcon(R.mipmap.iconkbcl)
				.setContentIntent(pendingIntent);

		// With the fixed id 0, each new message replaces the previous notification; older messages
		// survive only in the database.
		notificationManager.notify(0, notificationBuilder.build());
	}

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		Map<String, String> data = message.getData();
		PushListDatabase pushDb = new PushListDatabase(this);
		// The entry is saved before the notification is shown. A missing "title" or "body" key
		// yields null from Map.get.
		pushDb.addMessage(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(new Date()), data.get("body"));
		pushDb.close();
		showNotification(data.get("title"), data.get("body"));
	}
}
