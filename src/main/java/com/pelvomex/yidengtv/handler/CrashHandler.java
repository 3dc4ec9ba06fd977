/*
 * Catches uncaught exceptions for the whole process once init has installed it. On a crash it
 * builds a length-capped text report with the report id, time, app version, OS, device, thread and
 * stack trace. CrashLogStore saves the report as a JSON file before the process ends. If that
 * fails, a stack-only fallback goes into SharedPreferences under one key, and only while that key
 * is absent. Control then passes to the previously installed default handler, or the process kills
 * itself.
 */
package com.pelvomex.yidengtv.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.pelvomex.yidengtv.request.CrashReportRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  private static final CrashHandler INSTANCE = new CrashHandler();

  public static final String SP_NAME = "CrashLogInfo";
  public static final String KEY_CRASH_INFO = "last_crash_trace";

  private Context context;
  private Thread.UncaughtExceptionHandler defaultHandler;
  private CrashLogStore store;

  private CrashHandler() {
  }

  /**
   * 获取单例
   */
  public static CrashHandler getInstance() {
    return INSTANCE;
  }

  /**
   * 初始化
   */
  public synchronized void init(Context context) {
    // A second init returns early, so the handler is never installed twice and never captures
    // itself as the previous handler.
    if (this.context != null) return;
    this.context = context.getApplicationContext();
    store = new CrashLogStore(new File(this.context.getNoBackupFilesDir(), "tv-crash-pending"));
    // The previous handler is captured before replacing it, so the finally block can still hand
    // the crash on.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    CrashReportRequest request = null;
    String crashInfo = null;
    try {
      // 创建请求体
      request = new CrashReportRequest();
      // 设置操作方法名
      request.Act = "AddCrash";
      // The random UUID becomes the file name, and CrashLogStore.save checks it with
      // UUID.fromString.
      request.ReportId = UUID.randomUUID().toString();

      // 将堆栈跟踪信息转换为字符串
      LimitedWriter stringWriter = new LimitedWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      printWriter.println("【报告ID】" + request.ReportId);
      printWriter.println("【崩溃时间】"
          + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.CHINA).format(new Date()));
      // getPackageInfo can throw NameNotFoundException, which leads to the fallback path with
      // crashInfo still null.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      printWriter.println("【APP】" + context.getPackageName() + " " + packageInfo.versionName);
      printWriter.println("【系统】Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT);
      printWriter.println("【设备】" + Build.MANUFACTURER + " " + Build.MODEL);
      printWriter.println("【线程】" + (t == null ? "unknown" : t.getName()));
      if (e != null) e.printStackTrace(printWriter);
      printWriter.flush();
      // crashInfo is set only once the whole report is built. If save fails after this point, the
      // fallback stores the full report instead of a stack-only one.
      crashInfo = stringWriter.toString();
      request.LogContent = crashInfo;

      // 先持久化，再结束进程
      store.save(request);
    } catch (Throwable reportError) {
      Log.e("YiDengTvErr", "闪退日志本地保存失败：" + reportError.getClass().getSimpleName());
      try {
        // 报告内容未生成时，记录仅含堆栈的备用报告
        if (crashInfo == null) {
          LimitedWriter stringWriter = new LimitedWriter();
          PrintWriter printWriter = new PrintWriter(stringWriter);
          printWriter.println("【备用崩溃报告】记录时间戳：" + System.currentTimeMillis());
          if (e != null) e.printStackTrace(printWriter);
          printWriter.flush();
          crashInfo = stringWriter.toString();
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // If an unsent fallback already exists, the new one is dropped. commit is synchronous, so
        // the write finishes before the process dies.
        if (!sp.contains(KEY_CRASH_INFO)
            && !sp.edit().putString(KEY_CRASH_INFO, CrashLogStore.sanitize(crashInfo)).commit()) {
          Log.e("YiDengTvErr", "备用崩溃报告保存失败");
        }
      } catch (Throwable fallbackError) {
        Log.e("YiDengTvErr", "备用记录不可用：" + fallbackError.getClass().getSimpleName());
      }
    } finally {
      // 保持原有的默认处理逻辑
      if (defaultHandler != null && defaultHandler != this) {
        defaultHandler.uncaughtException(t, e);
      } else {
        // 杀死当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1); // 确保进程退出
      }
    }
  }

  private static final class LimitedWriter extends Writer {
    private final StringBuilder value = new StringBuilder();

    @Override
    public void write(char[] cbuf, int off, int len) {
      // The cap is 65536 − 1000 = 64536 characters. With 64000 already held, a 1000-character
      // write keeps only 536, and any later writes are dropped.
      int remaining = CrashLogStore.MAX_CHARS - 1000 - value.length();
      if (remaining > 0) {
        value.append(cbuf, off, Math.min(len, remaining));
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
      return value.toString();
    }
  }
}
