package com.pelvomex.yidengtv.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelvomex.yidengtv.base.G;

/**
 * Shows a toast from any thread. A call for a finishing activity, or one that fails, is dropped
 * instead of crashing the app.
 */
public final class SafeToast {

    private SafeToast() {
    }

    public static void show(Context context, String message, int duration) {
        if (context == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(context, message, duration));
            return;
        }
        // A finishing activity's window is going away; the application context outlives it.
        Context target = context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())
                ? context.getApplicationContext() : context;
        try {
            Toast.makeText(target, message, duration).show();
        } catch (RuntimeException e) {
            Log.w(G.TAG, "Toast 显示失败: " + e.getMessage());
        }
    }
}
