/*
 * Keeps the CPU running by holding a single process-wide partial wake lock that is shared by every
 * instance. The lock is created on the first call and acquired only when it is not already held.
 */
package uts.sdk.modules.fdmKeepalive

import android.content.Context
import android.os.PowerManager

/**
 * 持有应用的 PARTIAL_WAKE_LOCK（CPU 保持运行，屏幕可关）。锁存于 companion，
 * 不随本对象回收而释放；重复调用只持有一把。
 */
open class WakeLockHelper(private val context: Context) {
	companion object {
		private var wakeLock: PowerManager.WakeLock? = null
	}

	open fun acquireWakeLock() {
		if (wakeLock == null) {
			val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fdmKeepalive:WakeLock")
			// The lock is not reference-counted, so one release frees it no matter how many times
			// acquire ran.
			wakeLock!!.setReferenceCounted(false)
		}
		if (!wakeLock!!.isHeld()) {
			wakeLock!!.acquire()
		}
	}
}
