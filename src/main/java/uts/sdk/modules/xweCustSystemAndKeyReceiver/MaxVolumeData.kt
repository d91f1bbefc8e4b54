package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.UTSObject

/**
 * 系统声音最大值：音乐、铃声、闹钟
 */
open class MaxVolumeData(
    open var MaxMusicVolume: Int,
    open var MaxRingVolume: Int,
    open var MaxAlarmVolume: Int,
) : UTSObject()
