// Stand-in for the modified GPUImage fork's root-package GPUImageFilter: only its pool of read-back buffers.
package jp.co.cyberagent.android.gpuimage;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GPUImageFilter {
    private final ConcurrentLinkedQueue<ByteBuffer> imageBuffers = new ConcurrentLinkedQueue<ByteBuffer>();

    /** A buffer the next frames can be read back into. */
    public void offerImageByteBuffer(ByteBuffer buffer) {
        imageBuffers.offer(buffer);
    }

    /** A free buffer, or null when all are in use. */
    public ByteBuffer takeImageByteBuffer() {
        return imageBuffers.poll();
    }
}
