/* Stand-in for the uni-app runtime (served by no registry): the members this project calls, no more. */
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
    /** The running Application, as the process's ActivityThread knows it. */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
