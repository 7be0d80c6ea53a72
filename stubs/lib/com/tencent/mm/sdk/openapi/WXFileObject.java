// Stand-in for the WeChat SDK's WXFileObject: a file's bytes and path.
package com.tencent.mm.sdk.openapi;

public class WXFileObject {
    public byte[] fileData;
    public String filePath;
}
