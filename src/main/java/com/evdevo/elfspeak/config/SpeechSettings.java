/*
 * Persists speech speed and pitch, and reads a watch-dog interval, in a private SharedPreferences
 * file. One shared instance comes from getInstance, and init(context) must run before anything is
 * stored. Until then preferences is null, so the getters fall back to their defaults (1.0 for
 * speed and pitch, 60 for the watch-dog) and the setters do nothing, because the
 * NullPointerException is caught.
 */
package com.evdevo.elfspeak.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeechSettings {
    private static SpeechSettings instance;
    private SharedPreferences preferences;
    private String speedKey = "setting_speak_speed";
    private String pitchKey = "setting_speak_pitch";
    private String watchDogTimeKey = "watch_dog_time_loop";
    /**
     * The lock is taken only while the field is still null, and the second check inside it stops
     * two threads from both creating an instance.
     */
    public static SpeechSettings getInstance() {
        if (instance == null) {
            // 同步初始化单例
            synchronized (SpeechSettings.class) {
                if (instance == null) {
                    instance = new SpeechSettings();
                }
            }
        }
        return instance;
    }

    public SpeechSettings() {
    }

    public void setPitch(float pitch) {

        try {
            // commit writes synchronously, and its boolean result is ignored.
            preferences.edit().putFloat(pitchKey, pitch).commit();
        }catch (Exception e){
            return;
        }
    }

    // init方法
    public void init(Context context) {
        // Calling init again swaps in the preferences of the new context; the same file name is
        // used each time.
        preferences = context.getSharedPreferences("elfspeak_setting", Context.MODE_PRIVATE);
    }

    public float getPitch() {
        float result = 1.0f;
        try {
            result = preferences.getFloat(pitchKey, 1.0f);
        }catch (Exception e){
        }
        return result;
    }

    public void setSpeed(float speed) {
        try {
            preferences.edit().putFloat(speedKey, speed).commit();
        }catch (Exception e){
            return;
        }
    }

    public float getSpeed() {
        float result = 1.0f;
        try {
            result = preferences.getFloat(speedKey, 1.0f);
        }catch (Exception e){
        }
        return result; // 默认速度为1.0f
    }


    public long getWatchDogTime() {
        long result = 60;
        try {
            result = preferences.getLong(watchDogTimeKey, 60);
        }catch (Exception e){
        }
        return result;
    }
}
