/* Stand-in for the uni-app UTS runtime (served by no registry): app context, console and timers, no more. Timers run on the main looper. */
package io.dcloud.uts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.dcloud.common.util.ReflectUtils

object UTSAndroid {
    fun getAppContext(): Context? = ReflectUtils.getApplicationContext()
}

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 1

fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = nextTimerId++
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = task
    timerHandler.postDelayed(task, delay.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id.toInt())?.let { timerHandler.removeCallbacks(it) }
}
