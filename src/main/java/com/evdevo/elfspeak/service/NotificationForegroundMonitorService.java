/*
 * Keeps the app in the foreground by showing an ongoing notification whose title, content and
 * ticker come from the start intent's extras. Each start command overwrites the three fields and
 * replaces null or empty values with the app label; content and ticker also get a running suffix.
 * It then posts the notification through startForegroundNotification. START_STICKY lets the system
 * recreate the service, and the null intent of such a restart falls back to the defaults;
 * destroying the service removes the notification.
 */
package com.evdevo.elfspeak.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.qdpai.elfspeak.R;

public class NotificationForegroundMonitorService extends Service {

    private String title = "";
    private String content = "";
    private String ticker = "";

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("xxxxxx", "onCreate: ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);

        stopSelf();
    }

    /**
     * Reads the application label for this package. On NameNotFoundException it returns "", which
     * leaves the title empty and content and ticker as only the suffix.
     */
    private String getAppName() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent: read as one without extras, it gives the
        // defaults below.
        if (intent == null) intent = new Intent();
        // An extra that was not supplied reads as null and is defaulted below; e.g. with only
        // notifyTitle set to "Reading", title stays "Reading" while content and ticker become the
        // app label followed by 运行中....
        title = intent.getStringExtra("notifyTitle");
        content = intent.getStringExtra("notifyContent");
        ticker = intent.getStringExtra("notifyTicker");

        if (title == null || title.isEmpty()) {
            title = getAppName();
        }

        if (content == null || content.isEmpty()) {
            content = getAppName() + "运行中...";
        }

        if (ticker == null || ticker.isEmpty()) {
            ticker = getAppName() + "运行中...";
        }

        Log.d("xxxxxx", "onStartCommand: "+title+content+ticker);

        startForegroundNotification();

        return START_STICKY;
    }

    private void startForegroundNotification() {
        // Below Android 8.0 nothing is posted and the service is not promoted to the foreground;
        // it still runs as a started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d("xxxxxx", "startForegrounds: ");
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Tapping the notification opens the app's launcher activity, with request code 0 and
            // no flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationChannel channel = new NotificationChannel(
                    "ttsspeaker_service",
                    "My Service",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Re-creating a channel with an existing id does not add a second channel, so this can
            // run on every start command.
            manager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, "ttsspeaker_service")
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(ticker)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.ic_tts_notify_5x)
                    .build();
            // Because the id is fixed at 1, each later start command replaces the same
            // notification with the new text.
            startForeground(1, notification);
        }
    }
}
