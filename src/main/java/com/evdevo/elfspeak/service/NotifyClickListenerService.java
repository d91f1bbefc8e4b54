/*
 * Keeps a NotifyClickListener registered for the updateUiAction broadcasts that
 * NotificationService sends, from onCreate until onDestroy. The listener sits in a static field,
 * so isClickListenerActive tells other code whether the service currently exists.
 */
package com.evdevo.elfspeak.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evdevo.elfspeak.listener.NotifyClickListener;

public class NotifyClickListenerService extends Service {
    private static NotifyClickListener clickListener;
    // 判断服务是否激活
    public static boolean isClickListenerActive() {
        return clickListener != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // 不需要绑定时，返回 null
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("xxxxxx", "NotifyClickListenerService: onCreate");
        // 在这里注册广播接收器
        clickListener = new NotifyClickListener(new Handler());
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificationService.updateUiAction);
        ContextCompat.registerReceiver(this, clickListener, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("xxxxxx", "NotifyClickListenerService: onDestroy");
        // 在这里取消注册广播接收器
        unregisterReceiver(clickListener);
        clickListener = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // a new listener in onCreate.
        return START_STICKY;
    }

}
