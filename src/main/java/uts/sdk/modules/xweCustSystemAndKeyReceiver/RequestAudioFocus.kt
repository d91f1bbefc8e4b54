/*
 * Requests, watches and gives up audio focus for music playback, reporting each outcome as a code
 * payload. On Android 8.0 and later, one AudioFocusRequest is built on first use and kept in
 * focusRequest; it carries the shared listener. Older versions pass that listener straight to
 * AudioManager. The listener turns focus changes into codes sent through GlobalData.
 * abandonAudioFocusRequest releases focus, drops the request and clears the stored focus callback.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * 音频焦点：请求、监听变化、释放
 */
open class RequestAudioFocus {

  private var focusRequest: AudioFocusRequest? = null

  /**
   * 焦点变化通过 GlobalData 的音频焦点回调返回
   */
  private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    val code: Number? = when (focusChange) {
      AudioManager.AUDIOFOCUS_GAIN -> mCodeState.AUDIO_FOCUS_CHANGE_GAIN
      AudioManager.AUDIOFOCUS_LOSS -> mCodeState.AUDIO_FOCUS_CHANGE_LOSS
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> mCodeState.AUDIO_FOCUS_CHANGE_LOSS_TRANSIENT
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> mCodeState.AUDIO_FOCUS_CHANGE_LOSS_TRANSIENT_CAN_DUCK
      else -> null
    }
    if (code != null) {
      GlobalData.instance.getAudioFocusCallBack(GlobalData.instance.callbackOptions(code))
    }
  }

  /**
   * 请求音频焦点
   * @param type 0 创建音频焦点监听，1 抢占音频焦点
   */
  open fun requestFocus(requestAudioFocus: RequestAudioFocus, callback: (MegOption) -> Unit, type: Int) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val result: Int
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Reusing one request object keeps the later abandon call matched to the request that was
      // made.
      if (focusRequest == null) {
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
          .setAcceptsDelayedFocusGain(true)
          .setOnAudioFocusChangeListener(focusChangeListener)
          .build()
      }
      result = audioManager.requestAudioFocus(focusRequest!!)
    } else {
      // Before Android 8.0 the listener identifies the request, and abandonAudioFocus later
      // matches on that same listener.
      result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }
    // Type 0 only checks for outright failure, so a delayed grant counts as created. Type 1 tells
    // granted, delayed and failed apart. Delayed can only come back on 8.0 and later, where
    // setAcceptsDelayedFocusGain is set.
    if (type == 0) {
      if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
        callback(GlobalData.instance.callbackOptions(mCodeState.CREATE_AUDIO_FOCUS_ON_FAILED))
      } else {
        callback(GlobalData.instance.callbackOptions(mCodeState.CREATE_AUDIO_FOCUS_ON_SUCCESS))
      }
    } else {
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        callback(GlobalData.instance.callbackOptions(mCodeState.REQUEST_AUDIO_FOCUS_SUCCESS))
      } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
        callback(GlobalData.instance.callbackOptions(mCodeState.REQUEST_AUDIO_FOCUS_DELAY))
      } else {
        callback(GlobalData.instance.callbackOptions(mCodeState.REQUEST_AUDIO_FOCUS_FAILED))
      }
    }
  }

  /**
   * 释放音频焦点，移除音频焦点回调
   */
  open fun abandonAudioFocusRequest(requestAudioFocus: RequestAudioFocus, callback: ((MegOption) -> Unit)? = null) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On 8.0 and later with no request made yet, there is nothing to abandon, but success is
      // still reported.
      if (focusRequest != null) {
        audioManager.abandonAudioFocusRequest(focusRequest!!)
      }
    } else {
      audioManager.abandonAudioFocus(focusChangeListener)
    }
    // Clearing the request here makes the next requestFocus build a new one.
    focusRequest = null
    GlobalData.instance.setAudioFocusCallBack(null)
    callback?.invoke(GlobalData.instance.callbackOptions(mCodeState.OFF_AUDIO_FOCUS_ON_SUCCESS))
  }
}
