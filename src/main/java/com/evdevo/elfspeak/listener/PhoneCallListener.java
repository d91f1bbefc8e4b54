/*
 * Reports telephony call-state changes to the Weex page as phoneCallListener global events. Idle
 * maps to code 0, ringing to code 1 and off-hook to code 2, each with a message and wrapped by
 * ResponseBuilder.
 */
package com.evdevo.elfspeak.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.config.ResponseBuilder;
import com.taobao.weex.WXSDKInstance;

public class PhoneCallListener extends PhoneStateListener {

    private WXSDKInstance instance;

    /**
     * Must be set before the first state change, because every handled state fires on this
     * instance.
     */
    public void setInstance(WXSDKInstance instance) {
        this.instance = instance;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);

        JSONObject responseObj = new JSONObject();
        // The status is 1 while a call rings or is in progress and 0 when idle.
        Integer dataStatus = 0;

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                //空闲状态
                Log.d("xxxxxx", "通话结束: ");
                responseObj.put("msg","通话结束或未通话");
                responseObj.put("code",0);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                //响铃状态
                Log.d("xxxxxx", "CALL_STATE_RINGING: ");
                responseObj.put("msg","来电响铃");
                responseObj.put("code",1);
                dataStatus = 1;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("xxxxxx", "接听电话或拨出电话: ");
                responseObj.put("msg","接听电话或拨出电话");
                responseObj.put("code",2);
                dataStatus = 1;
                //接/打电话的状态
                break;
            // Unrecognized states return without firing an event.
            default:
                return;
        }

        instance.fireGlobalEventCallback("phoneCallListener",ResponseBuilder.buildResponse(responseObj,"通话状态监听",dataStatus));
    }
}
