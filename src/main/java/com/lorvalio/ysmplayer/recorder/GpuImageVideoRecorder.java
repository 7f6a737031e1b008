/*
 * Runs an Android camera preview through GPUImage, which draws the filtered image on the
 * GLSurfaceView and hands back RGBA pixel buffers through onReadPixelData. Those buffers move
 * around a pool of three direct ByteBuffers, the current filter and a background processing thread
 * that passes each kept frame to the IFlyMediaDataReceiver. The constructor builds the lookup
 * filters. initVideoRecorder must run before setCameraResolution, startPreview or
 * setSimulatedScreenRotation, because they use mGPUImage and mCameraHelper. startPreview then
 * sizes the pool, opens the camera and starts the thread, and stopPreview ends it. Filter changes
 * can be requested from any thread, but the processing loop applies them.
 */
package com.lorvalio.ysmplayer.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;
import com.lorvalio.ysmplayer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.IVideoDataReceiver;
import jp.co.cyberagent.android.gpuimage.sample.GPUImageFilterTools;
import jp.co.cyberagent.android.gpuimage.sample.utils.CameraHelper;

public class GpuImageVideoRecorder implements IVideoDataReceiver, IFlyVideoRecorderController{
    private static String TAG = GpuImageVideoRecorder.class.getName();
    /**
     * Camera ids; setUpCamera treats a camera as front-facing only when its id equals
     * CAMERA_FRONT.
     */
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

    protected GPUImage mGPUImage;
    protected CameraLoader mCamera;

    protected boolean previewRunning = false;
    protected boolean recorderPaused = false;
    protected long pauseStartTime = 0;
    protected boolean recorderRunning = false;

    protected CameraHelper mCameraHelper;
    protected GPUImageFilter mDefaultFilter;
    protected GPUImageFilter mFilter;
    protected GPUImageFilter mFilterToSwitch;
    protected Map<String, GPUImageFilter> mSupportedFilters = new HashMap<String, GPUImageFilter>();
    /**
     * The pool holds at most three buffers, and every buffer is sized for mSourceWidth x
     * mSourceHeight RGBA.
     */
    protected final int BYTE_BUFFER_SIZE = 3;
    protected LinkedBlockingQueue<ByteBuffer> mByteBufferPool = new LinkedBlockingQueue<ByteBuffer>(BYTE_BUFFER_SIZE);
    /**
     * When true, returned buffers go back to the filter for the next read; when false, they are
     * parked in the pool so the filter can be changed or the preview stopped.
     */
    protected boolean canOfferBufferToFilter = false;

    protected int wantedVideoWidth = 480;   //The width expected by user, will be set through API
    protected int wantedVideoHeight = 480;  //The height expected by user, will be set through API
    protected int cameraVideoWidth = 0;     //The width camera can capture
    protected int cameraVideoHeight = 0;    //The height camera can capture

    /**
     * The source size is what GPUImage renders and reads into the buffers; the target size is what
     * getOutputFrameWidth and getOutputFrameHeight report.
     */
    protected int mSourceWidth = wantedVideoWidth;
    protected int mSourceHeight = wantedVideoHeight;
    protected int mTargetWidth = wantedVideoWidth;
    protected int mTargetHeight = wantedVideoHeight;
    protected boolean wildScreenMode = false;

    protected int cameraId = -1;
    /**
     * In thousandths of a frame per second, the unit the Camera FPS ranges use, so 15 * 1000 is 15
     * fps.
     */
    protected int cameraMaxFps = 15 * 1000;
    protected int cameraZoomMax = 0;
    protected int cameraCurrentZoom = 0;

    protected long firstFrameTime = -1;
    protected int lastFrameInTU = -1;
    /**
     * Milliseconds per time unit, set a little below one camera frame period. Integer division
     * gives 1000000 / 16000 = 62 at 15 fps, and 32 at 30 fps.
     */
    protected float timebase = 1000000 / (cameraMaxFps + 1000);
    protected IFlyMediaDataReceiver dataReceiver = null;
    protected Handler messageHandler = null;
    private SurfaceView mSurfaceview = null;
    private Activity mActivity = null;
    protected int screenRotation = 1;
    protected int simulatedCameraRotation = 0;
    protected int simulatedScreenRotation = 0;
    protected boolean useSimulatedScreenRotation = false;
    protected boolean cropVideo = false;
    protected long totalFrameCount = 0;
    protected boolean mirrorImage = false;

