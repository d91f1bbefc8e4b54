/* Stand-in for the uni-app runtime (served by no registry): the members this project calls, no more. */
package io.dcloud.common.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
