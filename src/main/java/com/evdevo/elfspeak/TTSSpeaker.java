/*
 * Exposes text-to-speech, audio-file playback, notification-bar, battery-settings and cache-folder
 * operations to a uni-app JavaScript layer, passing nearly all work to the TtsManager singleton
 * and helper classes. init must run first: it stores the UI and application contexts in static
 * fields that most other methods pass on, registers a pause broadcast receiver and starts the
 * engine. Live speech and media-player progress reach JavaScript as the global events
 * "speakListener" and "mediaListener", while one-off results return through each call's callback.
 * The playModel field switches between live speech (1) and file playback (2), and speech events
 * are forwarded only in mode 1.
 */
package com.evdevo.elfspeak;

import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.tts.TtsCallback;
import com.evdevo.elfspeak.tts.TtsManager;
import com.evdevo.elfspeak.config.CommonUtils;
import com.evdevo.elfspeak.config.FileUtils;
import com.evdevo.elfspeak.config.ResponseBuilder;
import com.evdevo.elfspeak.config.SpeechConfig;
import com.evdevo.elfspeak.config.SpeechSettings;
import com.evdevo.elfspeak.listener.AppBackendReceiver;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.settings.BatterySettingsActivity;
import com.taobao.weex.common.WXModule;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;

public class TTSSpeaker extends WXModule {
    public String WORDS = "words";
    public String SAVEPATH = "save_path";
    public String TAG = "xxxxxx";
    /**
     * Static, so shared by every module instance; set only by init, and null until init has run,
     * which the methods that pass it on then receive.
     */
    public static Context contextUI;
    public static Context contextAPP;
    /**
     * Kept statically by startForeground and handed to the notification helper, so a later
     * startForeground call replaces the callback an earlier one stored.
     */
    public static UniJSCallback recvjsCallback;
    /**
     * Last writer wins: speak sets 1, playerSpeak and playerPlay set 2, and notifySpeaker drops
     * every utterance event while the value is not 1, so starting file playback silences events
     * from speech still in progress.
     */
    public Integer playModel = 1;
    /**
     * Non-null exactly while a receiver registered by init is still registered; init and
     * destorySpeaker unregister it through this reference and clear it.
     */
    private AppBackendReceiver appBackendReceiver;

