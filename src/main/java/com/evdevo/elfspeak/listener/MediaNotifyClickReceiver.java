/*
 * Handles taps on the media notification's buttons. Each action name (PLAY, PAUSE, PREVIOUS, NEXT)
 * is sent to MediaNotifyService as a numeric command broadcast and also reported to the JavaScript
 * side through TTSSpeaker.recvjsCallback as a type object. Previous and next taps are reported
 * only when MediaNotifyService says such a track exists.
 */
package com.evdevo.elfspeak.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.TTSSpeaker;
import com.evdevo.elfspeak.service.MediaNotifyService;

// 自定义的 BroadcastReceiver
public class MediaNotifyClickReceiver extends BroadcastReceiver {

    /**
     * The command goes under actionExtraKey on the service's action broadcast, and the service
     * reads the number from there.
     */
    private void sendMediaCommand(Context context, int command) {
        Intent intent = new Intent(MediaNotifyService.serviceAction);
        intent.putExtra(MediaNotifyService.actionExtraKey, command);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String type = "";
        if (action != null) {
            switch (action) {
                case "PLAY":
                    // 处理播放按钮点击事件
                    type = "play";
                    sendMediaCommand(context, 2);
                    break;
                case "PAUSE":
                    // 处理暂停按钮点击事件
                    type = "pause";
                    sendMediaCommand(context, 3);
                    break;
                case "PREVIOUS":
                    // 处理上一首按钮点击事件
                    type = "pre";
                    sendMediaCommand(context, 11);
                    break;
                case "NEXT":
                    // 处理下一首按钮点击事件
                    type = "next";
                    sendMediaCommand(context, 12);
                    break;
            }

            // These checks run after the command broadcast, so the service still receives 11 or
            // 12; only the JavaScript report is suppressed.
            if(!MediaNotifyService.hasPrevious&&type=="pre") return;
            if(!MediaNotifyService.hasNext&&type=="next") return;

            // An unmatched action sends no command but still reports an empty type.
            Log.d("xxxxxx", "MediaNotifyClickReceiver: "+type);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            // invokeAndKeepAlive keeps the callback registered, so later taps can reuse it.
            TTSSpeaker.recvjsCallback.invokeAndKeepAlive(jsonObject);
        }
    }
}
