/*
 * Turns headset, media-button and Bluetooth broadcasts into headsetListener global events on a
 * Weex instance. setup stores the instance and an enabled flag. When the flag is true, every
 * non-null action is forwarded as it stands with code 2023522 and none of the parsing below runs.
 * Otherwise the action is matched in order: becoming-noisy, media-button presses, three actions
 * that are only logged, then a switch over wired-plug and Bluetooth headset states. Actions or
 * states not listed return without firing.
 */
package com.evdevo.elfspeak.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.config.ResponseBuilder;
import com.taobao.weex.WXSDKInstance;

public class HeadsetListener extends BroadcastReceiver {

    private WXSDKInstance instance;
    private Boolean enabled;

    /**
     * Must run before the first broadcast, because onReceive reads both enabled and instance.
     */
    public void setup( WXSDKInstance instance,Context context,Boolean enabled) {
        this.instance = instance;
        this.enabled = enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        JSONObject responseObj = new JSONObject();
        // Only the final switch passes dataStatus. It becomes 1 for a wired plug-in or a Bluetooth
        // connection; every earlier return path sends status 0.
        Integer dataStatus = 0;

        String action = intent.getAction();

        if (action == null) return;
        Log.i("xxxxxx", "onReceive: " + action);
        // Pass-through mode reports the raw action name instead of a decoded code or message.
        if(enabled){
            responseObj.put("code",2023522);
            responseObj.put("action_name",action);
            Log.i("xxxxxx", "耳机事件名称" +responseObj.toString());
            instance.fireGlobalEventCallback("headsetListener",ResponseBuilder.buildResponse(responseObj,"耳机状态监听",0));
            return;
        }

        // Noisy-audio is reported as code -1 and uses action_name rather than msg.
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            responseObj.put("code",-1);
            responseObj.put("action_name","耳机断开连接");
            Log.i("xxxxxx", "耳机事件名称" +responseObj.toString());
            instance.fireGlobalEventCallback("headsetListener",ResponseBuilder.buildResponse(responseObj,"耳机状态监听",0));
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A media-button intent without a key event is ignored.
            if (event == null) return;
            int keyAction = event.getAction();
            int key = event.getKeyCode();

            // Only key-down is reported, so one press yields one event rather than separate down
            // and up events.
            if(keyAction!= KeyEvent.ACTION_DOWN) return ;

            switch (key) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Log.i("xxxxxx", "音量增加按钮按下事件");
                    responseObj.put("msg","音量增加按钮按下事件");
                    responseObj.put("code",52);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    Log.i("xxxxxx", "音量减少按钮按下事件");
                    responseObj.put("msg","音量减少按钮按下事件");
                    responseObj.put("code",53);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.i("xxxxxx", "播放/暂停按钮按下事件");
                    responseObj.put("msg","播放/暂停按钮按下事件");
                    responseObj.put("code",51);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.i("xxxxxx", "下一曲按钮");
                    responseObj.put("msg","下一曲按钮");
                    responseObj.put("code",54);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.i("xxxxxx", "上一曲按钮");
                    responseObj.put("msg","上一曲按钮");
                    responseObj.put("code",55);
                    break;
                // Unmapped keys get code 50 plus the raw key_code; for example, KEYCODE_MEDIA_STOP
                // would be sent as code 50 with its keycode.
                default:
                    Log.i("xxxxxx", "其他按键代码");
                    responseObj.put("msg","其他按键代码");
                    responseObj.put("key_code",key);
                    responseObj.put("code",50);
                    break;
            }
            instance.fireGlobalEventCallback("headsetListener",ResponseBuilder.buildResponse(responseObj,"耳机状态监听",0));
            return;
        }

        // This action and the two below are only logged and fire no event.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
            Log.i("xxxxxx", "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED");
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            Log.i("xxxxxx", "Intent.ACTION_BOOT_COMPLETED");
            return;
        }

        if (intent.getAction().equals("android.intent.action.UPDATE_SUSPEND_TIME_BY_HAND")){
            Log.i("xxxxxx", "Intent.UPDATE_SUSPEND_TIME_BY_HAND");
            return;
        }

        switch (action) {
            // 有线耳机的插拔与蓝牙耳机的连接与断开
            case Intent.ACTION_HEADSET_PLUG:

                // The plug state extra is 0 for unplugged and 1 for plugged; a missing extra
                // defaults to -1 and returns without an event.
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {
                    Log.i("xxxxxx", "有线耳机已拔出");
                    responseObj.put("msg","有线耳机已拔出");
                    responseObj.put("code",0);
                } else if(state==1) {
                    dataStatus = 1;
                    Log.i("xxxxxx", "有线耳机已插入");
                    responseObj.put("msg","有线耳机已插入");
                    responseObj.put("code",1);
                } else {
                    return;
                }
                break;
            case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:

                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                // Only the audio-disconnected state is reported, as code 10, which is the same
                // code used for a profile disconnect below.
                if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) { //蓝牙耳机连接被切断

                    Log.i("xxxxxx", "蓝牙耳机已断开连接");
                    responseObj.put("msg","蓝牙耳机已断开连接");
                    responseObj.put("code",10);
                } else {
                    return;
                }
                break;
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:

                int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

                // Connected maps to 11 with status 1 and disconnected to 10. Intermediate states
                // such as connecting return without an event.
                if (connectionState == BluetoothHeadset.STATE_CONNECTED) {
                    dataStatus = 1;

                    Log.i("xxxxxx", "蓝牙耳机已连接");
                    responseObj.put("msg","蓝牙耳机已连接");
                    responseObj.put("code",11);
                } else if(connectionState == BluetoothHeadset.STATE_DISCONNECTED){
                    Log.i("xxxxxx", "蓝牙耳机已断开连接");
                    responseObj.put("msg","蓝牙耳机已断开连接");
                    responseObj.put("code",10);
                } else {
                    return;
                }
                break;
            case "android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY":
                Log.d("xxxxxx", "onReceive: typec");
                return;
            default:
                return;
        }
        // Fires the message and code chosen by the switch, with the dataStatus set above.
        instance.fireGlobalEventCallback("headsetListener",ResponseBuilder.buildResponse(responseObj,"耳机状态监听",dataStatus));
    }

}
