/*
 * Opens system screens for this app's battery and background-start settings from any context.
 * openBatterySettings asks for the app to be exempted from battery optimisation, and
 * openAutoStartSettings looks up the manufacturer's own auto-start screen. Both go through start,
 * which falls back to the app's details page when there is no intent or the launch fails.
 */
package com.evdevo.elfspeak.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Opens the battery-optimisation and the maker's auto-start screens for this app. Where the
 * screen is missing, the app's details screen opens instead.
 */
public class BatterySettingsActivity {
    /**
     * Keyed by the lowercased Build.MANUFACTURER; two keys share one component, and an unlisted
     * maker maps to null.
     */
    private static final Map<String, ComponentName> AUTO_START = new HashMap<>();

    static {
        AUTO_START.put("xiaomi", new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        AUTO_START.put("huawei", new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        AUTO_START.put("honor", new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        AUTO_START.put("oppo", new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        AUTO_START.put("vivo", new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        AUTO_START.put("meizu", new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"));
        AUTO_START.put("samsung", new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
    }

    public static void openBatterySettings(Context context) {
        start(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
    }

    public static void openAutoStartSettings(Context context) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        ComponentName component = AUTO_START.get(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        start(context, component == null ? null : new Intent().setComponent(component));
    }

    private static void start(Context context, Intent intent) {
        if (intent != null) {
            try {
                // NEW_TASK lets a context that is not an activity start the screen.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                // falls back to the app's details screen
            }
        }
        // Reached when the intent is null, when the screen is missing, or when the caller may not
        // launch it.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
