/*
 * Drives a playback notification from JavaScript calls. startNotify stores the page's context and
 * the notify type in static fields, reports success to the callback, and then starts services. In
 * "media" mode it starts MediaNotifyService; otherwise it starts and binds NotificationService. In
 * both modes it also starts a click-listener service and UIModeService. The setter methods never
 * call a service directly: each broadcasts an intent on the chosen service's action, carrying an
 * integer code and extras. The target is picked by notifyType and falls back to
 * NotificationService until startNotify runs. stopNotify needs appContext, which only startNotify
 * sets. Public methods return the shared instance so calls can be chained.
 */
package com.evdevo.elfspeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.service.MediaNotifyClickListenerService;
import com.evdevo.elfspeak.service.MediaNotifyService;
import com.evdevo.elfspeak.service.NotificationService;
import com.evdevo.elfspeak.service.NotifyClickListenerService;
import com.evdevo.elfspeak.service.UIModeService;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.common.util.ServiceUtil;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class NotifyManageInstance extends Activity {
    private static final String TAG ="xxxxxx" ;
    private static final int SERVICE_ID = 1;
    private String channelId = "ttsspeaker_service";
    /**
     * Taken from the WXSDKInstance in startNotify rather than from any method's context parameter.
     * It is later used to start, stop and bind services.
     */
    public static Context appContext;
    /**
     * Holds the "notifyType" value passed to startNotify, or "" if the key was missing. Every
     * setter compares it with "media" to choose the broadcast action.
     */
    public static String notifyType;
    public static WXSDKInstance myWXSDKInstance;
    /**
     * The live binding to NotificationService. normalNotify replaces it, and stopNotify unbinds it
     * and sets it back to null.
     */
    private MyConnection conn;

    /**
     * Assigned when NotificationService connects; nothing else in this class reads it.
     */
    private NotificationService.NotificationBinder notificationBinder;

    /**
     * A Handler built with the no-argument constructor uses the Looper of the thread that creates
     * the instance, which is whichever thread first touches Singleton. Message 0 calls updateUI,
     * which posts another message 0 after 500 ms, so one call keeps it repeating.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                updateUI();
            }
        }
    };

    /**
     * Posts message 0 with a 500 ms delay. The handler then calls this method again, so the loop
     * keeps itself running.
     */
    public void updateUI(){
        handler.sendEmptyMessageDelayed(0,500);
    }

    //静态内部类单例模式
    public static class Singleton {
        /**
         * The JVM creates this instance only when Singleton is first accessed, and class
         * initialisation makes that creation happen once even across threads.
         */
        static NotifyManageInstance instance = new NotifyManageInstance();
    }
    //返回单例对象
    public static NotifyManageInstance karmaliu(){
        return Singleton.instance;
    }

    /**
     * Starts MediaNotifyService with title, image and subTitle extras, using "" for any missing
     * key, without binding to it. It then starts MediaNotifyClickListenerService only if that
     * service reports its receiver is not registered, so repeated calls do not start the listener
     * twice.
     */
    private void mediaNotify(JSONObject parm, WXSDKInstance mUniSDKInstance){
        String image=myGetString(parm,"image");
        String title=myGetString(parm,"title");
        String subTitle=myGetString(parm,"subTitle");
        Intent intentnotify= new Intent (appContext, MediaNotifyService.class);
        Bundle bundlenotify = new Bundle();
        bundlenotify.putString("title",title);
        bundlenotify.putString("image",image);
        bundlenotify.putString("subTitle",subTitle);
        intentnotify.putExtras(bundlenotify);

        appContext.startService(intentnotify);

        if(!MediaNotifyClickListenerService.isReceiverRegistered()) {
            Intent intent = new Intent(appContext, MediaNotifyClickListenerService.class);
            appContext.startService(intent);
        }
    }

    /**
     * The non-media path. The same three extras go to NotificationService, which is both started
     * and bound, and NotifyClickListenerService is started only if its listener is not already
     * active.
     */
    private void normalNotify(JSONObject parm, UniJSCallback jsCallback, WXSDKInstance mUniSDKInstance){
        String image=myGetString(parm,"image");
        String title=myGetString(parm,"title");
        String subTitle=myGetString(parm,"subTitle");

            Intent intentnotify = new Intent(appContext, NotificationService.class);
            Bundle bundlenotify = new Bundle();
            bundlenotify.putString("title", title);
            bundlenotify.putString("image", image);
            bundlenotify.putString("subTitle", subTitle);
            intentnotify.putExtras(bundlenotify);
            // The previous connection is unbound before a new one replaces it; both are bound through
            // the application context, which stays the same whichever page calls.
            if (conn != null) appContext.getApplicationContext().unbindService(conn);
            conn = new MyConnection();
            // The service is started before binding, so it keeps running after the connection goes
            // away.
            appContext.startService(intentnotify);
            appContext.getApplicationContext().bindService(intentnotify, conn, BIND_AUTO_CREATE);

        // This check runs after binding, so the click listener starts whether or not the service
        // has connected yet.
        if(!NotifyClickListenerService.isClickListenerActive()) {
            Intent intent = new Intent(appContext, NotifyClickListenerService.class);
            appContext.startService(intent);
        }
    }

    /**
     * Shows a dialog only when WRITE_EXTERNAL_STORAGE is not granted. "去设置" opens this package's
     * app-details settings page, and "取消" just closes the dialog. The dialog is built on the
     * passed context, not on appContext.
     */
    public NotifyManageInstance checkFilePermission(Context context) {
        // 文件读写
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(context)
                    .setTitle("需要文件读写权限")
                    .setMessage("为保证正常运行，请在设置中授予文件读写权限")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
        return this;
    }
    /**
     * Same pattern for notifications. The dialog appears only when NotificationManagerCompat
     * reports notifications disabled, and its positive button opens this app's notification
     * settings through EXTRA_APP_PACKAGE.
     */
    public NotifyManageInstance checkNotifyEnabled(Context context) {
        // 通知权限
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            new AlertDialog.Builder(context)
                    .setTitle("需要通知权限")
                    .setMessage("为保证tts正常运行，请在设置中开启通知权限")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
        return this;
    }
    /**
     * fastjson returns null for a missing key, and this turns that null into "". Callers can
     * therefore put the value into a Bundle or compare it without null checks.
     */
    String myGetString(JSONObject parm,String key) {
        String str = parm.getString(key);
        if (str==null) str = "";
        return str;
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }
    /**
     * Opens the app's notification settings directly, with no check or dialog.
     */
    public NotifyManageInstance openNotifySetting(Context context) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // NEW_TASK lets startActivity work when the given context is not an Activity, for example
        // an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加标志位
            context.startActivity(intent);
        return this;
    }
    /**
     * Always broadcasts to MediaNotifyService with code 19, whatever notifyType is. Missing
     * numbers read as 0 and a missing indeterminate reads as false. For example,
     * {"maxProgress":100,"currentProgress":30} sends 100, 30 and false.
     */
    public NotifyManageInstance setNotifyProgress(Context context,JSONObject json) {
            int maxProgress = json.getIntValue("maxProgress");
            int currentProgress = json.getIntValue("currentProgress");
            boolean indeterminate = json.getBooleanValue("indeterminate");
            Intent notifyIntent = new Intent(MediaNotifyService.serviceAction);
            Bundle notifyBundle = new Bundle();
            notifyBundle.putInt(MediaNotifyService.actionExtraKey, 19);
            notifyBundle.putInt("maxProgress", maxProgress);
            notifyBundle.putInt("currentProgress", currentProgress);
            notifyBundle.putBoolean("indeterminate", indeterminate);
            notifyIntent.putExtras(notifyBundle);
            context.sendBroadcast(notifyIntent);
        return this;
    }

    /**
     * Sets the play, previous and next state as static fields on the target service class before
     * broadcasting. A receiver in that class can then read the new state when it handles code 18.
     * The same code, 18, also carries title, subTitle and image, using "" for missing keys.
     */
    public NotifyManageInstance setOptions(Context context,JSONObject json) {
        String image=myGetString(json,"image");
        String title=myGetString(json,"title");
        String subTitle=myGetString(json,"subTitle");
        boolean last=json.getBooleanValue("last");
        boolean next=json.getBooleanValue("next");
        boolean isPlay=json.getBooleanValue("isPlay");

        Intent notifyIntent;
        Bundle notifyBundle = new Bundle();

        // notifyType is only set by startNotify. Any value other than "media" selects
        // NotificationService, including "" for a missing key and null before any startNotify.
        if("media".equals(notifyType)){
            notifyIntent= new Intent(MediaNotifyService.serviceAction);
            MediaNotifyService.isPlaying=isPlay;
            MediaNotifyService.hasPrevious=last;
            MediaNotifyService.hasNext=next;
            notifyBundle.putInt(MediaNotifyService.actionExtraKey, 18);

        }else{
            NotificationService.playing=isPlay;
            NotificationService.prevEnabled=last;
            NotificationService.nextEnabled=next;
            notifyIntent= new Intent(NotificationService.serviceAction);
            notifyBundle.putInt(NotificationService.actionExtraKey, 18);

        }

        // These three extras are added after the branch because both services read the same key
        // names.
        notifyBundle.putString("title",title);
        notifyBundle.putString("subTitle",subTitle);
        notifyBundle.putString("image",image);
        notifyIntent.putExtras(notifyBundle);
        context.sendBroadcast(notifyIntent);
        return this;
    }
    /**
     * Broadcasts code 15 with title, subTitle and image to the service picked by notifyType. All
     * three extras are always present, since missing keys become "".
     */
    public NotifyManageInstance setTitleOrimage(Context context,JSONObject json) {
        String image=myGetString(json,"image");
        String title=myGetString(json,"title");
        String subTitle=myGetString(json,"subTitle");

        Bundle bundle = new Bundle();
        Intent broadCastIntent;
        if("media".equals(notifyType)){
            broadCastIntent = new Intent(MediaNotifyService.serviceAction);
            bundle.putInt(MediaNotifyService.actionExtraKey, 15);

        }else{
            broadCastIntent = new Intent(NotificationService.serviceAction);
            bundle.putInt(NotificationService.actionExtraKey, 15);

        }

        bundle.putString("title",title);
        bundle.putString("subTitle",subTitle);
        bundle.putString("image",image);

        broadCastIntent.putExtras(bundle);
        context.sendBroadcast(broadCastIntent);

        // Logs the whole input object at error level on every call.
        Log.e("TestModule","setTitleOrimage--"+json);
        return this;
    }


    public NotifyManageInstance setlastOrnext(Context context,JSONObject json) {
        boolean last=json.getBooleanValue("last");
        boolean next=json.getBooleanValue("next");

        Log.e("TestModule","setlastOrnext--"+json);

        // A missing last or next reads as false. Two broadcasts always go out, the one for next
        // first. Both services use the same codes: next gives 5 or 4, last gives 0 or 1.
        if(next){
            if(!"media".equals(notifyType)){
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(NotificationService.serviceAction);
                bundle.putInt(NotificationService.actionExtraKey, 5);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }else{
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(MediaNotifyService.serviceAction);
                bundle.putInt(MediaNotifyService.actionExtraKey, 5);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }
        }else{
            if(!"media".equals(notifyType)){
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(NotificationService.serviceAction);
                bundle.putInt(NotificationService.actionExtraKey, 4);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }else{
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(MediaNotifyService.serviceAction);
                bundle.putInt(MediaNotifyService.actionExtraKey, 4);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }
        }

        // This second broadcast goes out after the next/no-next one. With {"next":true} and no
        // last key, NotificationService receives 5 and then 1.
        if(last){
            if(!"media".equals(notifyType)){
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(NotificationService.serviceAction);
                bundle.putInt(NotificationService.actionExtraKey, 0);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }else{
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(MediaNotifyService.serviceAction);
                bundle.putInt(MediaNotifyService.actionExtraKey, 0);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }
        }else{
            if(!"media".equals(notifyType)){
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(NotificationService.serviceAction);
                bundle.putInt(NotificationService.actionExtraKey, 1);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }else{
                Bundle bundle = new Bundle();
                Intent broadCastIntent = new Intent(MediaNotifyService.serviceAction);
                bundle.putInt(MediaNotifyService.actionExtraKey, 1);
                broadCastIntent.putExtras(bundle);
                context.sendBroadcast(broadCastIntent);
            }
        }

        return this;
    }
    /**
     * Sends one broadcast with no extras other than the code. A true isPlay sends 2 and a false
     * one sends 3, to whichever service notifyType selects.
     */
    public NotifyManageInstance setplayicon(Context context,Boolean isPlay) {
        Bundle bundle = new Bundle();
        Intent broadCastIntent ;
        if(isPlay){
            if(!"media".equals(notifyType)){
                broadCastIntent = new Intent(NotificationService.serviceAction);
                bundle.putInt(NotificationService.actionExtraKey, 2);
            }else{
                broadCastIntent = new Intent(MediaNotifyService.serviceAction);
                bundle.putInt(MediaNotifyService.actionExtraKey, 2);
            }

        }else{
            if(!"media".equals(notifyType)){
                broadCastIntent = new Intent(NotificationService.serviceAction);
                bundle.putInt(NotificationService.actionExtraKey, 3);
            }else{
                broadCastIntent = new Intent(MediaNotifyService.serviceAction);
                bundle.putInt(MediaNotifyService.actionExtraKey, 3);
            }
        }
        broadCastIntent.putExtras(bundle);
        context.sendBroadcast(broadCastIntent);
        return this;
    }
    /**
     * The context argument is not used here; appContext comes from mUniSDKInstance instead. The
     * static fields are assigned first so that the service-starting helpers called below can read
     * them.
     */
    public NotifyManageInstance startNotify(Context context, JSONObject json, UniJSCallback callback, WXSDKInstance mUniSDKInstance) {
            myWXSDKInstance=mUniSDKInstance;
            appContext = myWXSDKInstance.getContext();
            // This is the only place notifyType changes. A later startNotify with a different type
            // switches every setter's target.
            notifyType=myGetString(json,"notifyType");
            keepAlive=myGetString(json,"keepAlive");

        // The Activity class is handed to both services only when the SDK context is an Activity.
        // From any other context, those static fields keep their earlier values.
        if(appContext != null && appContext instanceof Activity){
            NotificationService.activityClass= appContext.getClass();
            MediaNotifyService.mActivityClass= appContext.getClass();
        }


        // The callback is stored on TTSSpeaker as well as being used here, so other code can
        // deliver further results to the page.
        TTSSpeaker.recvjsCallback=callback;


        if(callback!=null) {
            JSONObject jsResult = new JSONObject();
            jsResult.put("code", "success");
            // invokeAndKeepAlive leaves the callback usable for later calls, which the "fail"
            // result below relies on.
            TTSSpeaker.recvjsCallback.invokeAndKeepAlive(jsResult);
        }


        // The caller has already received success by this point, so a failure while starting
        // services is logged and then reported as a second result with code "fail".
        try {

            if("media".equals(notifyType)){

                mediaNotify(json,mUniSDKInstance);
            }else{
                normalNotify(json,callback,mUniSDKInstance);
            }
            // UIModeService is started in both modes, and only when its receiver is not already
            // registered.
            if (!UIModeService.isReceiverRegistered()){
                Intent intent = new Intent(NotifyManageInstance.appContext, UIModeService.class);
                NotifyManageInstance.appContext.startService(intent);
            }
        } catch (Exception e) {

            Log.d(TAG, "startNotify", e);
            if(callback!=null) {
                JSONObject jsFail = new JSONObject();
                jsFail.put("code", "fail");
                jsFail.put("msg", e.getLocalizedMessage());
                callback.invokeAndKeepAlive(jsFail);
            }
        }

        return this;
    }


    /**
     * Shuts down whichever mode notifyType names. Code 6 is broadcast only if the notification
     * service is running. The click listener is stopped only if active, and UIModeService is
     * stopped in both modes. Stopping and unbinding go through appContext, so this method relies
     * on startNotify having run.
     */
    public NotifyManageInstance stopNotify(Context context) {
            if(!"media".equals(notifyType)){
                if (ServiceUtil.isServiceRunning(context, NotificationService.class)){
                    Intent notifyIntent = new Intent(NotificationService.serviceAction);
                    Bundle notifyBundle = new Bundle();
                    notifyBundle.putInt(NotificationService.actionExtraKey, 6);
                    notifyIntent.putExtras(notifyBundle);
                    context.sendBroadcast(notifyIntent);
                }
                if(NotifyClickListenerService.isClickListenerActive()) {
                    Intent intent = new Intent(appContext, NotifyClickListenerService.class);
                    appContext.stopService(intent);
                }
                // Setting conn to null after unbinding stops the next normalNotify from unbinding
                // this connection a second time.
                if (conn != null) {
                    appContext.getApplicationContext().unbindService(conn);
                    conn = null;
                }
            }else{
                if (ServiceUtil.isServiceRunning(context, MediaNotifyService.class)){
                    Intent notifyIntent = new Intent(MediaNotifyService.serviceAction);
                    Bundle notifyBundle = new Bundle();
                    notifyBundle.putInt(MediaNotifyService.actionExtraKey, 6);
                    notifyIntent.putExtras(notifyBundle);
                    context.sendBroadcast(notifyIntent);
                }
                if(MediaNotifyClickListenerService.isReceiverRegistered()) {
                    Intent intent = new Intent(appContext, MediaNotifyClickListenerService.class);
                    appContext.stopService(intent);
                }
            }
        if(UIModeService.isReceiverRegistered()) {
            Intent intent = new Intent(appContext, UIModeService.class);
            appContext.stopService(intent);
        }

        return this;
    }

    /**
     * Filled from "keepAlive" in startNotify, with "" if absent.
     */
    private String keepAlive;

    /**
     * Connection used for the bound NotificationService. Inside it, updateUI and updatePlayText
     * resolve to this class's empty methods, not to the outer class's updateUI.
     */
    private class MyConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("TestModule", "::MyConnection::onServiceConnected");
            // The binder is cast directly, so this connection must only ever be bound to
            // NotificationService.
            notificationBinder = (NotificationService.NotificationBinder) service;

            updatePlayText();
            // This calls the empty inner updateUI, so connecting does not start the outer handler
            // loop.
            updateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; notificationBinder keeps its last value after a disconnect.
            Log.i("TestModule", "::MyConnection::onServiceDisconnected");
        }

        void updateUI() {}

        void updatePlayText(){}
    }
}
