/*
 * Starts and stops NotificationForegroundMonitorService, passing the notification title, content
 * and ticker as intent extras; the service fills in defaults for any that are missing. Callers
 * reach one shared instance through karmaliu(), and the start and stop methods return that
 * instance so calls can be chained. As an activity it also starts the service, without extras,
 * each time it is paused.
 */
package com.evdevo.elfspeak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;

public class NotifyListener extends Activity {

    private static final String TAG = "xxxxxx";

    public static NotifyListener karmaliu() {
        return Singleton.instance;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause: ");

        // 自动启动前台服务
        Intent serviceIntent = new Intent(this, NotificationForegroundMonitorService.class);

        startService(serviceIntent);
    }

    public NotifyListener startForeground(final Context context, String title, String content, String ticker) {

        Log.d(TAG, "startForeground: ");

        Intent serviceIntent = new Intent(context, NotificationForegroundMonitorService.class);

        // These keys must match the ones read in the service's onStartCommand.
        serviceIntent.putExtra("notifyTitle", title);
        serviceIntent.putExtra("notifyContent", content);
        serviceIntent.putExtra("notifyTicker", ticker);

        context.startService(serviceIntent);

        return this;
    }

    public NotifyListener stopForeground(Context context) {
        Intent serviceIntent = new Intent(context, NotificationForegroundMonitorService.class);

        context.stopService(serviceIntent);

        return this;
    }

    public static class Singleton {
        static NotifyListener instance = new NotifyListener();
    }

}
