package com.evdevo.elfspeak.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evdevo.elfspeak.listener.MediaNotifyClickReceiver;

/**
 * Service that handles notification button clicks.
 */
public class MediaNotifyClickListenerService extends Service {

  /**
   * Static so isReceiverRegistered can be checked without an instance. It is non-null only between
   * onCreate and onDestroy.
   */
  private static MediaNotifyClickReceiver receiver;

  public static boolean isReceiverRegistered() {
    return receiver != null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null; // This is a 'started' service, not a 'bound' service
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("xxxxxx", "MediaNotifyClickListenerService: onCreate");
    // Create the broadcast receiver and register it to receive
    // media notification button click actions
    receiver = new MediaNotifyClickReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("PREVIOUS");
    intentFilter.addAction("PLAY");
    intentFilter.addAction("NEXT");
    // Not exported, so only broadcasts sent from inside this app with the PREVIOUS, PLAY or NEXT
    // action reach the receiver.
    ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d("xxxxxx", "NotifyClickListenerService: onDestroy");
    // Unregister the broadcast receiver
    unregisterReceiver(receiver);
    // Cleared so isReceiverRegistered reports false once the service is gone.
    receiver = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY; // The system will try to recreate the service if it is killed
  }
}
