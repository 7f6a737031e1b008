// Stand-in for the modified GPUImage fork's IVideoDataReceiver (read-back frames out of GPUImage).
package jp.co.cyberagent.android.gpuimage;

import java.nio.ByteBuffer;

public interface IVideoDataReceiver {
    /** An RGBA frame in a buffer taken from the filter; the receiver hands it back. */
    void onReadPixelData(ByteBuffer buffer, int width, int height, long timestamp);

    void onReadYuvData(byte[] data, int width, int height);

    boolean canReceiveData();
}
