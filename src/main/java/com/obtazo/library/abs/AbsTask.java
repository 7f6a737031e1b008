/*
 * Runs one HTTP request per start() on a pooled thread and reports the parsed reply, a failure or
 * a cancel to two listener sets. Every start and cancel takes a new runId, and a run's thread
 * carries its own id. A result is reported only while that id is still runId, and reportedRun
 * makes sure each run reports once. With needLast or needOnlyLast, a reply cached on disk is
 * delivered before the request and replaced after a good one. The progress dialog is created and
 * dismissed only inside runnables posted to the main thread.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.util.DigestUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An HTTP request on a worker thread whose JSON reply becomes a T for the listeners.
 * The url is getRequesturl() + getApiMethodName() (an absolute method name is used as is), the
 * parameters are the request's body, the headers come from initHeaders().
 * Listeners added with addListener hear on the main thread, those added with
 * addListenerWithOutPost on the worker thread. Each start() is one run; cancel() ends the
 * current run, whose result is then dropped.
 */
public abstract class AbsTask<T> {

    /**
     * Headers sent with every task (those of initHeaders() unless overridden).
     */
    protected static HashMap<String, String> headers;

    /**
     * User-facing task: its failures are toasted (see needFailedToast) and it shows the
     * progress dialog of progressDialogType.
     */
    public boolean needToast;
    /**
     * Toast the failure message when needToast is set.
     */
    public boolean needFailedToast = true;
    /**
     * Keep the last reply and hand it to the listeners at the next start, before the request.
     */
    public boolean needLast;
    /**
     * Use the kept last reply only, without a request, when there is one.
     */
    public boolean needOnlyLast;
    /**
     * Send the request once more when it fails for the network.
     */
    public boolean needRestart;

    /**
     * false sends no headers: start passes null to the request.
     */
    protected boolean needHeader = true;
    /**
     * 0: no progress dialog, 1: a progress dialog over the activity that started the task.
     */
    protected int progressDialogType;
    protected AbsRequest request;
    protected HttpManger.MethodType method_type = HttpManger.MethodType.post;
    protected Context context;

    /**
     * Copy-on-write sets let listeners be added from any thread while another thread iterates
     * them, and a listener added twice is kept once.
     */
    private final Set<OnTaskCompleteListener<T>> listeners = new CopyOnWriteArraySet<OnTaskCompleteListener<T>>();
    private final Set<OnTaskCompleteListener<T>> listenersWithOutPost = new CopyOnWriteArraySet<OnTaskCompleteListener<T>>();
    /**
     * The run id of the worker thread now executing, so that failed() called from that thread is
     * charged to its own run even after a newer start.
     */
    private final ThreadLocal<Integer> runOfThread = new ThreadLocal<Integer>();
    private volatile int runId;
    /**
     * The last run that reported completion, failure or cancel; it is checked and set under the
     * same lock, so a run reports only once.
     */
    private volatile int reportedRun = -1;
    /**
     * Not captured per run: start sets it together with the run's id, and execute and deliver read
     * it later.
     */
    private volatile boolean loadMore;
    private ProgressDialog progressDialog;

    public AbsTask(Context context, AbsRequest request) {
        this(context, request, null);
    }

    public AbsTask(Context context, AbsRequest request, OnTaskCompleteListener<T> listener) {
        this.context = context;
        this.request = request;
        addListener(listener);
        // Runs after AbsTask's own fields are set but before a subclass's field initializers,
        // which overwrite anything init stores in those fields.
        init();
    }

    /**
     * Called from the constructor: subclasses set the flags here.
     */
    protected void init() {
    }

    protected abstract String getApiMethodName();

    protected abstract T praseJson(JSONObject jsonObject) throws Throwable;

    protected String getRequesturl() {
        return "";
    }

    protected HashMap<String, String> initHeaders() {
        return headers;
    }

    /**
     * Turns the reply into the result; null means the task has reported a failure or cancel itself.
     */
    protected T handleResponse(String result) throws Throwable {
        return praseJson(new JSONObject(result));
    }

