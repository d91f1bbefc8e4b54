/*
 * Asks the system to exempt the app from battery optimization only when it is not already exempt,
 * then acquires a wake lock through WakeLockHelper and logs whether the screen is interactive.
 */
package uts.sdk.modules.fdmKeepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * 请求忽略电池优化并持有 WakeLock 以保活
 */
fun addKeepalive(){
	val context:Context = UTSAndroid.getAppContext()!!
	var packageName = context.getPackageName();
	var powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager;
	val isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
	if (!isIgnoring) {
		// 创建跳转到忽略电池优化界面的Intent
		var uri = Uri.parse("package:" + packageName);
		var intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri);
		// The intent is started from the application context rather than an activity, so Android
		// needs NEW_TASK here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		UTSAndroid.getAppContext()!!.startActivity(intent);
	}
	WakeLockHelper(context).acquireWakeLock()
	
	console.log(powerManager.isInteractive())
}

fun addKeepaliveByJs() {
	addKeepalive()
}
