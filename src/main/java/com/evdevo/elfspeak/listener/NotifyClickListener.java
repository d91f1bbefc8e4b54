/*
 * Receives clicks from the standard notification's buttons and reports them to JavaScript through
 * TTSSpeaker.recvjsCallback. The work is posted to the Handler given in the constructor, so the
 * callback runs on that Handler's thread. The button number comes from
 * NotificationService.buttonExtraKey: 1 is play, 2 pause, 3 previous and 4 next.
 */
package com.evdevo.elfspeak.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.TTSSpeaker;
import com.evdevo.elfspeak.service.NotificationService;

public class NotifyClickListener extends BroadcastReceiver {

    /**
     * Handler that receives each click's work; the owner supplies it, which decides the thread the
     * JavaScript callback runs on.
     */
    private final Handler handler;

    public NotifyClickListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The intent is read inside the posted runnable; a missing extra defaults to -1,
                // which falls to the return below.
                Integer buttonExtra = intent.getIntExtra(NotificationService.buttonExtraKey, -1);
                Log.d("xxxxxx", "run: "+buttonExtra);
                JSONObject jsonObject = null;
                if (buttonExtra == 3) {
                    // 处理上一首按钮点击事件的逻辑
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "pre");
                    Log.d("xxxxxx", "run: pre");
                } else if (buttonExtra == 1) {
                    // 处理播放按钮点击事件的逻辑
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "play");
                    Log.d("xxxxxx", "run: play");
                } else if (buttonExtra == 2) {
                    // 处理暂停按钮点击事件的逻辑
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "pause");
                    Log.d("xxxxxx", "run: pause");
                } else if (buttonExtra == 4) {
                    // 处理下一首按钮点击事件的逻辑
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "next");
                    Log.d("xxxxxx", "run: next");
                }else{
                    return;
                }
                // Reached only with a non-null object, because unknown button values return above.
                TTSSpeaker.recvjsCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }
}
