/*
 * Result callback: success carries a data string, and error carries a message.
 */
package com.evdevo.elfspeak.tts;

public interface TtsCallback {
    void doSuccessCallback(String data);
    void doErrorCallback(String errMessage);
}
