/*
 * Hands the push library a listener that turns each received push into a system notification. The
 * notification has the app name as title and the push message as text. Tapping it opens the main
 * tab screen, clearing any activities above an existing instance.
 */
package com.ralvavan.dp.template.kiosk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.bibliotecanacional.ebooks.android.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the app's push listener, which shows each received push as a notification opening the
 * main screen.
 */
public class KioskPushNotificationListenerCreator implements IPushNotificationListenerCreator {

    private static final String CHANNEL_ID = "kiosk_push";
    /**
     * Shared by every listener and thread; each notification takes the next id, starting at 1.
     */
    private static final AtomicInteger sNextNotificationId = new AtomicInteger(1);

    @Override
    public PushNotificationListener getPushNotificationListener(final Context context) {
        return new PushNotificationListener() {
            @Override
            public void onPushNotificationReceived(PushData pushData) {
                // The application context is used for the notification, not the context the
                // listener was made with.
                showNotification(context.getApplicationContext(), pushData.getMessage());
            }
        };
    }

    private static void showNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from Android O; creating a channel again with the same id leaves the
        // existing one in place, so it is done on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, KioskMainTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One id serves as both the pending intent's request code and the notification id. Each
        // push therefore gets its own notification instead of replacing the last, and its own
        // pending intent instead of updating an earlier one.
        int id = sNextNotificationId.getAndIncrement();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(com.ralvavan.stats.R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name)).setContentText(message)
                .setContentIntent(pendingIntent).setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
