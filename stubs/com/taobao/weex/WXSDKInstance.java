/* Stand-in for the uni-app runtime (served by no registry): the members this project calls, no more. */
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    /** Receives what the modules push to the page. */
    public interface GlobalEventListener {
        void onGlobalEvent(String event, Map<String, Object> data);
    }

    private final Context context;
    private GlobalEventListener globalEventListener;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }

    public void setGlobalEventListener(GlobalEventListener listener) {
        this.globalEventListener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.onGlobalEvent(eventName, params);
        }
    }
}
