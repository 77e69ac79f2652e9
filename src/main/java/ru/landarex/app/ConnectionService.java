/*
 * Foreground service that shows the ongoing VPN notification while the tunnel is up and offers a
 * disconnect action. KsvApp starts it after bringing the tunnel up, and the tunnel's state change
 * stops it when the tunnel goes down. The notification's "disconnect" action sends a new start
 * command to this same service.
 */
package ru.landarex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ConnectionService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        KsvApp app = (KsvApp) getApplication();
        // Creating a channel that already exists has no effect, so doing it on every start command
        // is fine.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "vpn", "VPN-соединение", NotificationManager.IMPORTANCE_LOW));
        PendingIntent openApp = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnect = PendingIntent.getService(
                this, 1, new Intent(this, ConnectionService.class).setAction("disconnect"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "vpn")
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle("LANDAREX")
                .setContentText("VPN активен. Откройте приложение для проверки связи.")
                .setOngoing(true)
                .setContentIntent(openApp)
                .addAction(new Notification.Action.Builder(null, "Отключить", disconnect).build())
                .build();
        // startForeground runs before any branch because a service started with
        // startForegroundService must enter the foreground promptly, even if it then stops at
        // once.
        startForeground(1, notification);
        if (!app.up) {
            // No tunnel is up, so the foreground notification must not stay.
            stopSelf();
        } else if (intent != null && "disconnect".equals(intent.getAction())) {
            // The disconnect goes through KsvApp; the tunnel's DOWN state change then stops this
            // service.
            app.disconnect();
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }
}
