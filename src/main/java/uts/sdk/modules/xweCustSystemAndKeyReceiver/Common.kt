/*
 * Turns an Android media key code into a readable log message. mediaKeyMsg matches the code
 * against the KeyEvent media constants and returns a fixed label with the numeric code appended.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.view.KeyEvent

open class Common{
    /**
     * 【KEYCODE_MEDIA_XX】监听媒体按键 event
     * @param keyCode 按键码
     *  return 解析内容
     */

    open fun mediaKeyMsg(keyCode: Int): String {
        // Each branch appends the raw code to its label, so KEYCODE_MEDIA_PLAY yields a label
        // ending in -126. Any unmatched code, including non-media keys, gets the generic other-key
        // label rather than an error.
        val msg =  when (keyCode) {
        
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> "监听媒体按键-切换音轨-${keyCode}" // 222
            KeyEvent.KEYCODE_MEDIA_PLAY -> "监听媒体按键-按下媒体播放按键-"+ keyCode // 126
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "监听媒体按键-按下媒体暂停按键-"+ keyCode // 127
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "监听媒体按键-按下播放/暂停切换按键-"+ keyCode // 85
            KeyEvent.KEYCODE_MEDIA_STOP -> "监听媒体按键-按下停止播放按键-"+ keyCode // 86
            KeyEvent.KEYCODE_MEDIA_NEXT -> "监听媒体按键-按下跳到下一个媒体项按键-"+ keyCode // 87
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "监听媒体按键-按下跳到上一个媒体项按键-"+ keyCode // 88
            KeyEvent.KEYCODE_MEDIA_REWIND -> "监听媒体按键-按下快退按键-"+ keyCode //89
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "监听媒体按键-按下快进按键-"+ keyCode //90
            KeyEvent.KEYCODE_MEDIA_EJECT -> "监听媒体按键-弹出媒体（比如 CD 或 DVD）-"+ keyCode //129
            KeyEvent.KEYCODE_MEDIA_RECORD -> "监听媒体按键-开始录音-"+ keyCode //130

            KeyEvent.KEYCODE_MEDIA_CLOSE -> "监听媒体按键-关闭媒体播放器-"+ keyCode //128
            else -> "监听媒体按键-其它按键事件-"+keyCode
        }
        return  msg;
    }

}
