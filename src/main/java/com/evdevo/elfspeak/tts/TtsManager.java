/*
 * A process-wide wrapper around Android's TextToSpeech, obtained through getInstance. init builds
 * the engine, optionally from a named package, reports the installed engines, and registers a
 * headset receiver and a call-state listener; the engine's asynchronous onInit then sets
 * SpeechConfig.savePath. speak and synthesizeToFile read pitch and rate from SpeechConfig, which
 * setPitch and setSpeechRate change. destroy saves those values, shuts the engine down and
 * unregisters both listeners, after which the engine methods do nothing.
 */
package com.evdevo.elfspeak.tts;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.config.CommonUtils;
import com.evdevo.elfspeak.config.FileNameUtils;
import com.evdevo.elfspeak.config.FileUtils;
import com.evdevo.elfspeak.config.SpeechConfig;
import com.evdevo.elfspeak.config.SpeechSettings;
import com.evdevo.elfspeak.listener.HeadsetListener;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.listener.PhoneCallListener;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.common.util.ReflectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TtsManager {
    /**
     * Null before init and after destroy. Every method that calls the engine checks for null
     * first, except setEngineByPackage.
     */
    private TextToSpeech tts = null;
    /**
     * Looks the package up through the application context; a package that isn't installed yields
     * "(unknown)".
     */
    private static String getAppLabel(String packageName) {
        PackageManager packageManager = ReflectUtils.getApplicationContext().getPackageManager();
        ApplicationInfo app = null;
        try {
            app = packageManager.getApplicationInfo(packageName, 0); // 这里的 packageName 是目标应用的包名
        } catch (PackageManager.NameNotFoundException e) {
        }
        CharSequence applicationName = app != null ? packageManager.getApplicationLabel(app) : "(unknown)";
        return (String) applicationName;
    }
    /**
     * ttsContext backs the engine and both listeners; toastContext, the plain context given to
     * init, shows the Toast messages.
     */
    private Context ttsContext;
    private Context toastContext;
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;
    /**
     * Each call unregisters the earlier receiver before it registers a new one, so destroy has
     * only the latest one to unregister.
     */
    private void registerHeadsetReceiver(Context context, WXSDKInstance mWXSDKInstance,Boolean action_name) {
        if (headsetListener != null) {
            try {
                context.unregisterReceiver(headsetListener);
            } catch (IllegalArgumentException e){
                Log.d(logTag, "headsetListener not registered");
            }
        }
        headsetListener = new HeadsetListener();
        headsetListener.setup(mWXSDKInstance, context,action_name);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(headsetListener, intentFilter);
    }
    /**
     * Holder idiom: the JVM builds the instance when getInstance first touches this class, and
     * class initialization runs only once.
     */
    public static class InstanceHolder {
        static TtsManager instance = new TtsManager();
    }
    /**
     * Checks existence only: any installed package returns true, whether or not it is a TTS
     * engine.
     */
    private static boolean isEnginePackageInstalled(String packageName) {
        PackageManager pm = ReflectUtils.getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static TtsManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context isn't an Activity, such as an
     * application context.
     */
    public  TtsManager openTtsSettings(Context context) {
        Intent intent = new Intent();
        // 设置动作为TTS设置页面的Action
        intent.setAction("com.android.settings.TTS_SETTINGS");
        // 添加标志，以便如果还没有实例正在运行，则创建一个新实例
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 启动Activity
        context.startActivity(intent);

        return this;
    }

    /**
     * The in-memory pitch and rate are saved first, so the next run reads them back through
     * SpeechConfig's initializers.
     */
    public  TtsManager destroy(Context context,WXSDKInstance mWXSDKInstance) {
        SpeechSettings.getInstance().setPitch(SpeechConfig.pitch);
        SpeechSettings.getInstance().setSpeed(SpeechConfig.speechRate);
        // stop discards queued utterances before shutdown releases the engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // headsetListener isn't cleared here, so a second destroy makes unregisterReceiver throw
        // IllegalArgumentException, which is logged and ignored.
        try {
            context.unregisterReceiver(headsetListener);
        } catch (IllegalArgumentException e){
            Log.d(logTag, "beforeDestory");
        }
        try {
            stopPhoneListening(context,mWXSDKInstance);
        } catch (IllegalArgumentException e){
            Log.d(logTag, "beforeDestory");
        }


        return this;
    }
    private String logTag = "xxxxxx";
    private MediaPlayerManager mediaPlayerManager;
    HeadsetListener headsetListener;

    /**
     * Must run before playback, speech or synthesis. jsonObject may be null; it is read for
     * engine, savePath and action_name.
     */
    public TtsManager init(JSONObject jsonObject, Context context, Context ttsContext, TtsCallback callback, WXSDKInstance mWXSDKInstance) {

        this.ttsContext = ttsContext;
        this.toastContext = context;
        mediaPlayerManager = new MediaPlayerManager();

        try {
            String engineName = null;
            if (jsonObject != null) {
                String engine = jsonObject.getString("engine");
                if (engine != null && !engine.isEmpty()) {
                    // An engine name that isn't installed ends init with an error before any
                    // engine or listener is set up.
                    if (!isEnginePackageInstalled(engine)) {
                        callback.doErrorCallback("未找到引擎包名：" + engine + "，请确认引擎是否已安装");
                        return this;
                    }
                }
                // Null when jsonObject or its engine key is missing, and TextToSpeech then uses
                // the default engine.
                engineName = engine;
            }
            if (tts != null) {
                tts.shutdown();
            }
            // The constructor returns at once and onInit runs later, after init has already sent
            // its success callback with the engine list, so a client can get success followed by
            // an error.
            tts = new TextToSpeech(ttsContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Handle async method errors: they reach the callback's error path

                    if (tts.getEngines().size() == 0) {
                        callback.doErrorCallback("未安装TTS引擎，请先下载安装并配置默认TTS引擎");
                        return;
                    }
                    // The empty-engine check runs first, so with no engines installed the client
                    // gets that message whatever the status is. A failed status leaves savePath
                    // unset.
                    if (status != TextToSpeech.SUCCESS) {
                        Log.d(logTag, "onInit---------status: " + status);
                        callback.doErrorCallback("TTS引擎初始化失败，请检查是否已安装TTS引擎");
                    }else {
                        String path = "";
                        if (jsonObject!=null) {
                             path = jsonObject.getString("savePath");
                        }
                        if (path == null || path.isEmpty()) {
                            // Without a savePath, the cache path plus "/voices/" is used; the
                            // trailing slash lets synthesizeToFile append a file name directly.
                            path = CommonUtils.getCacheDirPath(context) + "/voices/";
                        }
                        FileUtils.ensureDirectoryExists(path, true);
                        // savePath stays null until this branch runs, so synthesis with an empty
                        // path depends on onInit having succeeded.
                        SpeechConfig.savePath = path;
                    }
                }

            }, engineName);
            //返回已安装的引擎列表
            callback.doSuccessCallback(getEnginesJson());
            // getBoolean yields null when the key is missing, and the next check turns that into
            // false; the flag is passed to the HeadsetListener.
            Boolean action_name = jsonObject != null ? jsonObject.getBoolean("action_name") : null;
            if (action_name == null) {
                action_name = false;
            }
            // 初始化监听
            registerHeadsetReceiver(this.ttsContext, mWXSDKInstance, action_name);
            // Both listeners are registered after the success callback, so an exception here
            // reaches the catch and sends an error as well.
            startPhoneListening(this.ttsContext, mWXSDKInstance);
        } catch (Exception e) {
            callback.doErrorCallback("TTS引擎初始化失败，请检查是否已安装TTS引擎");
        }
        return this;
    }
    /**
     * Changes only SpeechConfig, and the engine applies the value on the next speak or
     * synthesizeToFile. A null pitch throws when it is unboxed into the float field.
     */
    public  TtsManager setPitch(Float pitch){
        SpeechConfig.pitch = pitch;
        return this;
    }
    /**
     * Each call reapplies the Chinese locale, the rate and the pitch, and saves rate and pitch to
     * SpeechSettings. Any other setLanguage result only shows a Toast, and without an engine
     * nothing happens.
     */
    public  TtsManager speak(String text, Integer queueMode, String utteranceId){

        if (tts != null) {
            int result = tts.setLanguage(Locale.CHINESE);
            if (result == TextToSpeech.LANG_AVAILABLE ||
                    result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                tts.setSpeechRate(SpeechConfig.speechRate);
                tts.setPitch(SpeechConfig.pitch);
                SpeechSettings.getInstance().setPitch(SpeechConfig.pitch);
                SpeechSettings.getInstance().setSpeed(SpeechConfig.speechRate);
                // queueMode is unboxed here and must not be null. A value of 2 queues behind the
                // current speech; any other value flushes the queue and interrupts it. utteranceId is
                // the utterance id.
                if (queueMode == 2) {
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
                    return this;
                }
                Log.e(logTag, "speak: ");
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,utteranceId );

                return this;
            }
            Toast.makeText(toastContext, "语言设置失败", Toast.LENGTH_LONG).show();

        }

        return this;
    }

    public String getDefaultEngine() {
        if (tts != null) {
            return tts.getDefaultEngine();
        }
        return "";
    }

    /**
     * Writes the text as audio to path, or, when path is null or empty, to SpeechConfig.savePath
     * plus a name derived from the text and ".wav". The text also serves as the utterance id.
     * Returns "" without an engine or when the locale is rejected; otherwise the path is returned
     * even if queuing failed.
     */
    public  String synthesizeToFile(String text,String path,Context context){
        String result = "";
        if (tts != null) {
            int setResult = tts.setLanguage(Locale.CHINESE);
            if (setResult == TextToSpeech.LANG_AVAILABLE ||
                    setResult == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                tts.setSpeechRate(SpeechConfig.speechRate);
                tts.setPitch(SpeechConfig.pitch);
                HashMap<String, String> params = new HashMap<>();
                // 设置要合成的文字内容作为utteranceId
                params.put("utteranceId", text);
                String file = path;
                if (path == null || path.isEmpty()) {
                    file = SpeechConfig.savePath + FileNameUtils.toFileName(text) + ".wav";
                }

                int ret = tts.synthesizeToFile(text, params, file);
                if (ret == TextToSpeech.SUCCESS) {
                    Log.e(logTag, "save success" + file);
                } else {
                    Toast.makeText(toastContext, "文件生成失败，播放失败", Toast.LENGTH_LONG).show();
                }
                try {
                    // synthesizeToFile only queues the work, so this pause blocks the calling
                    // thread for half a second to give the engine a head start; it doesn't wait
                    // for the file to be finished.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = file;
            } else {
                Toast.makeText(toastContext, "TTS引擎语言设置失败", Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

    /**
     * Works like setPitch: the rate is stored in SpeechConfig and applied on the next speak or
     * synthesis, and a null rate throws on unboxing.
     */
    public  TtsManager setSpeechRate(Float rate){
        SpeechConfig.speechRate = rate;
        return this;
    }

    /**
     * Builds one object per installed engine with its package name and app label. The list's
     * toString joins their JSON text into an array, for example "[]" when there are none. Returns
     * "" without an engine or on any exception.
     */
    public  String getEnginesJson() {
        try {
            if (tts != null) {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                List<JSONObject> enginesList = new ArrayList<>();
                for (TextToSpeech.EngineInfo engineInfo : engines) {
                    JSONObject engine = new JSONObject();
                    engine.put("package_name", engineInfo.name);
                    engine.put("app_name", getAppLabel(engineInfo.name));
                    enginesList.add(engine);
                }
                return  enginesList.toString();
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }



    /**
     * Unlike synthesizeToFile, this leaves locale, rate and pitch as the engine has them, doesn't
     * block, and ignores the synthesis result. path must not be null, because isEmpty is called on
     * it.
     */
    public  String synthesizeToFileNoLanguage(String text, String path, Context context){
        if (tts != null) {
            HashMap<String, String> params = new HashMap<>();
            // 设置要合成的文字内容作为utteranceId
            params.put("utteranceId", text);
            String file = "";
            if (path.isEmpty()) {
                file = SpeechConfig.savePath + FileNameUtils.toFileName(text) + ".wav";
            } else {
                file = path;
            }
            tts.synthesizeToFile(text, params, file);
            return file;
        }

        return "";
    }

    public void stopPhoneListening(Context context,WXSDKInstance mWXSDKInstance) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneCallListener != null) {
            // 必须传入注册时的同一个监听对象才能取消监听
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            // Clearing the field makes repeat calls do nothing.
            phoneCallListener = null;
        }
    }

    public MediaPlayerManager getMediaPlayerManager() {
        return mediaPlayerManager;
    }
    public void startPhoneListening(Context context,WXSDKInstance mWXSDKInstance) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // An earlier listener is unregistered first, so only one reports call states.
            stopPhoneListening(context, mWXSDKInstance);
            phoneCallListener = new PhoneCallListener();
            phoneCallListener.setInstance(mWXSDKInstance);
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    /**
     * mediaPlayerManager is created by init. Calling this or the playback methods before init throws
     * NullPointerException.
     */
    public void play(String path) {
        mediaPlayerManager.play(path);
    }

    public TextToSpeech getTts() {
        return tts;
    }

    /**
     * This method has no null check, so calling it before init or after destroy throws
     * NullPointerException.
     */
    public TtsManager setEngineByPackage(String packageName) {
        tts.setEngineByPackageName(packageName);
        return this;
    }

    public Boolean isSpeaking() {
        if (tts != null) {
            return tts.isSpeaking();
        }else {
            return false;
        }
    }

    public void resumePlayback() {
        mediaPlayerManager.start();
    }

    public void stopPlayback() {
        mediaPlayerManager.stop();
    }

    public void pausePlayback() {
        mediaPlayerManager.pause();
    }

    /**
     * stop also drops utterances still waiting in the queue; the engine stays usable for later
     * speak calls.
     */
    public TtsManager stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
        return this;
    }
}
