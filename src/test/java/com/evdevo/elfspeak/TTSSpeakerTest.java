/*
 * Checks TTSSpeaker under Robolectric against a fake system TTS engine that setUp installs in the
 * shadow package manager. It checks two things: the JSON replies the speaker sends through a
 * UniJSCallback, and the global events it fires on its WXSDKInstance. Nearly every test starts
 * with init, which calls speaker.init and then fires the TextToSpeech init listener by hand,
 * because the shadow engine never reports on its own. Replies are kept in arrival order, so last()
 * is the newest one. Events are kept as two parallel lists that ev and codes filter by name.
 * Broadcast tests send through the application and idle the main looper, so the receivers have run
 * before anything is asserted.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.config.SpeechConfig;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.tts.TtsManager;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSSpeakerTest {
    /**
     * Package name of the fake engine, which init's engine list and getDefaultEngine are expected
     * to report back.
     */
    private static final String ENGINE = "com.example.ttsengine";
    /**
     * names and events are parallel: index i of names is the event name of the data at index i of
     * events.
     */
    private final List<String> names = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Both invoke and invokeAndKeepAlive record into results, so a reply is seen whichever one the
     * speaker uses; a reply that is not a JSONObject would fail the cast.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { results.add((JSONObject) data); }
        public void invokeAndKeepAlive(Object data) { results.add((JSONObject) data); }
    };
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the main looper; tests advance it with idle or idleFor to run posted callbacks and
     * timed playback.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private Activity activity;
    private TTSSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // an installed system TTS engine, as on a device
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The engine is a system package whose service declares a filter for the TTS service
        // action in the default category, so a query for TTS services finds it.
        PackageInfo info = new PackageInfo();
        info.packageName = ENGINE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ENGINE;
        info.applicationInfo.nonLocalizedLabel = "Engine";
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        pm.installPackage(info);
        ComponentName service = new ComponentName(ENGINE, ENGINE + ".Service");
        pm.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForService(service, filter);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE); // the engine speaks zh-CN
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        // Every global event is recorded, whatever its name; its data is cast to JSONObject.
        instance.setGlobalEventListener((name, data) -> { names.add(name); events.add((JSONObject) data); });
        speaker = new TTSSpeaker();
        // Set directly on the field, where the module framework would normally set it.
        speaker.mWXSDKInstance = instance;
    }

    /**
     * Relies on speaker.init having created the TextToSpeech held by the TtsManager singleton
     * before returning, so onInit(SUCCESS) reaches that instance; returns the reply sent after it.
     */
    private JSONObject init(JSONObject params) {
        speaker.init(callback, params);
        shadowOf(TtsManager.getInstance().getTts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return last();
    }

    /**
     * Throws IndexOutOfBoundsException if no reply has arrived yet.
     */
    private JSONObject last() { return results.get(results.size() - 1); }

    /** The data objects of one global event, in order. */
    private List<JSONObject> ev(String name) {
        List<JSONObject> out = new ArrayList<>();
        // Keeps only events with the given name, in order, and returns each one's nested data
        // object rather than the outer event.
        for (int i = 0; i < names.size(); i++) if (names.get(i).equals(name)) out.add(events.get(i).getJSONObject("data"));
        return out;
    }

    private List<Integer> codes(String name) {
        List<Integer> out = new ArrayList<>();
        // mediaListener events carry their number under status, every other event under code.
        for (JSONObject d : ev(name)) out.add(d.getInteger(name.equals("mediaListener") ? "status" : "code"));
        return out;
    }

    private void send(Intent intent) {
        // The broadcast only runs its receivers once the main looper idles, so the assertions
        // after send see the events.
        app.sendBroadcast(intent);
        main.idle();
    }

    @Test
    public void initGivesEnginesPitchSpeedOrErrorForMissingEngine() {
        // With null params the defaults come back: code 0, pitch 1.0, speed 1.0.
        JSONObject res = init(null);
        assertEquals(0, res.getIntValue("code"));
        // The reply's data is itself a JSON string, and engines inside it is another string, so
        // each is parsed again.
        JSONObject data = JSON.parseObject(res.getString("data"));
        JSONObject engine = JSON.parseArray(data.getString("engines")).getJSONObject(0);
        assertEquals(ENGINE, engine.getString("package_name"));
        assertEquals("Engine", engine.getString("app_name"));
        assertEquals(1.0f, data.getFloatValue("voice_pitch"), 0.001);
        assertEquals(1.0f, data.getFloatValue("voice_speed"), 0.001);
        assertTrue(new File(SpeechConfig.savePath).isDirectory());

        JSONObject params = new JSONObject();
        // An unknown engine is answered at once with code 110 and a message naming the package,
        // without waiting for onInit.
        params.put("engine", "com.missing.engine");
        speaker.init(callback, params);
        assertEquals(110, last().getIntValue("code"));
        assertTrue(last().getString("msg").contains("com.missing.engine"));
        // an engine that fails to start answers through the same error path
        speaker.init(callback, null);
        shadowOf(TtsManager.getInstance().getTts()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("TTS引擎初始化失败，请检查是否已安装TTS引擎", last().getString("msg"));
    }

    @Test
    public void speakQueuesOrFlushesWithEventsStopAndIsSpeaking() {
        init(null);
        ShadowTextToSpeech tts = shadowOf(TtsManager.getInstance().getTts());
        // A queue mode of 2 maps to QUEUE_ADD and 0 maps to QUEUE_FLUSH, so the second call
        // replaces the first.
        speaker.speak("你好", 2, "t1");
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        main.idle();
        speaker.speak("世界", 0, "t2");
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        assertEquals("世界", tts.getLastSpokenText());
        main.idle();
        // Each utterance yields two speakListener events, 1 then 2, so two utterances give [1, 2,
        // 1, 2]; the fourth carries the second task id.
        assertEquals(List.of(1, 2, 1, 2), codes("speakListener"));
        assertEquals("t2", ev("speakListener").get(3).getString("taskid"));
        speaker.stop();
        assertTrue(tts.isStopped());
        // After stop, isSpeaking answers the string "0", not a number.
        speaker.isSpeaking(callback);
        assertEquals("0", last().getString("data"));
    }

    @Test
    public void getEnginesDefaultEngineAndSetEngine() {
        init(null);
        speaker.getEngines(callback);
        assertEquals(0, last().getIntValue("code"));
        assertEquals(ENGINE, JSON.parseArray(last().getString("data")).getJSONObject(0).getString("package_name"));
        speaker.getDefaultEngine(callback);
        assertEquals(ENGINE, last().getString("data"));
        speaker.setEngine("com.other.engine");
        // The requested engine is read back from TextToSpeech's private mRequestedEngine field by
        // reflection.
        assertEquals("com.other.engine", ReflectionHelpers.getField(TtsManager.getInstance().getTts(), "mRequestedEngine"));
    }

    @Test
    public void pitchAndSpeedInRangeAreStoredAndComeBackFromInit() {
        init(null);
        // 0.09 and 3.01 lie just outside the accepted range 0.1 to 3.0, so both setters answer
        // code 1; the exact bounds then answer code 0.
        for (float bad : new float[]{0.09f, 3.01f}) {
            speaker.setVoicePicth(bad, callback);
            assertEquals(1, last().getIntValue("code"));
            speaker.setVoiceSpeed(bad, callback);
            assertEquals(1, last().getIntValue("code"));
        }
        speaker.setVoicePicth(0.1f, callback);
        assertEquals(0, last().getIntValue("code"));
        speaker.setVoiceSpeed(3.0f, callback);
        assertEquals(0, last().getIntValue("code"));
        speaker.speak("你好", 0, "t");
        // A second init reports the stored pitch 0.1 and speed 3.0, so the values outlive the
        // speak call and the re-initialisation.
        JSONObject data = JSON.parseObject(init(null).getString("data"));
        assertEquals(0.1f, data.getFloatValue("voice_pitch"), 0.001);
        assertEquals(3.0f, data.getFloatValue("voice_speed"), 0.001);
        speaker.setVoicePicth(2.0f, callback);
        // The pitch of 2.0 set just before destorySpeaker is still reported after a fresh init.
        speaker.destorySpeaker();
        data = JSON.parseObject(init(null).getString("data"));
        assertEquals(2.0f, data.getFloatValue("voice_pitch"), 0.001);
    }

    @Test
    public void saveAudioFileAtPathOrDerivedNameAndEmptyWordsIsCode1() {
        init(null);
        File target = new File(app.getFilesDir(), "out.wav");
        JSONObject params = new JSONObject();
        params.put("words", "你好");
        params.put("save_path", target.getPath());
        // With an explicit save_path the reply's data is that same path, and the file is written
        // there.
        speaker.saveAudioFile(params, callback);
        assertEquals(target.getPath(), last().getString("data"));
        assertTrue(target.exists());
        // An empty save_path makes the speaker derive a .wav name under SpeechConfig.savePath; the
        // same words derive the same path again.
        params.put("save_path", "");
        speaker.saveAudioFile(params, callback);
        String derived = last().getString("data");
        assertTrue(derived.startsWith(SpeechConfig.savePath) && derived.endsWith(".wav"));
        assertTrue(new File(derived).exists());
        speaker.saveAudioFile(params, callback);
        assertEquals(derived, last().getString("data"));
        // Words holding characters that are not allowed in file names still give an existing file
        // at a different derived path.
        params.put("words", "a/b:c*?\"<>| 第二句");
        speaker.saveAudioFile(params, callback);
        assertNotEquals(derived, last().getString("data"));
        assertTrue(new File(last().getString("data")).exists());
        // Empty words are refused with code 1.
        params.put("words", "");
        speaker.saveAudioFile(params, callback);
        assertEquals(1, last().getIntValue("code"));
    }

    @Test
    public void playerSpeakThenPlayPauseResumeStopWithMediaEvents() {
        init(null);
        // An empty path makes playerSpeak derive the file itself and reply with its path.
        speaker.playerSpeak("你好", "", callback);
        String path = last().getString("data");
        assertTrue(new File(path).exists());
        speaker.playerPlay(path);
        // After 400 ms of playback the static playState reads 1; pause sets 2, resume 1 and stop
        // 0.
        main.idleFor(Duration.ofMillis(400));
        assertEquals(1, MediaPlayerManager.playState);
        speaker.playerPause();
        assertEquals(2, MediaPlayerManager.playState);
        main.idleFor(Duration.ofSeconds(2));
        speaker.playerResume();
        assertEquals(1, MediaPlayerManager.playState);
        main.idle();
        speaker.playerStop();
        assertEquals(0, MediaPlayerManager.playState);
        // The last mediaListener event before stop is the one from resume. Its position is still
        // 400 ms, so the 2 s spent paused did not advance playback.
        JSONObject resumed = ev("mediaListener").get(ev("mediaListener").size() - 1).getJSONObject("data");
        assertEquals(40, resumed.getIntValue("progress"));
        assertEquals(400, resumed.getIntValue("position"));
        main.idleFor(Duration.ofSeconds(2));
        // A stopped player never reports status 2, even after waiting.
        assertFalse(codes("mediaListener").contains(2));
        speaker.playerPlay(path);
        // Left to play to the end, the player's last status is 2 and playState becomes -1.
        main.idleFor(Duration.ofSeconds(2));
        List<Integer> statuses = codes("mediaListener");
        assertEquals(Integer.valueOf(2), statuses.get(statuses.size() - 1));
        assertEquals(-1, MediaPlayerManager.playState);
    }

    @Test
    public void destroyOpenSettingBatteryAndAutoStartScreens() {
        init(null);
        TextToSpeech tts = TtsManager.getInstance().getTts();
        speaker.destorySpeaker();
        // destorySpeaker shuts the TextToSpeech down and clears TtsManager's reference.
        assertTrue(shadowOf(tts).isShutdown());
        assertNull(TtsManager.getInstance().getTts());
        ShadowActivity screens = shadowOf(activity);
        speaker.openSetting();
        assertEquals("com.android.settings.TTS_SETTINGS", screens.getNextStartedActivity().getAction());
        speaker.goBatterySetting();
        Intent battery = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery screen targets this app through a package: data URI.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        speaker.goAutoStartSetting();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screens.getNextStartedActivity().getAction());
        // With the manufacturer set to Xiaomi, the auto-start screen is a component in
        // com.miui.securitycenter instead of the app details screen.
        ShadowBuild.setManufacturer("Xiaomi");
        speaker.goAutoStartSetting();
        assertEquals("com.miui.securitycenter", screens.getNextStartedActivity().getComponent().getPackageName());
        // where the target screen is missing, the app's details screen opens instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, only intents that resolve can start. The app details screen is
        // registered here and the battery screen is not, so goBatterySetting falls back to app
        // details.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null)), new ResolveInfo());
        speaker.goBatterySetting();
        Intent fallback = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.getAction());
        assertEquals("package:" + app.getPackageName(), fallback.getDataString());
    }

    @Test
    public void phoneCallListenerCodesWhileListeningNoneAfter() {
        init(null);
        // The listener registered during init is removed, and the recorded events are cleared, so
        // only the listener registered next is observed.
        speaker.distoryTelePhoneListener();
        names.clear();
        events.clear();
        speaker.initTelePhoneListener();
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        speaker.distoryTelePhoneListener();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The codes equal the call-state constants. IDLE (0) is reported when the listener
        // registers, then RINGING (1) and OFFHOOK (2) follow; the IDLE set after removal adds
        // nothing.
        assertEquals(List.of(0, 1, 2), codes("phoneCallListener"));
    }

    @Test
    public void headsetPlugBluetoothMediaKeysNoisyAndRawMode() {
        init(null);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // A Bluetooth headset connecting gives code 11 and disconnecting gives 10, after wired
        // unplug 0 and plug 1.
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP};
        for (int key : keys) {
            // Each key is sent as a down and an up event, but each key yields only one
            // headsetListener code: 51 to 55 for the first five keys and 50 for MEDIA_STOP.
            send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        // Audio becoming noisy gives code -1, the last of the eleven expected codes.
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(List.of(0, 1, 11, 10, 51, 52, 53, 54, 55, 50, -1), codes("headsetListener"));
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, ev("headsetListener").get(9).getIntValue("key_code"));

        JSONObject raw = new JSONObject();
        // With action_name set in the init params, a headset plug is reported with code 2023522
        // and the raw intent action; earlier events are not cleared, so the newest is read.
        raw.put("action_name", true);
        init(raw);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        JSONObject last = ev("headsetListener").get(ev("headsetListener").size() - 1);
        assertEquals(2023522, last.getIntValue("code"));
        assertEquals(Intent.ACTION_HEADSET_PLUG, last.getString("action_name"));
    }

    @Test
    public void appLifecycleCode119OnPauseBroadcast() {
        init(null);
        // The broadcast action android.intent.action.PAUSE is reported as code 119 with
        // action_name app_destroy.
        send(new Intent("android.intent.action.PAUSE"));
        assertEquals(List.of(119), codes("appLifecycleListener"));
        assertEquals("app_destroy", ev("appLifecycleListener").get(0).getString("action_name"));
    }

    @Test
    public void deleteAndSizeFoldersDefaultingToSavePath() throws IOException {
        init(null);
        File dir = new File(app.getFilesDir(), "books");
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdirs());
        write(new File(dir, "a.txt"), 1536);
        write(new File(sub, "b.txt"), 1024);
        // The current-folder size counts only direct files: a.txt is 1536 bytes, so 1536 / 1024
        // gives "1.50KB".
        speaker.getCurrentFolderSize(dir.getPath(), callback);
        assertEquals("1.50KB", last().getString("data"));
        // The recursive size adds sub/b.txt: 1536 + 1024 = 2560 bytes, so 2560 / 1024 gives
        // "2.50KB".
        speaker.getFolderSize(dir.getPath(), callback);
        assertEquals("2.50KB", last().getString("data"));
        // deleteFile removes only direct files and leaves the subfolder and its file alone;
        // deleteFolderFile with true removes the folder itself.
        speaker.deleteFile(dir.getPath(), callback);
        assertEquals(0, last().getIntValue("code"));
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(new File(sub, "b.txt").exists());
        speaker.deleteFolderFile(dir.getPath(), true, callback);
        assertEquals(0, last().getIntValue("code"));
        assertFalse(dir.exists());

        write(new File(SpeechConfig.savePath, "x.wav"), 500);
        // An empty path means SpeechConfig.savePath; the 500 bytes there are shown as bytes with
        // one decimal.
        speaker.getCurrentFolderSize("", callback);
        assertEquals("500.0Byte(s)", last().getString("data"));
        speaker.deleteFile("", callback);
        assertFalse(new File(SpeechConfig.savePath, "x.wav").exists());
    }

    private static void write(File file, int size) throws IOException {
        // Writes size zero bytes, so only the file's length matters.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
