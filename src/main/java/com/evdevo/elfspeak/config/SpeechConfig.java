/*
 * Process-wide pitch, rate and save path. Pitch and rate are loaded once from SpeechSettings when
 * this class is first used.
 */
package com.evdevo.elfspeak.config;

public class SpeechConfig {
    public static float pitch = SpeechSettings.getInstance().getPitch();
    public static float speechRate = SpeechSettings.getInstance().getSpeed();

    public static String savePath;

}
