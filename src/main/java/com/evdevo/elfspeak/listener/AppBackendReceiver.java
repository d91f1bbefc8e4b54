/*
 * Forwards an app lifecycle broadcast to the Weex page. When the action
 * "android.intent.action.PAUSE" arrives, it fires the appLifecycleListener global event with code
 * 119 and action_name app_destroy, wrapped by ResponseBuilder with status 0. All other actions are
 * only logged.
 */
package com.evdevo.elfspeak.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.config.ResponseBuilder;
import com.taobao.weex.WXSDKInstance;

public class AppBackendReceiver extends BroadcastReceiver {

    private WXSDKInstance instance;

    /**
     * Must be set before a matching broadcast arrives, because onReceive fires the event on this
     * instance.
     */
    public void setInstance(WXSDKInstance instance) {
        this.instance = instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("xxxxxx", "onReceive: "+intent.getAction());

        if(intent.getAction().equals("android.intent.action.PAUSE")){
            Log.d("xxxxxx","onActivityDestroy: ");
            JSONObject responseObj = new JSONObject();
            responseObj.put("code",119);
            responseObj.put("action_name","app_destroy");

            JSONObject json = ResponseBuilder.buildResponse(responseObj,"APP生命周期监听",0);

            instance.fireGlobalEventCallback("appLifecycleListener",json);
        }


    }
}
