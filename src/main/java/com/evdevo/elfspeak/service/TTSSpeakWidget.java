/*
 * Home-screen widget provider that turns taps on its three control images into command broadcasts
 * for the reading service. A tap arrives as a broadcast with CATEGORY_ALTERNATIVE, and the
 * scheme-specific part of its data URI holds the tapped view's resource id. Those ids map to
 * command codes 10, 11 and 12. The codes are sent with NotificationService.serviceAction and
 * actionExtraKey. The lifecycle callbacks do nothing, and every intent still goes on to the base
 * provider.
 */
package com.evdevo.elfspeak.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.qdpai.elfspeak.R;

public class TTSSpeakWidget extends AppWidgetProvider {

    // 提供精灵语音悬浮小部件 点击事件
    // 发送广播给 朗读服务 ， 朗读服务通过广播接收
    private String logTag = "xxxxxx";
    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
    }

    private void sendBroadcastCommand(Context context, int command) {

        // 通过广播向服务发出命令

        Intent intent = new Intent(NotificationService.serviceAction);
        // The receiving service reads the command from this int extra.
        intent.putExtra(NotificationService.actionExtraKey, command);
        context.sendBroadcast(intent);

    }


    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
                Uri data = intent.getData();
                // 数据中携带被点击控件的 id
                int widgetItemId = Integer.parseInt(data.getSchemeSpecificPart());
                if (widgetItemId == R.id.play_pause_img) {
                    sendBroadcastCommand(context, 10);

                } else if (widgetItemId == R.id.prev_song_img) {
                    sendBroadcastCommand(context, 11);
                } else if (widgetItemId == R.id.next_song_img) {
                    sendBroadcastCommand(context, 12);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "TTSSpeakWidget: " + e);

        }
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled, so it is called for tap intents as well.
        super.onReceive(context, intent);

    }

}
