// Stand-in for NetEase IM SDK's SDKOptions (the app passes null: defaults).
package com.netease.nimlib.sdk;

public class SDKOptions {
}
