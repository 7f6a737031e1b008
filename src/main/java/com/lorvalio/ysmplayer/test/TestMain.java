/*
 * Runs the device test as one background job and reports its progress. startTest launches an
 * AsyncTask that fills a TestResult step by step: build info, system info, the audio test, then
 * the video test, raising the result's severity after each test and reporting steps 1 through 7.
 * stopTest only clears testRunning; the task checks it before each test and at the end, and
 * returns "cancelled" early. The test objects are created on the task's thread, so getters may see
 * them as null until then.
 */
package com.lorvalio.ysmplayer.test;

import android.content.Context;
import android.os.AsyncTask;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class TestMain{

    /**
     * onTestStart and onTestProgress are called on the background thread; onTestStop comes from
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private TestMainCallback testCallback;
    private Context context;
    private SurfaceView mSurfaceview;
    /**
     * True from startTest until stopTest or the current task's onPostExecute clears it; the task
     * polls it to stop early.
     */
    private boolean testRunning;
    private TestResult result;
    private int totalTestSteps;
    private String videoOutputPath;

    private AudioEncodingTest aeTest;
    private VideoEncodingTest veTest;
    private BackgroundTeskTask currentTask;

    public TestMain() {
        this.mSurfaceview = null;
        this.testRunning = false;
        // Matches the highest step passed to reportStep, so callers can show progress as step / 7.
        this.totalTestSteps = 7;
        this.videoOutputPath = null;
    }

    public void setTestCallback(TestMainCallback callback) {
        this.testCallback = callback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSurfaceView(SurfaceView surfaceview) {
        this.mSurfaceview = surfaceview;
    }

    public void setVideoOutputPath(String path) {
        // Ensures a trailing slash: "out/dir" becomes "out/dir/", so file names can be appended
        // directly.
        if (!path.endsWith("/")) {
            this.videoOutputPath = path + "/";
        } else {
            this.videoOutputPath = path;
        }
    }

    public boolean startTest() {
        // A second call while running starts nothing and still returns true.
        if (this.testRunning) {
            return this.testRunning;
        }

        this.testRunning = true;
        // 所有的操作都放到后台线程执行,此之前可能还需要加一些测试信息(如: 非主线程中)
        this.currentTask = new BackgroundTeskTask();
        this.currentTask.execute();
        return true;
    }

    public void stopTest() {
        if (!this.testRunning) return;

        // The task notices this only at its checkpoints, so a test already under way runs to
        // completion; AudioEncodingTest.stopTest does nothing.
        this.testRunning = false;
        // 后台任务可能尚未创建测试对象:
        if (null != this.aeTest) {
            this.aeTest.stopTest();
        }
        if (null != this.veTest) {
            this.veTest.stopTest();
        }
    }

    // 获取测试相关信息:
    public int getTotalTestSteps() {
        return this.totalTestSteps;
    }

    public TestResult getTestResult() {
        return this.result;
    }

    public List<String> getTestLogs(int maxCount) {
        // Both tests are created only inside the background task, so a test that has not been
        // created yet contributes no logs.
        AudioEncodingTest audioTest = this.aeTest;
        VideoEncodingTest videoTest = this.veTest;
        List<String> audioLogs = (null != audioTest)
                ? audioTest.getLogger().getLogs(maxCount) : new ArrayList<String>();
        List<String> videoLogs = (null != videoTest)
                ? videoTest.getLogger().getLogs(maxCount) : new ArrayList<String>();
        // 合并日志:
        List<String> totalLogs = new ArrayList<String>(
                audioLogs.size() + videoLogs.size());
        totalLogs.addAll(audioLogs);
        totalLogs.addAll(videoLogs);
        return totalLogs;
    }

    // 内部步骤递增方法:
    private void reportStep(int step) {
        if (null != this.testCallback) {
            this.testCallback.onTestProgress(step);
        }
    }

    // 后台线程任务:
    private class BackgroundTeskTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            //[1]. 汇报开始测试

            if (null != TestMain.this.testCallback) {
                TestMain.this.testCallback.onTestStart();
            }

            // 初始化:
            TestMain.this.result = new TestResult();

            //[2]. 获取操作系统和Android版本信息:
            TestMain.this.reportStep(1);
            OsBuildInfo osInfo = InfomationBuilder.getOsBuildInfo();
            TestMain.this.result.setOsBuildInfo(osInfo);

            //[3]. 获取系统静态信息:
            TestMain.this.reportStep(2);
            SystemInfo sysInfo = InfomationBuilder.getSystemInfo(TestMain.this.context);
            TestMain.this.result.setSystemInfo(sysInfo);

            //[4]. 进行音频测试:
            TestMain.this.reportStep(3);
            // A stop before this checkpoint skips both tests, leaving result with only build and
            // system info.
            if (!TestMain.this.testRunning) return "cancelled";
            TestMain.this.aeTest = new AudioEncodingTest();
            int severity = TestMain.this.aeTest.startTest();
            TestMain.this.reportStep(4);
            TestMain.this.result.upgradeSeverity(severity);
            AudioInfo audioInfo = TestMain.this.aeTest.getAudioInfo();
            TestMain.this.result.setAudioInfo(audioInfo);

            //[5]. 进行视频测试:
            TestMain.this.reportStep(5);
            if (!TestMain.this.testRunning) return "cancelled";
            TestMain.this.veTest = new VideoEncodingTest();
            TestMain.this.veTest.setSurfaceView(TestMain.this.mSurfaceview);
            TestMain.this.veTest.setVideoOutputPath(TestMain.this.videoOutputPath);
            severity = TestMain.this.veTest.startTest();
            TestMain.this.reportStep(6);
            TestMain.this.result.upgradeSeverity(severity);
            VideoInfo videoInfo = TestMain.this.veTest.getVideoInfo();
            TestMain.this.result.setVideoInfo(videoInfo);
            TestMain.this.reportStep(7);
            // A stop during the video test still leaves a filled result; only the returned string
            // changes.
            if (!TestMain.this.testRunning) return "cancelled";

            return "ok";
        }

        @Override
        protected void onPostExecute(String ok) {
            // 汇报测试结束:
            if (null != TestMain.this.testCallback) {
                TestMain.this.testCallback.onTestStop();
            }
            // Only the latest task clears the flag: after a stop and a new start, the older task
            // finishing late must not mark the new run as stopped.
            if (TestMain.this.currentTask == this) {
                TestMain.this.testRunning = false;
            }
        }
    }

}
