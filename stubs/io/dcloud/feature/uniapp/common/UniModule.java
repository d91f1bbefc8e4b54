/* Stand-in for the uni-app runtime (served by no registry): the members this project calls, no more. */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {
    public WXSDKInstance mUniSDKInstance;

    /** The host hands on the page activity's result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The host hands on the page activity's permission result. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