    /**
     * The surface view must be a GLSurfaceView, because initVideoRecorder casts it.
     */
    public GpuImageVideoRecorder(Handler handler, Activity activity, IFlyMediaDataReceiver receiver, SurfaceView surfaceView){
        messageHandler = handler;
        dataReceiver = receiver;
        mSurfaceview = surfaceView;
        mActivity = activity;
        setupFilters();
    }
    /**
     * The map keys are the effect names that getSupportedColorEffects returns and setColorEffect
     * accepts.
     */
    private void setupFilters(){
        mSupportedFilters.put("lookup_amatorka", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_amatorka));
        mSupportedFilters.put("lookup_2475", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2475));
        mSupportedFilters.put("lookup_2476", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2476));
        mSupportedFilters.put("lookup_2478", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2478));
        mSupportedFilters.put("lookup_2479", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2479));
        mSupportedFilters.put("lookup_2480", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2480));
        mSupportedFilters.put("lookup_2481", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2481));
        mSupportedFilters.put("lookup_2482", GPUImageFilterTools.createLookupFilter(mActivity,R.drawable.lookup_2482));
    }

    @Override
    public boolean initVideoRecorder(int screenRotation) {
        setScreenRotation(screenRotation);
        mGPUImage = new GPUImage(mActivity);
        mGPUImage.setGLSurfaceView((GLSurfaceView)mSurfaceview);

        mGPUImage.setVideoDataReceiver(this);
        mFilter = mDefaultFilter = mGPUImage.getFilter();
        mFilterToSwitch = null;
        mCameraHelper = new CameraHelper(mActivity);
        mCamera = new CameraLoader();
        return true;
    }

    public boolean isRunning() {
        return previewRunning;
    }

    /**
     * Wraps the event id and value in a FlyMediaStatusMessage and posts it to the handler; without
     * a handler nothing is sent.
     */
    protected void notifyStatusChange(int eid, int arg1){
        if(messageHandler != null){
            FlyMediaStatusMessage statusMessage = new FlyMediaStatusMessage(1);
            statusMessage.setMessageType(eid);
            statusMessage.setIntValue(arg1);
            Message msg = messageHandler.obtainMessage();
            msg.obj = statusMessage;
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void setScreenRotation(int rotation){
        screenRotation = rotation;
    }
    @Override
    public void setSimulatedScreenRotation(boolean enable, int rotation){
        useSimulatedScreenRotation = enable;
        simulatedScreenRotation = rotation;
        if(useSimulatedScreenRotation && previewRunning && cameraId >= 0){
            simulatedCameraRotation = mCameraHelper.getCameraDisplayOrientationValue(simulatedScreenRotation);
            Log.i(TAG, "Simulated CameraRotation: " + simulatedCameraRotation + " ScreenRotation:" + simulatedScreenRotation);
        }
        updateTargetVideoSize();
    }

    @Override
    public void setCameraFps(int fps) {
        if(fps <= 15){
            cameraMaxFps = 15000;
        }else {
            cameraMaxFps = fps * 1000;
        }
        timebase = 1000000 / (cameraMaxFps + 1000);
    }

    @Override
    public void setCameraResolution(int width, int height, boolean crop, boolean allowWildscreen) {
        cropVideo = crop;
        wildScreenMode = allowWildscreen;
        wantedVideoWidth = width;
        wantedVideoHeight = height;
        cameraVideoWidth = width;
        cameraVideoHeight = height;
        updateTargetVideoSize();
        allocByteBufferPool();
    }

    /**
     * Crop keeps the shorter side squared: 640x480 becomes 480x480. A portrait rotation (0 or 2)
     * swaps width and height, and wide-screen mode never swaps. The target uses the simulated
     * rotation when it is enabled, but the source always uses the real one. For example, camera
     * 640x480, real rotation 0 and simulated rotation 1 give target 640x480 with mirroring, and
     * source 480x640.
     */
    protected void updateTargetVideoSize(){
        int cameraWidth = cameraVideoWidth;
        int cameraHeight = cameraVideoHeight;
        if(cropVideo){
            if(cameraVideoWidth > cameraVideoHeight){
                cameraWidth = cameraHeight;
            }else {
                cameraHeight = cameraWidth;
            }
        }
        int rotation = screenRotation;
        if(useSimulatedScreenRotation){
            rotation = simulatedScreenRotation;
        }
        if( wildScreenMode || (rotation != 0 && rotation != 2)){
            mTargetWidth = cameraWidth;
            mTargetHeight = cameraHeight;
            mirrorImage = true;
        }else{
            mTargetWidth = cameraHeight;
            mTargetHeight = cameraWidth;
            mirrorImage = false;
        }
        if( wildScreenMode || (screenRotation != 0 && screenRotation != 2)){
            mSourceWidth = cameraWidth;
            mSourceHeight = cameraHeight;
        }else{
            mSourceWidth = cameraHeight;
            mSourceHeight = cameraWidth;
        }
        mGPUImage.setTargetImageSize(mSourceWidth, mSourceHeight);
    }
    @Override
    public int getOutputFrameWidth(){
        return mTargetWidth;

    }
    @Override
    public int getOutputFrameHeight(){
        return mTargetHeight;
    }

    /**
     * Each buffer is width * height * 4 bytes, so 480x640 gives 1228800 bytes. The call is skipped
     * while preview runs because the old buffers are still in use. It must follow
     * updateTargetVideoSize so the buffers match the new source size.
     */
    private void allocByteBufferPool(){
        if(previewRunning)
            return;
        mByteBufferPool.clear();
        Log.w(TAG, "allocByteBufferPool size=" + mSourceWidth + "x" + mSourceHeight);
        for(int i=0; i<BYTE_BUFFER_SIZE; i++){
            ByteBuffer buffer = ByteBuffer.allocateDirect(mSourceWidth * mSourceHeight * 4);
            buffer.order(ByteOrder.nativeOrder());
            try {
                mByteBufferPool.put(buffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The buffers are handed to the filter before the loop starts, so GPUImage has somewhere to
     * read pixels. Each pass first applies any pending filter switch, then waits briefly for a
     * kept frame. Once previewRunning goes false, the thread pulls every buffer back into the
     * pool.
     */
    private void startProcessingThread(){
        offerImageBuffersToCurrentFilter();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG", "Processing thread started!");
                while(previewRunning){
                    if(mFilterToSwitch != null){
                        doSwitchFilter();
                    }
                    processByteBuffer(getImageBufferFromPool());
                }
                takebackAllImageByteBuffersFromCurrentFilter();
                Log.i("TAG", "Processing thread stopped!");
            }
        }).start();
    }
    /**
     * Returns null while offering is off, such as during a filter switch, or when no frame arrives
     * within 20 ms. With offering on, the pool holds only frames that onReadPixelData kept.
     */
    protected ByteBuffer getImageBufferFromPool(){
        ByteBuffer buffer = null;
        try {
            if(canOfferBufferToFilter){
                return mByteBufferPool.poll(20, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return buffer;
    }
    /**
     * Reuses the buffer by giving it back to the filter, or stores it in the pool while offering
     * is off.
     */
    protected void returnImageBuffer(ByteBuffer buffer){
        if(mFilter == null)
            return;
        if(canOfferBufferToFilter){
            mFilter.offerImageByteBuffer(buffer);
        }else {
            try {
                mByteBufferPool.put(buffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Moves every pooled buffer into the filter, then turns offering on. A pool smaller than three
     * here means buffers were not all recovered.
     */
    protected void offerImageBuffersToCurrentFilter(){
        if(mFilter == null)
            return;
        if(mByteBufferPool.size() < BYTE_BUFFER_SIZE){
            Log.w(TAG, "Buffer pool corrupted: size=" + mByteBufferPool.size());
        }
        ByteBuffer buffer = mByteBufferPool.poll();
        while(buffer != null){
            mFilter.offerImageByteBuffer(buffer);
            buffer = mByteBufferPool.poll();
        }
        canOfferBufferToFilter = true;
    }
    /**
     * Offering is turned off first, so buffers returned while draining land in the pool. Draining
     * stops when the filter has no buffer left.
     */
    protected void takebackAllImageByteBuffersFromCurrentFilter(){
        if(mFilter == null)
            return;
        canOfferBufferToFilter = false;
        ByteBuffer buffer = mFilter.takeImageByteBuffer();
        while(buffer != null){
            try {
                mByteBufferPool.put(buffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            buffer = mFilter.takeImageByteBuffer();
        }
        Log.i(TAG, "After takeback buffers: size=" + mByteBufferPool.size());
    }

    /**
     * The frame goes out at source size with the mirror flag. The camera rotation is the simulated
     * one, or 0 when simulation is off. The buffer is then recycled to the filter.
     */
    protected void processByteBuffer(ByteBuffer imageBuffer){
        if(imageBuffer == null)
            return;
        int cameraRotation = 0;
        if(useSimulatedScreenRotation){
            cameraRotation = simulatedCameraRotation;
        }
        dataReceiver.onRecvVideoDataRGBA(imageBuffer.array(), mSourceWidth, mSourceHeight, mirrorImage, cameraRotation);
        returnImageBuffer(imageBuffer);
    }

    @Override
    public void stopPreview() {
        if(!previewRunning){
            return ;
        }
        mCamera.onPause();
        previewRunning = false;
        recorderPaused = false;
        firstFrameTime = -1;
        lastFrameInTU = -1;
    }

    @Override
    public boolean startPreview(int camera) {
        if(previewRunning){
            return true;
        }
        //remove old image in gpuimage
        if(mFilter != null)
            mGPUImage.deleteImage();
        Point point = FlyCameraUtil.getBestFitResolution(camera, wantedVideoWidth, wantedVideoHeight);
        if(point == null || point.x == 0 || point.y == 0 ){
            Log.e(TAG, "Get best fit resolution failed for camera: " + camera);
            return false;
        }
        cameraVideoWidth = point.x;
        cameraVideoHeight = point.y;
        updateTargetVideoSize();
        allocByteBufferPool();
        cameraId = camera;
        try {
            mCamera.onResume(cameraId);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        previewRunning = true;
        startProcessingThread();
        return true;
    }

    @Override
    public void pause() {
        if(recorderPaused){
            return;
        }
        recorderPaused = true;
        pauseStartTime = System.currentTimeMillis();
    }

    @Override
    public void resume(long timestamp){
        if(!recorderPaused){
            return;
        }
        recorderPaused = false;
    }

    /**
     * Cycles through camera ids modulo the camera count: with two cameras, 0 goes to 1 and back to
     * 0.
     */
    public void switchCamera() {
        cameraId = mCamera.switchCamera();
    }

    /**
     * Runs on the processing thread. The buffers are taken from the old filter before mFilter
     * changes, and GPUImage gets the new filter on the UI thread before the buffers are offered
     * again. Until then, getImageBufferFromPool returns null.
     */
    private void doSwitchFilter(){
        if(mFilterToSwitch != null){
            if( mFilter != mFilterToSwitch){
                takebackAllImageByteBuffersFromCurrentFilter();
                mFilter = mFilterToSwitch;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mGPUImage.setFilter(mFilter);
                        offerImageBuffersToCurrentFilter();

                    }
                });
            }
            mFilterToSwitch = null;
        }
    }
    /**
     * Only records the request; a null filter or the current filter is ignored.
     */
    public void switchFilterTo(final GPUImageFilter filter){
        if( filter != null && mFilter != filter )
            mFilterToSwitch = filter;
    }

    @Override
    public void onReadPixelData(ByteBuffer buffer, int width, int height, long timeStamp) {
        if(recorderPaused){
            returnImageBuffer(buffer);
            return;
        }
        if(dataReceiver != null && dataReceiver.canReceiveData()){
            long milliTime = timeStamp;
            if(timeStamp < 0){
                milliTime = System.currentTimeMillis();
            }
            if(firstFrameTime < 0){
                if(dataReceiver.getVideoStartTime() <= 0){
                    returnImageBuffer(buffer);
                    return ;
                }
                firstFrameTime = milliTime;
            }else{
                int intervalInTU = (int)((milliTime - firstFrameTime)/timebase);
                if(intervalInTU == lastFrameInTU || intervalInTU < 0){
                    returnImageBuffer(buffer);
                    return ;
                }
                lastFrameInTU = intervalInTU;
            }
            try {
                mByteBufferPool.put(buffer);
            } catch (InterruptedException e) {
                returnImageBuffer(buffer);
                e.printStackTrace();
            }
        }else{
            returnImageBuffer(buffer);
        }
    }

    @Override
    public void onReadYuvData(byte data[], int width, int height){
        Log.e(TAG, "onReadYuvData not implemented!");
    }
    @Override
    public boolean canReceiveData(){
        if(dataReceiver != null){
            return dataReceiver.canReceiveData();
        }
        return false;
    }
    @Override
    public int getCameraMaxZoom() {
        return cameraZoomMax;
    }

    @Override
    public void setCameraZoom(int value) {
        Log.e(TAG, "setCameraZoom not implemented!");
    }

    @Override
    public List<String> getSupportedColorEffects() {
        return new ArrayList<String>(mSupportedFilters.keySet());
    }

    @Override
    public  void setColorEffect(String color) {
        GPUImageFilter filter = null;
        if(color == null){
            filter = mDefaultFilter;
        }else {
            filter = mSupportedFilters.get(color);
        }
        if(filter != null) {
            Log.i(TAG, "Set color effect: " + color);
            switchFilterTo(filter);
        }else {
            Log.e(TAG, "Color effect not found: " + color);
        }
    }

    @Override
    public void destroyVideoRecorder() {

    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public void setScaleOutputSizeToHalf(boolean zoomHalfSize) {
        Log.e(TAG, "Not implemented!");
    }

    @Override
    public void setNotMirrorFrontCamera(boolean notMirror) {
        Log.e(TAG, "Not implemented!");
    }

    @Override
    public void setBandwidth(int value) {

    }

    @Override
    public boolean startRecording(){
        if(!previewRunning){
            Log.e(TAG, "Please start preview first!");
            return false;
        }
        recorderRunning = true;
        return true;
    }
    @Override
    public void stopRecording(){
        firstFrameTime = -1;
        lastFrameInTU = -1;
        recorderRunning = false;
    }
    @Override
    public void setSnapshotListener(IFlySnapshotListener listener){
    }
    @Override
    public void takeSnapshot(){
        Log.e(TAG, "Not implemented!");
    }

    @Override
    public void setTestMode(int value) {

    }

    @Override
    public void setWrongUVColor(boolean swap) {

    }

    /**
     * Holds the open Camera and remembers the last camera id, so onResume(-1) reopens the same
     * camera.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;
        public void onResume(int index) {
            if( index >= 0 )
                mCurrentCameraId = index;
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }
        /**
         * The current camera is released before the next id is opened, because a camera device can
         * have only one open client.
         */
        public int switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
            return mCurrentCameraId;
        }

        @SuppressLint("InlinedApi")
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            Camera.Parameters parameters = mCameraInstance.getParameters();
            if(cameraVideoWidth == 0 || cameraVideoHeight == 0 ){
                Point point = FlyCameraUtil.getBestFitResolution(parameters, wantedVideoWidth, wantedVideoHeight);
                if(point == null || point.x == 0 || point.y == 0 ){
                    Log.e(TAG, "setUpCamera failed when get best fit resolution!");
                    return;
                }
                cameraVideoWidth = point.x;
                cameraVideoHeight = point.y;
                updateTargetVideoSize();
            }
            parameters.setPreviewSize(cameraVideoWidth, cameraVideoHeight);

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCameraInstance.setParameters(parameters);
            // Narrowest range covering cameraMaxFps; falls back to the range with the highest max
            int minFps = 0;
            int maxFps = Integer.MAX_VALUE;
            int backMinFps = 0;
            int backMaxFps = 0;
            List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
            // With cameraMaxFps 30000 and ranges [15000,15000], [7000,30000] and [15000,30000],
            // the first range is rejected, the second is taken, and the third replaces it with the
            // higher minimum, giving 15000-30000. At 15000 only [15000,15000] qualifies.
            for (int[] fpsRange :
                    fpsRanges) {
                if (fpsRange.length > 1) {
                    if(fpsRange[1] > maxFps || fpsRange[1] < cameraMaxFps || fpsRange[0] < minFps || fpsRange[0] > cameraMaxFps){
                    }else{
                        minFps = fpsRange[0];
                        maxFps = fpsRange[1];
                    }
                    if(fpsRange[1] > backMaxFps){
                        backMaxFps = fpsRange[1];
                        backMinFps = fpsRange[0];
                    }
                }
                Log.i("Supported FPS range: ",Arrays.toString(fpsRange));
            }
            // No range covered cameraMaxFps, so the range with the highest maximum is used.
            if(maxFps == Integer.MAX_VALUE){
                maxFps = backMaxFps;
            }
            // A minimum of zero also falls back to that highest range's minimum.
            if(minFps == 0){
                minFps = backMinFps;
            }
            parameters.setPreviewFpsRange(minFps, maxFps);
            Log.i(TAG, "Selected FPS range: "+minFps+"-"+maxFps);
            // The display orientation comes from the real screen rotation; the simulated rotation
            // is handled separately below.
            int threadOrientation = mCameraHelper.getCameraDisplayOrientation(mActivity, id, screenRotation);
            Log.i(TAG, "CameraRotation: " + threadOrientation + " ScreenRotation:" + screenRotation);
            CameraHelper.CameraInfo2 info2 = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(id, info2);
            boolean cameraFacingFront = (id == CAMERA_FRONT);
            mGPUImage.setUpCamera(mCameraInstance, threadOrientation, cameraFacingFront, false);
            if(useSimulatedScreenRotation){
                simulatedCameraRotation = mCameraHelper.getCameraDisplayOrientationValue(simulatedScreenRotation);
                Log.i(TAG, "Simulated CameraRotation: " + simulatedCameraRotation + " ScreenRotation:" + simulatedScreenRotation);
            }

        }

        /**
         * Any exception from opening the camera is logged, and null is returned.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * The preview callback is cleared before release so no frame arrives on a released camera.
         */
        private void releaseCamera() {
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }
}
