/*
 * Runs the relay as a foreground service that keeps one GattLink for the lifetime of the service.
 * onCreate shows an ongoing notification whose stop action sends a "stop" intent back to
 * onStartCommand. The first valid start reads a generation token and a config string from the
 * intent and builds the link. Link states other than "stopped" are forwarded to
 * RelayRuntime.publish under that token. A "stopped" state or a bad config stops the service, and
 * onDestroy closes the link and passes the recorded error to RelayRuntime.ended.
 */
package cn.taldador.relay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps one GATT link alive and reports its state. */
public final class RelayService extends Service {
    private static final String CHANNEL = "taldador_ble_relay";
    private GattLink link;
    /**
     * Stays empty on a plain stop, so ended then receives "".
     */
    private String lastError = "";
    /**
     * Captured from the start intent and used again in onDestroy. It is 0 if the service is
     * destroyed before any start reaches the read.
     */
    private long token;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; older builders take no channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "设备蓝牙联网", NotificationManager.IMPORTANCE_LOW));
        }
        Intent stop = new Intent(this, RelayService.class).setAction("stop");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("设备通过手机联网")
                .setContentText("保持蓝牙连接；点击停止可结束中继")
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", pendingIntent)
                .build();
        // The overload that takes a foreground service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(185, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(185, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the notification's stop action ends the service.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first accepted start builds a link; later starts, even with another generation,
        // are ignored while a link exists.
        if (link != null) {
            return START_NOT_STICKY;
        }
        token = intent.getLongExtra("generation", 0);
        if (!RelayRuntime.valid(token)) {
            // stopSelf(startId) does not stop the service if a newer start has arrived since this
            // one.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            RelayRuntime.Config config = new RelayRuntime.Config(intent.getStringExtra("config"));
            // Recording the error before stopSelf lets onDestroy report why the link stopped.
            link = new GattLink(this, config, (state, count, error) -> {
                if ("stopped".equals(state)) {
                    lastError = error;
                    stopSelf();
                } else {
                    RelayRuntime.publish(token, state, count, error);
                }
            });
            link.connect();
        } catch (Exception error) {
            // If connect throws after link was assigned, link stays set and onDestroy still closes
            // it.
            lastError = "invalid_configuration";
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (link != null) {
            link.close();
            link = null;
        }
        RelayRuntime.ended(token, lastError);
        stopForeground(true);
        super.onDestroy();
    }
}
