// Stand-in for NetEase NRTC's native library loader: the SDK's native libraries are not available, so it loads nothing.
package com.netease.nrtc.base;

public final class NativeLibraryLoader {
    public static void loadLibrary(String name) {
    }
}
