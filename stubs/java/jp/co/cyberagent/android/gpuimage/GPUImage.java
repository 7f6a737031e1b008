// Stand-in for the modified GPUImage fork's GPUImage: no GL filtering; camera frames are converted to RGBA and handed to the receiver.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

public class GPUImage {
    private static final String TAG = "GPUImage";

    private GPUImageFilter filter = new GPUImageFilter();
    private IVideoDataReceiver videoDataReceiver = null;
    private int targetWidth = 0;
    private int targetHeight = 0;

    public GPUImage(Context context) {
    }

    /**
     * Attaches nothing; GPUImage would install its GL renderer on this view.
     */
    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setVideoDataReceiver(IVideoDataReceiver receiver) {
        videoDataReceiver = receiver;
    }

    /** Size of the frames handed to the receiver. */
    public void setTargetImageSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void deleteImage() {
    }

    /** Starts the preview; each NV21 frame goes, turned by degrees, to the receiver as RGBA. */
    public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal, boolean flipVertical) {
        // Unlike GPUImage, the filter is never run and flipVertical is ignored; frames are
        // converted on the CPU instead of being drawn through GL.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                IVideoDataReceiver receiver = videoDataReceiver;
                if (receiver == null || !receiver.canReceiveData() || targetWidth == 0) {
                    return;
                }
                ByteBuffer buffer = filter.takeImageByteBuffer();
                if (buffer != null) {
                    toRgba(data, size.width, size.height, degrees, flipHorizontal, buffer);
                    receiver.onReadPixelData(buffer, targetWidth, targetHeight, -1);
                }
            }
        });
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (Exception e) {
            Log.w(TAG, "setPreviewTexture: " + e.getMessage());
        }
        camera.startPreview();
    }

    /** Nearest-pixel scaling of the turned frame to the target size, BT.601 colours. */
    private void toRgba(byte[] nv21, int w, int h, int degrees, boolean flip, ByteBuffer out) {
        boolean turned = degrees % 180 != 0;
        int rw = turned ? h : w;
        int rh = turned ? w : h;
        for (int y = 0; y < targetHeight; y++) {
            int ry = y * rh / targetHeight;
            for (int x = 0; x < targetWidth; x++) {
                int rx = (flip ? targetWidth - 1 - x : x) * rw / targetWidth;
                int sx = rx, sy = ry;
                if (degrees == 90) {
                    sx = ry;
                    sy = h - 1 - rx;
                } else if (degrees == 180) {
                    sx = w - 1 - rx;
                    sy = h - 1 - ry;
                } else if (degrees == 270) {
                    sx = w - 1 - ry;
                    sy = rx;
                }
                int yy = (nv21[sy * w + sx] & 0xff) - 16;
                int uv = w * h + (sy / 2) * w + (sx & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int p = (y * targetWidth + x) * 4;
                out.put(p, clamp((298 * yy + 409 * v + 128) >> 8));
                out.put(p + 1, clamp((298 * yy - 100 * u - 208 * v + 128) >> 8));
                out.put(p + 2, clamp((298 * yy + 516 * u + 128) >> 8));
                out.put(p + 3, (byte) 255);
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
