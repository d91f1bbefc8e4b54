/*
 * Gathers device, OS and app details into one SystemInfoData for the caller. getSystemInfo reads
 * the static Build fields and this app's own PackageInfo and ApplicationInfo. osName is fixed to
 * android.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

import io.dcloud.uts.UTSObject

/**
 * 系统信息：设备、系统和应用
 */
open class SystemInfoData(
    open var brand: String,
    open var model: String,
    open var manufacturer: String,
    open var osName: String,
    open var osVersion: String,
    open var sdkVersion: Number,
    open var appPackageName: String,
    open var appVersionName: String,
    open var appVersionCode: Number,
    open var appTargetSdkVersion: Number,
) : UTSObject()

open class SystemInfo {
    /**
     * 获取系统信息
     */
    open fun getSystemInfo(): SystemInfoData {
        val packageName = context.getPackageName()
        // Flags 0 requests the basic package record only, which is enough for the version fields
        // read below.
        val packageInfo = context.getPackageManager().getPackageInfo(packageName, 0)
        return SystemInfoData(
            brand = Build.BRAND,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            osName = "android",
            osVersion = Build.VERSION.RELEASE,
            sdkVersion = Build.VERSION.SDK_INT,
            appPackageName = packageName,
            appVersionName = packageInfo.versionName ?: "",
            appVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
            appTargetSdkVersion = context.getApplicationInfo().targetSdkVersion,
        )
    }
}
