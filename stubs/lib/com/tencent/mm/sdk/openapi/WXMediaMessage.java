// Stand-in for the WeChat SDK's WXMediaMessage: a shared message holding a file.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String title;
    public String description;
    public WXFileObject mediaObject;
}
