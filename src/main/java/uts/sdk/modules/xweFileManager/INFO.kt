/*
 * Captures the device OS version and the host app's package metadata once, when an INFO is
 * constructed; every field is read-only after init.
 */
package uts.sdk.modules.xweFileManager

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.split

open class INFO {
	open val versionName : String
	open val versionCode : Int
	open val versionSdkCode : Int

	open val appPackageManager : PackageManager
	open val appPackageName : String
	open val appPackageInfo : PackageInfo
	open val appTargetSdkVersion : Int

	init{
		this.versionName = Build.VERSION.RELEASE;
		//获取当前版本号的第一个数字(版本)
		this.versionCode = Build.VERSION.RELEASE.split(".")[0].toInt();
		this.versionSdkCode = Build.VERSION.SDK_INT;

		// 当前应用包名+配置信息
		this.appPackageManager = UTSAndroid.getAppContext()!!.getPackageManager();
		this.appPackageName = UTSAndroid.getAppContext()!!.getPackageName();
		this.appPackageInfo = this.appPackageManager.getPackageInfo(this.appPackageName, 0);
		// This is the app's declared target level, which can differ from versionSdkCode, the
		// running device's SDK level.
		this.appTargetSdkVersion = this.appPackageInfo.applicationInfo!!.targetSdkVersion;
	}

}
