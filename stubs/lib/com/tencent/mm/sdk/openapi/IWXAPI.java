// Stand-in for the WeChat SDK's IWXAPI: the calls the app makes to the WeChat app.
package com.tencent.mm.sdk.openapi;

/**
 * Declares only four of the SDK interface's many methods.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    void unregisterApp();

    boolean isWXAppInstalled();

    boolean sendReq(SendMessageToWX.Req req);
}