    /**
     * Attaches progress, completion and error listeners to the shared media player manager,
     * turning each into a "mediaListener" event whose status is 1 for progress, 2 for completion
     * and -1 for error; called after a file is synthesized or playback starts.
     */
    private void mediaInitialized() {
        MediaPlayerManager handle = TtsManager.getInstance().getMediaPlayerManager();
        handle.setOnProgressListener(new MediaPlayerManager.ProgressListener(){
            public void onProgress(int percent, int position) {
                JSONObject obj = new JSONObject();
                obj.put("progress", percent);
                obj.put("position", position);
                notifyMedia("", 1, obj);
            }
        });

        handle.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mPlayer) {
                // Resets the shared static playState to -1, the same value the error path sets,
                // before telling JavaScript playback ended.
                MediaPlayerManager.playState = -1;
                JSONObject obj = new JSONObject();
                notifyMedia("", 2, obj);
            }
        });

        handle.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                MediaPlayerManager.playState = -1;
                JSONObject obj = new JSONObject();
                notifyMedia("", -1, obj);
                // Returning false tells Android MediaPlayer the error was not handled, so the
                // completion listener also fires and JavaScript receives status -1 followed by
                // status 2.
                return false;
            }
        });
    }

    /**
     * The response code is always 0 here, even for an error status, so JavaScript must read
     * "status" inside the payload to tell progress (1), completion (2) and failure (-1) apart.
     */
    private void notifyMedia(String msg, Integer status, JSONObject data) {
        Log.e(TAG, msg+"-status: "+ status+"-data："+data);
        JSONObject jsRet = new JSONObject();
        jsRet.put("msg", msg);
        jsRet.put("status", status);
        jsRet.put("data", data);
        mWXSDKInstance.fireGlobalEventCallback("mediaListener", ResponseBuilder.buildResponse(jsRet, "", 0));
    }

    /**
     * Codes follow utterance progress: 1 start, 2 done, -1 error; errorCode becomes the response
     * code, so only the error case carries -1 at both levels.
     */
    private void notifySpeaker(String taskid, String msg, Integer code, Integer errorCode) {
        Log.e(TAG, "notifySpeaker: " + msg);
        if (playModel != 1){
            return;
        }
        JSONObject jsRet = new JSONObject();
        jsRet.put("msg", msg);
        jsRet.put("taskid", taskid);
        jsRet.put("code", code);
        mWXSDKInstance.fireGlobalEventCallback("speakListener", ResponseBuilder.buildResponse(jsRet, "实时播放任务监听", errorCode));
    }

    /**
     * Registered by speak right after text is queued, so each speak call installs a fresh listener
     * on the engine TtsManager currently holds.
     */
    private void ttsInitialized() {
        TextToSpeech textToSpeech = TtsManager.getInstance().getTts();
        // 设置听语音的监听器
        Log.e(TAG, "doSuccessCallback: ");
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // 当语音播放时，会将一个唯一的标识符传递给当前回调。
            @Override
            public void onStart(String utteranceId) {
                notifySpeaker(utteranceId, "", 1, 0);
            }
            // 当语音播完毕时，会将一个唯一的标识符utteranceId传递给当前回调。
            @Override
            public void onDone(String utteranceId) {
                notifySpeaker(utteranceId, "", 2, 0);
            }

            @Override
            public void onError(String utteranceId) {
                notifySpeaker(utteranceId, "", -1, -1);
            }
        });
    }


    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback, JSONObject params) {
        // Both contexts are stored statically here and reused by later calls, so calling any other
        // method before init passes null contexts along.
        contextUI = mWXSDKInstance.getUIContext();
        contextAPP = ReflectUtils.getApplicationContext();
        SpeechSettings.getInstance().init(contextUI);
        try{
            // 注册监听器
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PAUSE");
            // Unregisters the receiver from an earlier init before registering a new one, so
            // repeated init calls never leave two pause receivers attached.
            if (appBackendReceiver != null) {
                mWXSDKInstance.getContext().unregisterReceiver(appBackendReceiver);
                appBackendReceiver = null;
            }
            AppBackendReceiver receiver = new AppBackendReceiver();
            receiver.setInstance(mWXSDKInstance);
            mWXSDKInstance.getContext().registerReceiver(receiver, intentFilter);
            appBackendReceiver = receiver;
        }catch (IllegalArgumentException e){
            callback.invoke(CommonUtils.buildResponse("", e.getMessage(), 110));
            return;
        }
        try{
            // Setup finishes asynchronously through TtsCallback: success answers with the current
            // pitch, speed and the engine string as JSON text and code 0, while a reported failure
            // or a thrown exception both answer with code 110.
            TtsManager.getInstance().init(params, contextUI, contextAPP, new TtsCallback() {
                @Override
                public void doSuccessCallback(String msg) {
                    Log.d(TAG, "doSuccessCallback: ");
                    JSONObject res = new JSONObject();
                    res.put("voice_pitch", SpeechSettings.getInstance().getPitch());
                    res.put("voice_speed", SpeechSettings.getInstance().getSpeed());
                    res.put("engines", msg);
                    callback.invoke(CommonUtils.buildResponse(res.toJSONString(),"", 0));
                }

                @Override
                public void doErrorCallback(String msg) {
                    Log.d(TAG, "doErrorCallback: " + msg);
                    callback.invoke(CommonUtils.buildResponse("", msg,110));
                }
            }, mWXSDKInstance);
        }catch (Exception e){
            callback.invoke(CommonUtils.buildResponse("", e.getMessage(), 110));
        }
    }

    @UniJSMethod(uiThread = false)
    public void initTelePhoneListener() {
        TtsManager.getInstance().startPhoneListening(contextUI, mWXSDKInstance);
    }

    @UniJSMethod(uiThread = false)
    public void distoryTelePhoneListener() {
        TtsManager.getInstance().stopPhoneListening(contextUI, mWXSDKInstance);
    }

    /**
     * 保存合成后的音频文件
     * @param params {words: "要播放的文字"}
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void saveAudioFile(JSONObject params, UniJSCallback callback) {
        // A missing or empty "words" value answers with code 1 and skips synthesis; "save_path" is
        // passed through unchecked and may be null.
        if (TextUtils.isEmpty(params.getString(WORDS))){
            callback.invoke(CommonUtils.buildResponse("", "文本不能为空", 1));
            return;
        }
        final String filepath = TtsManager.getInstance().synthesizeToFileNoLanguage(params.getString(WORDS), params.getString(SAVEPATH), contextAPP);
        callback.invoke(CommonUtils.buildResponse(filepath, "", 0));
    }

    /**
     * 播放指定音频文件(阻塞型)
     * @param text
     * @param savePath
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void playerSpeak(String text, String savePath, UniJSCallback callback) {
        // Switches to playback mode before synthesizing, then attaches media listeners; the
        // callback receives whatever path TtsManager returned.
        playModel = 2;
        String path = TtsManager.getInstance().synthesizeToFile(text, savePath, contextAPP);
        mediaInitialized();
        callback.invoke(CommonUtils.buildResponse(path, "",0));
    }

    /**
     * 播放指定音频文件（非阻塞型）
     * @param path
     */
    @UniJSMethod(uiThread = true)
    public void playerPlay(String path) {
        playModel = 2;
        Log.e(TAG, "play: "+path);
        // playModel is already set to 2 when a null or empty path returns here, and no event or
        // callback reports the skipped call.
        if (path == null || path.isEmpty()){
            return;
        }
        TtsManager.getInstance().play(path);
        mediaInitialized();
    }

    @UniJSMethod(uiThread = true)
    public void playerStop() {
        TtsManager.getInstance().stopPlayback();
    }

    @UniJSMethod(uiThread = true)
    public void playerPause() {
        TtsManager.getInstance().pausePlayback();
    }

    @UniJSMethod(uiThread = true)
    public void playerResume() {
        TtsManager.getInstance().resumePlayback();
    }

    /**
     * TTS 发音
     * @param text 内容
     * @param queueMode 0-立即发音 1-排队发音
     */
    @UniJSMethod(uiThread = true)
    public void speak(String text, Integer queueMode, String utteranceId) {
        Log.e(TAG, "speak: "+queueMode);
        // Both a null and an empty utteranceId are sent as "", so JavaScript cannot tell such
        // utterances apart in speakListener events.
        if (utteranceId == null || utteranceId.length() == 0){
            TtsManager.getInstance().speak(text, queueMode, "");
        }else{
            TtsManager.getInstance().speak(text, queueMode, utteranceId);
        }
        playModel = 1;
        ttsInitialized();
    }

    /**
     * 停止发音
     */
    @UniJSMethod(uiThread = true)
    public void stop() {
        TtsManager.getInstance().stopSpeaking();
    }

    /**
     * 是否正在合成和发音
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void isSpeaking(UniJSCallback callback) {
        // Answers the string "1" while speaking and "0" otherwise, always with code 0.
        String content = TtsManager.getInstance().isSpeaking() ? "1" : "0";
        callback.invoke(CommonUtils.buildResponse(content, "", 0));
    }

    /**
     * 获取已安装的TTS引擎列表
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void getEngines(UniJSCallback callback) {
        String content = TtsManager.getInstance().getEnginesJson();
        JSONObject res;
        // A null or empty engine list answers with code 1 and null data instead of an empty list.
        if(content == null || content.isEmpty()){
            Log.d(TAG, "");
            res  = CommonUtils.buildResponse(null,"获取失败，未获取到已安装的TTS引擎", 1);
        }else{
            Log.d(TAG, "getEngines: " + content);
            res  = CommonUtils.buildResponse(content,"", 0);
        }
        callback.invoke(res);
    }

    /**
     * 获取当前默认TTS引擎
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void getDefaultEngine(UniJSCallback callback) {
        String engine = TtsManager.getInstance().getDefaultEngine();
        Log.e(TAG, "getDefaultEngine: " + engine);
        callback.invoke(CommonUtils.buildResponse(engine, "", 0));
    }

    /**
     * 销毁语音模块
     */
    @UniJSMethod(uiThread = true)
    public void destorySpeaker() {
        // Releases the engine first, then unregisters the pause receiver so a later init starts
        // from a clean state.
        TtsManager.getInstance().destroy(contextUI, mWXSDKInstance);
        if (appBackendReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(appBackendReceiver);
            appBackendReceiver = null;
        }
    }

    /**
     * 打开语音+高级设置中的文字转语音界面
     */
    @UniJSMethod(uiThread = true)
    public void openSetting() {
        TtsManager.getInstance().openTtsSettings(contextUI);
    }

    /**
     * 设置音调
     */
    @UniJSMethod(uiThread = true)
    public void setVoicePicth(Float pitch, UniJSCallback callback) {
        JSONObject response = new JSONObject();
        // Accepted pitch is 0.1 to 3.0 inclusive: 3.0 is applied with code 0, while 3.01 or 0.05
        // answer code 1 without a change; pitch is unboxed, so it must not be null.
        if (pitch > 3.0f){
            response = CommonUtils.buildResponse("", "",1);
        }else if (pitch < 0.1){
            response = CommonUtils.buildResponse("", "",1);
        }else{
            TtsManager.getInstance().setPitch(pitch);
            response = CommonUtils.buildResponse("", "",0);
        }
        callback.invoke(response);
    }

    /**
     * 设置播放速度
     */
    @UniJSMethod(uiThread = true)
    public void setVoiceSpeed(Float speed, UniJSCallback callback) {
        // Same bounds as pitch: 0.1 to 3.0 inclusive is applied, e.g. 1.5 gives code 0, while 4.0
        // answers code 1 and leaves the rate unchanged; speed must not be null.
        JSONObject response = new JSONObject();
        if (speed > 3.0f){
            response = CommonUtils.buildResponse("", "",1);
        }else if (speed < 0.1){
            response = CommonUtils.buildResponse("", "",1);
        }else{
            TtsManager.getInstance().setSpeechRate(speed);
            response = CommonUtils.buildResponse("", "",0);
        }
        callback.invoke(response);
    }

    /**
     * 设置使用的TTS引擎
     * @param packageName
     */
    @UniJSMethod(uiThread = true)
    public void setEngine(String packageName) {
        TtsManager.getInstance().setEngineByPackage(packageName);
    }

    /**
     * 生命周期管理器
     */

    @Override
    public void onActivityCreate() {
        Log.d(TAG, "onActivityCreate: ");
    }

    @Override
    public void onActivityStart() {
        Log.d(TAG, "onActivityStart: ");
    }

    @Override
    public void onActivityResume() {
        Log.d(TAG, "onActivityResume: ");
    }

    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause: ");
    }

    @Override
    public void onActivityStop() {
        Log.d(TAG, "onActivityStop: ");
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy: ");
    }


    /**
     * 一、系统通知栏设置(仅安卓版)
     */

    /**
     * 开启通知栏服务（含通知栏播放响应事件）(仅安卓版)
     * @param obj 通知栏参数
     * @param unijsCallback 通知栏响应事件回调
     */
    @UniJSMethod(uiThread = false)
    public void startForeground(JSONObject obj, UniJSCallback unijsCallback) {
        // The callback is stored before the helper is started, so the static field already holds
        // it when the helper receives it.
        recvjsCallback = unijsCallback;
        NotifyManageInstance.karmaliu().startNotify(contextAPP, obj, recvjsCallback, mWXSDKInstance);
    }

    /**
     * 停止通知栏服务(仅安卓版)
     */
    @UniJSMethod(uiThread = false)
    public void stopForeground() {
        NotifyManageInstance.karmaliu().stopNotify(contextUI);
    }

    //设置进度条
    @UniJSMethod(uiThread = false)
    public void setNotifyProgress(JSONObject params) {
        NotifyManageInstance.karmaliu().setNotifyProgress(contextUI, params);
    }

    //更改标题或图片
    @UniJSMethod(uiThread = false)
    public void setTitleOrimage(JSONObject params) {
        NotifyManageInstance.karmaliu().setTitleOrimage(contextUI, params);
    }

    //更改通知栏选项
    @UniJSMethod(uiThread = false)
    public void setOptions(JSONObject params) {

        NotifyManageInstance.karmaliu().setOptions(contextUI, params);
    }

    //前后切换按钮
    @UniJSMethod(uiThread = false)
    public void setlastOrnext(JSONObject params) {
        NotifyManageInstance.karmaliu().setlastOrnext(contextUI, params);
    }

    //播放与暂停按钮
    @UniJSMethod(uiThread = false)
    public void setplayicon(Boolean params) {
        NotifyManageInstance.karmaliu().setplayicon(contextUI, params);
    }

    //打开电池管理页
    @UniJSMethod(uiThread = true)
    public void goBatterySetting() {
        BatterySettingsActivity.openBatterySettings(contextUI);
    }

    //打开自动启动管理页
    @UniJSMethod(uiThread = true)
    public void goAutoStartSetting() {
        BatterySettingsActivity.openAutoStartSettings(contextUI);
    }

    //请求通知栏授权
    @UniJSMethod(uiThread = false)
    public void openNotifySetting() {
        NotifyManageInstance.karmaliu().openNotifySetting(contextAPP);
    }

    //检查通知栏是否开启
    @UniJSMethod(uiThread = true)
    public void checkNotifyEnabled() {
        NotifyManageInstance.karmaliu().checkNotifyEnabled(contextUI);
    }

    //存储权限验证
    @UniJSMethod(uiThread = true)
    public void checkFilePermission() {
        NotifyManageInstance.karmaliu().checkFilePermission(contextUI);
    }


    /**
     * 二、文件系统管理设置
     */
    //删除缓存
    @UniJSMethod(uiThread = true)
    public void deleteFile(String dirPath, UniJSCallback callback) {
        // An empty or null path falls back to SpeechConfig.savePath; clearFiles returning false
        // answers code 1 with an empty message, so JavaScript gets no failure reason.
        if(dirPath == null || dirPath.isEmpty()){
            dirPath = SpeechConfig.savePath;
        }
        Integer code = 0;
        String msg = "";
        if(!FileUtils.clearFiles(dirPath)){
            code = 1;
            msg = "";
        }
        callback.invoke(CommonUtils.buildResponse("", msg, code));
    }

    //删除待定（递归）缓存
    @UniJSMethod(uiThread = true)
    public void deleteFolderFile(String dirPath, Boolean isForce, UniJSCallback callback) {
        // Same fallback as deleteFile; isForce is forwarded unchanged, and a false result from
        // deleteRecursively maps to code 1.
        if (dirPath == null || dirPath.isEmpty()){
            dirPath = SpeechConfig.savePath;
        }
        Integer code = 0;
        String msg = "";
        if(!FileUtils.deleteRecursively(dirPath, isForce)){
            code = 1;
        }
        callback.invoke(CommonUtils.buildResponse("", msg, code));
    }

    //获取文件大小文件大小
    @UniJSMethod(uiThread = true)
    public void getCurrentFolderSize(String dirPath, UniJSCallback callback) {
        if (dirPath == null || dirPath.isEmpty()){
            dirPath = SpeechConfig.savePath;
        }
        // Answers the size already formatted as text by FileUtils.formatSize, always with code 0,
        // so JavaScript receives no raw byte count.
        long size =  FileUtils.getFilesSize(new File(dirPath));
        String formateSize = FileUtils.formatSize(size);
        Log.e(TAG, "getCurrentFolderSize: " + formateSize);
        callback.invoke(CommonUtils.buildResponse(formateSize, "", 0));
    }

    //获取文件大小文件大小(递归)
    @UniJSMethod(uiThread = true)
    public void getFolderSize(String dirPath, UniJSCallback callback) {
        if (dirPath == null || dirPath.isEmpty()){
            dirPath = SpeechConfig.savePath;
        }
        // Uses getDirectorySize instead of getFilesSize; the result is likewise formatted and
        // always returned with code 0.
        long size =  FileUtils.getDirectorySize(new File(dirPath));
        String formateSize = FileUtils.formatSize(size);
        Log.e(TAG, "getFolderSize: "+ formateSize);
        callback.invoke(CommonUtils.buildResponse(formateSize, "", 0));
    }

    /**
     * Turns a missing, null or empty value into "", so callers never receive null for a key,
     * provided json itself is not null.
     */
    String myGetString(JSONObject json,String key){
        String res = json.getString(key);
        if(TextUtils.isEmpty(res)){
            return "";
        }
        return res;
    }
}
