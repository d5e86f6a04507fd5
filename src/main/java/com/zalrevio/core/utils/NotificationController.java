/*
 * send parses the intent URI and pins it to this app. It wraps the intent in a PendingIntent keyed
 * by the notification id and posts an auto-cancelling notification on one shared channel. The
 * cancel overloads remove one notification by id, or all of the app's notifications.
 */
package com.zalrevio.core.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.net.URISyntaxException;

/**
 * Local notifications that open the app through an intent URI (Intent.toUri form).
 */
public final class NotificationController {
    private static final String CHANNEL_ID = "local_notification";

    private NotificationController() {
    }

    public static void send(Context context, String intentUri, int id, String ticker, String title, String body) throws URISyntaxException {
        // A malformed URI throws URISyntaxException here, before anything is posted.
        Intent intent = Intent.parseUri(intentUri, 0);
        // setPackage limits the intent to this app's components.
        intent.setPackage(context.getPackageName());
        // With the id as the request code, a second send with the same id updates the extras of
        // the earlier PendingIntent. Android 12 and up requires a mutability flag, hence
        // FLAG_IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so calling this on every
            // send is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通知", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Posting with no valid small icon fails, so a system icon stands in when the app declares
        // none.
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Reusing an id replaces the notification already shown under that id.
        manager.notify(id, builder.build());
    }

    public static void cancel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
