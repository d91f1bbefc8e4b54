/*
 * Schedules a repeating wake-up alarm that broadcasts to AlarmReceiver. The period comes from the
 * speech settings' watchdog time unless the caller passes a non-zero override.
 */
package com.evdevo.elfspeak.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evdevo.elfspeak.config.SpeechSettings;
import com.evdevo.elfspeak.listener.AlarmReceiver;

public class AlarmScheduler {
    /**
     * An intervalSeconds of 0 keeps the settings interval. The interval is both first delay and
     * repeat period: 30 fires in 30000 ms, then every 30000 ms.
     */
    public static void scheduleAlarm(Context context, long intervalSeconds) {

        // 获取AlarmManager对象
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 创建一个PendingIntent，用于指定闹钟触发时执行的操作
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 1 with the same receiver intent gives an equal PendingIntent on every call,
        // so AlarmManager replaces an earlier alarm set with it instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flag);

        // 默认使用设置中的间隔（秒）
        long interval = SpeechSettings.getInstance().getWatchDogTime() * 1000L; // 毫秒

        long triggerTime;

        // 传入非0值时覆盖默认间隔
        if (intervalSeconds != 0) {
            interval = intervalSeconds * 1000;
        }
        // The trigger time is wall-clock milliseconds, which is the time base that RTC_WAKEUP
        // expects.
        triggerTime = System.currentTimeMillis() + interval;
        Log.d("xxxxxx", "startServiceWithAlarm: " + interval);
        Log.d("xxxxxx", "NEXTAlarm: " + triggerTime);

        // RTC_WAKEUP wakes the device at that wall-clock time. On current Android versions
        // repeating alarms are inexact, so firings may drift from the exact period.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent); // 使用重复闹钟

    }
}
