/*
 * Receives hardware media-button presses through a local media session and forwards each key-down
 * as a payload with its key code and message. registerReceiver stores the callback in GlobalData
 * and builds the session only once. The session is set to a playing state with play, pause, stop
 * and skip actions, then made active. unregisterReceiver deactivates, releases and drops the
 * session and clears the stored callback, so a later registration builds a fresh session.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.content.Intent
import android.os.Parcelable
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

/**
 * 注册一个本地的 MediaSessionCompat 接收媒体按键
 */
open class RegisterMediaSessionCompat {

  private var mediaSession: MediaSessionCompat? = null

  /**
   * 创建媒体会话，按键通过 GlobalData 的媒体按键回调返回
   */
  open fun registerReceiver(registerMediaSessionCompat: RegisterMediaSessionCompat, headphoneKeyReceiver: HeadphoneKeyReceiver, callback: (MegOption) -> Unit) {
    GlobalData.instance.setMediaKeyCallBack(callback)
    // The session is built once per instance. A repeat call only replaces the stored callback and
    // sends the create-success code again.
    if (mediaSession == null) {
      val session = MediaSessionCompat(context, "XWECustSystemAndKeyReceiver")
      session.setCallback(object : MediaSessionCompat.Callback() {
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
          // An intent without a key event extra yields null and is ignored.
          val keyEvent = mediaButtonEvent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent?
          //只取按下 action 0
          if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            val keyCode = keyEvent.getKeyCode()
            val mediaKeyObjMap = UTSJSONObject(Map<String, Any?>(utsArrayOf(
              utsArrayOf<Any?>("msg", mCommon.mediaKeyMsg(keyCode)),
              utsArrayOf<Any?>("keyCode", keyCode)
            )))
            GlobalData.instance.getMediaKeyCallBack(GlobalData.instance.callbackOptions(mCodeState.MEDIAKEY_ON_SUCCESS, mediaKeyObjMap))
          }
          // True is returned for every intent, key-up and empty ones included, so each counts as
          // handled here.
          return true
        }
      })
      // The state uses position 0 and speed 1, and the actions bitmask is the OR of the six
      // transport actions.
      session.setPlaybackState(PlaybackStateCompat.Builder()
        .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or
          PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f)
        .build())
      session.setActive(true)
      mediaSession = session
    }
    callback(GlobalData.instance.callbackOptions(mCodeState.CREATE_MEDIAKEY_ON_SUCCESS))
  }

  /**
   * 释放媒体会话，移除媒体按键回调
   */
  open fun unregisterReceiver(headphoneKeyReceiver: HeadphoneKeyReceiver, callback: ((MegOption) -> Unit)? = null) {
    // The ?. calls skip the session when none exists. The callback is still cleared and success is
    // still reported.
    mediaSession?.setActive(false)
    mediaSession?.release()
    mediaSession = null
    GlobalData.instance.setMediaKeyCallBack(null)
    callback?.invoke(GlobalData.instance.callbackOptions(mCodeState.OFF_MEDIAKEY_ON_SUCCESS))
  }
}
