/*
 * Uploads queued crash reports in the background to a host whose address is read from stored app
 * data. start builds one HTTP client, one store over the no-backup folder "tv-crash-pending" and
 * one upload task, and schedules that task on a single thread; requestUpload adds one extra run of
 * the same task on that thread. Each run first moves a legacy crash string from CrashHandler's
 * preferences into the store, then posts each pending report as JSON. A report leaves the queue
 * only when isAcknowledged matches the reply's Status and ReportId. Each outcome is logged and
 * saved under "CrashUploadStatus".
 */
package com.pelvomex.yidengtv.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.request.CrashReportRequest;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.TvSessionManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class CrashReportUploader {
    private static ScheduledExecutorService executor;
    private static Runnable uploadTask;
    /**
     * At most one immediate run waits at a time. Requests that arrive while one is queued fold
     * into it, and the flag is cleared in a finally block after that run.
     */
    private static final AtomicBoolean immediateQueued = new AtomicBoolean();
    /**
     * Only ever set to true in this class, so later start calls keep the first call's client and
     * store.
     */
    private static boolean started;
    private CrashReportUploader() { }
    public static synchronized void start(Context context) {
        if (started) return;
        // The application context is kept so the long-lived task does not hold the caller's
        // context.
        Context appContext = context.getApplicationContext();
        // With redirects off, a 3xx reply is not successful, so the report stays queued.
        OkHttpClient client = TvSessionManager.createHttpClient(appContext).newBuilder()
            .callTimeout(15, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
        CrashLogStore store = new CrashLogStore(new File(appContext.getNoBackupFilesDir(), "tv-crash-pending"));
        // Everything is caught inside the task because an exception escaping a
        // scheduleWithFixedDelay task would cancel all later runs.
        uploadTask = () -> {
            try { uploadPending(appContext, client, store); }
            catch (Exception | LinkageError e) { recordStatus(appContext, "补传失败：" + e.getClass().getSimpleName()); }
        };
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 5 seconds after start, and each next run comes 60 seconds after the
        // previous one ends. Both timed and immediate runs share one thread, so they never
        // overlap.
        executor.scheduleWithFixedDelay(uploadTask, 5, 60, TimeUnit.SECONDS);
        started = true;
    }
    public static synchronized void requestUpload(Context context) {
        start(context);
        if (!immediateQueued.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try { uploadTask.run(); } finally { immediateQueued.set(false); }
        });
    }
    private static void recordStatus(Context context, String state) {
        Log.i("YiDengTvErr", state);
        try {
            context.getSharedPreferences("CrashUploadStatus", Context.MODE_PRIVATE).edit()
                .putString("LastState", state).putLong("LastTime", System.currentTimeMillis()).apply();
        } catch (RuntimeException ignored) { Log.w("YiDengTvErr", "补传诊断状态保存失败"); }
    }
    private static void uploadPending(Context context, OkHttpClient client, CrashLogStore store) throws Exception {
        // The name-based UUID comes from the legacy text's bytes, so the same text gets the same
        // ReportId on every retry. The key is removed only after save succeeds; on IOException it
        // stays and migration repeats on the next run.
        SharedPreferences old = context.getSharedPreferences(CrashHandler.SP_NAME, Context.MODE_PRIVATE);
        String oldContent = old.getString(CrashHandler.KEY_CRASH_INFO, "");
        if (oldContent != null && !oldContent.isEmpty()) {
            CrashReportRequest migrated = new CrashReportRequest();
            migrated.Act = "AddCrash"; migrated.ReportId = UUID.nameUUIDFromBytes(oldContent.getBytes(StandardCharsets.UTF_8)).toString();
            migrated.LogContent = oldContent;
            try { store.save(migrated); old.edit().remove(CrashHandler.KEY_CRASH_INFO).commit(); }
            catch (IOException ignored) { Log.w("YiDengTvErr", "旧版日志暂未迁移，保留原记录并优先补传队列"); }
        }
        String hostIp = DataHelper.GetData(context, G.SPFile, G.HostIp);
        File[] pending = store.pending();
        // An empty queue returns without recording any status.
        if (pending.length == 0) return;
        // Without a host address or a session, nothing is sent. The pending count is recorded and
        // the next run tries again.
        if (hostIp == null || hostIp.trim().isEmpty() || TvSessionManager.get(context).isEmpty()) {
            recordStatus(context, "待传" + pending.length + "份，等待连接NAS并取得电视会话"); return;
        }
        Gson gson = new Gson();
        for (File item : pending) {
            CrashReportRequest request;
            try { request = store.read(item); }
            catch (Exception e) { Log.w("YiDengTvErr", "本地报告损坏，保留文件待排查"); continue; }
            Request httpRequest = new Request.Builder()
                .url(new ApiUrlManage(hostIp).UploadCrash())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(request)))
                .build();
            try (Response response = client.newCall(httpRequest).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    if (isAcknowledged(response.body().string(), request.ReportId)) {
                        store.acknowledge(item); recordStatus(context, "报告已获NAS落盘确认并移出本地队列：" + request.ReportId);
                    } else {
                        // Any unconfirmed or failed reply ends the whole run. For example, with
                        // three pending files where the second gets HTTP 500, the first is
                        // acknowledged and the second and third wait for the next run.
                        recordStatus(context, "服务端未确认报告ID，本地报告保留；请核对NAS版本"); return;
                    }
                } else { recordStatus(context, "日志补传HTTP " + response.code() + "，本地报告保留等待重试"); return; }
            }
        }
    }
    /**
     * Returns true only for a JSON object whose Status equals G.SUCCESS_CODE and whose ReportId
     * equals expectedId. For example, a reply echoing ReportId "abc" while "abd" was expected
     * gives false. An empty body parses to null, and malformed JSON, non-string fields or a null
     * expectedId throw RuntimeException; all of these give false.
     */
    static boolean isAcknowledged(String body, String expectedId) {
        try {
            JsonObject result = new Gson().fromJson(body, JsonObject.class);
            return result != null && result.has("Status") && G.SUCCESS_CODE.equals(result.get("Status").getAsString())
                && result.has("ReportId") && expectedId.equals(result.get("ReportId").getAsString());
        } catch (RuntimeException e) { return false; }
    }
}
