/* Stand-in for the uni-app runtime (served by no registry): the members this project calls, no more. */
package io.dcloud.feature.uniapp.bridge;

/** A JavaScript callback: invoke answers once, invokeAndKeepAlive may answer again. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
