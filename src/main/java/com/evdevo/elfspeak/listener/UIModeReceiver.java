/*
 * Handles a UI mode broadcast in two steps. First it sends command 16 to both NotificationService
 * and MediaNotifyService through their action broadcasts. Then it reports the current day or night
 * mode to the Weex page as a uimodeListener event, with code 1 for night and 0 for day. The mode
 * comes from AppCompatDelegate when it is explicitly yes or no, and from the application
 * configuration when it follows the system or is unspecified. It depends on
 * NotifyManageInstance.myWXSDKInstance and appContext being set.
 */
package com.evdevo.elfspeak.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.NotifyManageInstance;
import com.evdevo.elfspeak.config.ResponseBuilder;
import com.evdevo.elfspeak.service.MediaNotifyService;
import com.evdevo.elfspeak.service.NotificationService;

public class UIModeReceiver extends BroadcastReceiver {
    /**
     * These codes go in the event's code field: 0 for day and 1 for night.
     */
    private int dayModeCode = 0;
    private int nightModeCode = 1;
    private String callbackName = "uimodeListener";

    public UIModeReceiver(Handler handler) {


    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both services receive the broadcast regardless of notifyType, whereas AlarmReceiver
        // addresses only one of them.
        Intent broadcastIntent = new Intent(NotificationService.serviceAction);

        Bundle bundle = new Bundle();
        bundle.putInt(NotificationService.actionExtraKey, 16);
        broadcastIntent.putExtras(bundle);

        context.sendBroadcast(broadcastIntent);

        Intent mediaBroadcastIntent = new Intent(MediaNotifyService.serviceAction);
        Bundle mediaBundle = new Bundle();
        mediaBundle.putInt(MediaNotifyService.actionExtraKey, 16);
        mediaBroadcastIntent.putExtras(mediaBundle);

        context.sendBroadcast(mediaBroadcastIntent);

        // The service broadcasts are sent before this try block, so an exception here does not
        // stop them.
        JSONObject responseObj = new JSONObject();
        try {
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                responseObj.put("code", nightModeCode);
                NotifyManageInstance.myWXSDKInstance.fireGlobalEventCallback(callbackName, ResponseBuilder.buildResponse(responseObj, "UI日夜间模式监听", 0));
                Log.d("xxxxxx", "initNotificationBar: 当前处于夜间模式");

            } else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                responseObj.put("code", dayModeCode);
                NotifyManageInstance.myWXSDKInstance.fireGlobalEventCallback(callbackName, ResponseBuilder.buildResponse(responseObj, "UI日夜间模式监听", 0));
                Log.d("xxxxxx", "initNotificationBar: 当前处于日间模式");
            } else if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM || nightMode == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                Configuration configuration = NotifyManageInstance.appContext.getResources().getConfiguration();
                // The mask separates the night bits from the device-type bits in uiMode. For
                // example, when the system is dark this yields UI_MODE_NIGHT_YES, and code 1 is
                // sent.
                int currentMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
                    Log.d("xxxxxx", "initNotificationBar: 当前处于夜间模式");
                    responseObj.put("code", nightModeCode);
                    NotifyManageInstance.myWXSDKInstance.fireGlobalEventCallback(callbackName, ResponseBuilder.buildResponse(responseObj, "UI日夜间模式监听", 0));
                } else {
                    Log.d("xxxxxx", "initNotificationBar: 当前处于日间模式");
                    responseObj.put("code", dayModeCode);
                    NotifyManageInstance.myWXSDKInstance.fireGlobalEventCallback(callbackName, ResponseBuilder.buildResponse(responseObj, "UI日夜间模式监听", 0));
                }
            }
        } catch (Exception e) {
            Log.d("xxxxxx", "UIModeReceiver: "+e.toString());
        }
    }
}
