/*
 * Service that keeps a UIModeReceiver registered for configuration-change broadcasts for as long
 * as the service lives. The receiver is kept in a static field, so other code can check
 * isReceiverRegistered without binding. START_STICKY asks the system to recreate the service after
 * it is killed.
 */
package com.evdevo.elfspeak.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.evdevo.elfspeak.listener.UIModeReceiver;

public class UIModeService extends Service {
    private static UIModeReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // 服务创建时调用
        super.onCreate();
        Log.d("xxxxxx", "UIModeService: onCreate");
        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread.
        receiver = new UIModeReceiver(new Handler());
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(receiver, filter);
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务启动时调用
        return START_STICKY;
        }

    @Override
    public void onDestroy() {
        // 服务销毁时调用
        super.onDestroy();
        Log.d("xxxxxx", "UIModeService: onDestroy");
        unregisterReceiver(receiver);
        receiver = null;
        }
    public static boolean isReceiverRegistered() {
        // Returns true from onCreate until onDestroy. Because the field is static, the answer is
        // shared across service instances.
        return receiver != null;
        }

}
