/*
 * Acts as a watchdog. On the boot-completed broadcast it initializes the speech settings and
 * schedules the watchdog alarm through AlarmScheduler. On any other broadcast, such as the alarm
 * firing, it checks the notification service and its click listener and restarts whichever is not
 * running. NotifyManageInstance.notifyType chooses the pair: "media" selects MediaNotifyService
 * and MediaNotifyClickListenerService, and any other value selects NotificationService and
 * NotifyClickListenerService. UIModeService is checked in both cases.
 */
package com.evdevo.elfspeak.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evdevo.elfspeak.NotifyManageInstance;
import com.evdevo.elfspeak.config.SpeechSettings;
import com.evdevo.elfspeak.service.AlarmScheduler;
import com.evdevo.elfspeak.service.MediaNotifyClickListenerService;
import com.evdevo.elfspeak.service.MediaNotifyService;
import com.evdevo.elfspeak.service.NotificationService;
import com.evdevo.elfspeak.service.NotifyClickListenerService;
import com.evdevo.elfspeak.service.UIModeService;

import io.dcloud.common.util.ServiceUtil;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("xxxxxx", "AlarmReceiver: ");
        // A null action is not treated as boot, so it takes the watchdog path below.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("xxxxxx", "AlarmReceiver开机启动: "+SpeechSettings.getInstance().getWatchDogTime());
            // init runs before getWatchDogTime is read for scheduling, whereas the value logged
            // just above is read before init.
            SpeechSettings.getInstance().init(context);
            AlarmScheduler.scheduleAlarm(context,SpeechSettings.getInstance().getWatchDogTime());
        } else {
            try {
                Log.d("xxxxxx", "AlarmReceiver: "+SpeechSettings.getInstance().getWatchDogTime());
                // The constant is compared first, so a null notifyType selects the non-media
                // branch rather than throwing.
                if("media".equals(NotifyManageInstance.notifyType)){
                    if(!ServiceUtil.isServiceRunning(context,MediaNotifyService.class)){
                        Log.d("xxxxxx", "NotificationService: die");
                        // A stopped notification service is not started directly; a broadcast on
                        // its service action carrying command 17 under actionExtraKey is sent
                        // instead. The else branch below repeats this for NotificationService.
                        Intent broadcastIntent = new Intent(MediaNotifyService.serviceAction);
                        Bundle bundle = new Bundle();
                        bundle.putInt(MediaNotifyService.actionExtraKey, 17);
                        broadcastIntent.putExtras(bundle);
                        context.sendBroadcast(broadcastIntent);
                    }
                    // Listener services are judged by their own registration or active flags, not
                    // by the running-service check used above.
                    if(!MediaNotifyClickListenerService.isReceiverRegistered()){
                        Log.d("xxxxxx", "MediaNotifyClickListenerService: die");
                        Intent serviceIntent = new Intent(context, MediaNotifyClickListenerService.class);
                        context.startService(serviceIntent);
                    }
                } else {
                    if(!ServiceUtil.isServiceRunning(context,NotificationService.class)){
                        Log.d("xxxxxx", "NotificationService: die");
                        Intent broadcastIntent = new Intent(NotificationService.serviceAction);
                        Bundle bundle = new Bundle();
                        bundle.putInt(NotificationService.actionExtraKey, 17);
                        broadcastIntent.putExtras(bundle);
                        context.sendBroadcast(broadcastIntent);
                    }
                    if(!NotifyClickListenerService.isClickListenerActive()){
                        Log.d("xxxxxx", "NotifyClickListenerService: die");
                        Intent serviceIntent = new Intent(context, NotifyClickListenerService.class);
                        context.startService(serviceIntent);
                    }
                }

                // UIModeService is checked whatever the notify type is.
                if(!UIModeService.isReceiverRegistered()){
                    Log.d("xxxxxx", "UIModeService: die");
                    Intent serviceIntent = new Intent(context,UIModeService.class);
                    context.startService(serviceIntent);
                }
            }catch(Exception e){
                Log.d("xxxxxx",e.toString());
            }
        }
    }
}