    protected String getUrl() {
        String method = getApiMethodName();
        if (method.startsWith("http://") || method.startsWith("https://")) {
            return method;
        }
        String base = getRequesturl();
        // A null base gives the method name alone.
        return base == null ? method : base + method;
    }

    public void addListener(OnTaskCompleteListener<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addListenerWithOutPost(OnTaskCompleteListener<T> listener) {
        if (listener != null) {
            listenersWithOutPost.add(listener);
        }
    }

    public void start() {
        start(false);
    }

    /**
     * @param isLoadMore the result goes to onTaskLoadMoreComplete (a next page)
     */
    public void start(boolean isLoadMore) {
        final int id;
        synchronized (this) {
            // Taking the id and setting loadMore under one lock keeps the two paired when start is
            // called from several threads.
            id = ++runId;
            loadMore = isLoadMore;
        }
        // Posted with this run's id, so no dialog appears if the run ended or was superseded
        // before the main thread gets to it.
        showProgressDialog(id);
        // the headers as they are at the start (a logout clears the user before the worker runs)
        final HashMap<String, String> h = needHeader ? initHeaders() : null;
        ThreadPoolManager.cacheExecute(new Runnable() {
            @Override
            public void run() {
                // Records the run on the worker thread for failed(); it is removed afterwards so
                // the thread carries no run id once this work ends.
                runOfThread.set(id);
                try {
                    execute(id, h);
                } finally {
                    runOfThread.remove();
                }
            }
        });
    }

    /**
     * Ends the current run: its result is dropped and the listeners hear onTaskCancel.
     */
    public void cancel() {
        final int id;
        synchronized (this) {
            // The new id supersedes the running one, so its late reply is dropped; marking the new
            // id reported also keeps failed() from reporting for it.
            id = ++runId;
            reportedRun = id;
        }
        for (OnTaskCompleteListener<T> l : listenersWithOutPost) {
            l.onTaskCancel();
        }
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                for (OnTaskCompleteListener<T> l : listeners) {
                    l.onTaskCancel();
                }
            }
        });
    }

    private void execute(int id, HashMap<String, String> h) {
        File last = needLast || needOnlyLast ? getLastFile() : null;
        // A load-more run never reads the cached reply. A cached reply that parses to non-null is
        // handed over only while the run is still current; a read or parse error is printed and
        // the request goes ahead.
        if (last != null && last.exists() && !loadMore) {
            try {
                T t = handleResponse(readFile(last));
                if (t != null && id == runId) {
                    // With needOnlyLast the cached result is final: it completes the run and no
                    // request is sent.
                    if (needOnlyLast) {
                        complete(id, t);
                        return;
                    }
                    // Delivered as a preview: last=false keeps the progress dialog up and leaves
                    // the run unreported, so the request's own result still follows.
                    deliver(id, t, false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        String reply;
        try {
            reply = request(h);
        } catch (IOException e) {
            e.printStackTrace();
            // One retry only, only for network errors (an HttpException is a reply from the
            // server) and only while the run is current; a second failure is reported.
            if (needRestart && !(e instanceof HttpManger.HttpException) && id == runId) {
                try {
                    reply = request(h);
                } catch (IOException again) {
                    requestFailed(again);
                    return;
                }
            } else {
                requestFailed(e);
                return;
            }
        }
        // The run was superseded or cancelled while waiting, so its reply is dropped without any
        // report.
        if (id != runId) {
            return;
        }
        try {
            T t = handleResponse(reply);
            if (t != null) {
                // The reply is cached only when it parsed to a result, so a bad reply never
                // replaces a good one.
                if (last != null) {
                    writeFile(last, reply);
                }
                complete(id, t);
            } else if (reportedRun != id) {
                // A null result with no report yet means handleResponse gave up without calling
                // failed itself, so the failure is reported here with code 0 and a null message.
                failed(null, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any parse or handling error becomes a failure with code -2, carrying a fixed message
            // for a JSONException and the exception's own message otherwise.
            failed(e instanceof JSONException ? "数据解析错误" : String.valueOf(e.getMessage()), -2);
        }
    }

    private String request(HashMap<String, String> h) throws IOException {
        HashMap<String, String> body = request != null ? request.getBody(context) : null;
        return HttpManger.request(getUrl(), method_type, h, body);
    }

    private void requestFailed(IOException e) {
        // An HttpException is reported with its own code; any other IOException is a network
        // failure with code -1.
        if (e instanceof HttpManger.HttpException) {
            failed("服务器错误", ((HttpManger.HttpException) e).code);
        } else {
            failed("网络连接失败，请检查网络", -1);
        }
    }

    private void complete(int id, T t) {
        synchronized (this) {
            // The check and the mark form one locked step, so a cancel or a second report cannot
            // slip in between them.
            if (id != runId || reportedRun == id) {
                return;
            }
            reportedRun = id;
        }
        deliver(id, t, true);
    }

    private void deliver(final int id, final T t, final boolean last) {
        final boolean more = loadMore;
        for (OnTaskCompleteListener<T> l : listenersWithOutPost) {
            if (more) {
                l.onTaskLoadMoreComplete(t);
            } else {
                l.onTaskComplete(t);
            }
        }
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                if (last) {
                    dismissProgressDialog();
                }
                // Rechecked on the main thread: a cancel or new start between posting and running
                // drops this result for the main-thread listeners, although the worker-side
                // listeners have already heard it.
                if (id != runId) {
                    return;
                }
                for (OnTaskCompleteListener<T> l : listeners) {
                    if (more) {
                        l.onTaskLoadMoreComplete(t);
                    } else {
                        l.onTaskComplete(t);
                    }
                }
            }
        });
    }

    /**
     * Reports a failure of the current run (once; later reports of the run are dropped).
     */
    protected void failed(final String msg, final int code) {
        Integer own = runOfThread.get();
        final int id;
        synchronized (this) {
            // On a run's own thread the run is known; called from any other thread, failed()
            // applies to the latest run.
            id = own != null ? own : runId;
            if (id != runId || reportedRun == id) {
                return;
            }
            reportedRun = id;
        }
        for (OnTaskCompleteListener<T> l : listenersWithOutPost) {
            l.onTaskFailed(msg, code);
        }
        if (needToast && needFailedToast) {
            ToastUtil.showErrorToast(msg);
        }
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (id != runId) {
                    return;
                }
                for (OnTaskCompleteListener<T> l : listeners) {
                    l.onTaskFailed(msg, code);
                }
            }
        });
    }

    private void showProgressDialog(final int id) {
        if (progressDialogType <= 0 || !needToast || !(context instanceof Activity)) {
            return;
        }
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                Activity a = (Activity) context;
                // One dialog at a time: a later run reuses the dialog already showing, and a
                // finishing activity gets none.
                if (id != runId || reportedRun == id || a.isFinishing() || progressDialog != null) {
                    return;
                }
                progressDialog = new ProgressDialog(a);
                progressDialog.setMessage("请稍候...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleared before cancel(), so the dismiss that cancel posts does not touch
                        // a dialog that is already closing.
                        progressDialog = null;
                        cancel();
                    }
                });
                progressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    /**
     * Where the last reply of this task, url and body is kept.
     */
    private File getLastFile() {
        try {
            HashMap<String, String> body = request != null ? request.getBody(context) : null;
            // The parameters go through a TreeMap so their order does not matter: a body {b=2,
            // a=1} appends "{a=1, b=2}" to the class name and url, and the MD5 of the whole string
            // names the file.
            String key = getClass().getName() + getUrl() + (body == null ? "" : new TreeMap<String, String>(body));
            File dir = new File(AbsApplication.getInstance().getCacheDir(), "task_last");
            dir.mkdirs();
            return new File(dir, DigestUtil.getMD5Str(key));
        } catch (Exception e) {
            // Any failure gives null, which turns caching off for the run.
            e.printStackTrace();
            return null;
        }
    }

    private static String readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // The array is sized from the file's length, and the loop reads until the array is
            // full or the stream ends, since one read may return fewer bytes.
            byte[] b = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) {
                off += n;
            }
            return new String(b, 0, off, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeFile(File f, String s) {
        // A failed write is only printed, so it cannot turn a good result into a failure in
        // execute's catch.
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(s.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
