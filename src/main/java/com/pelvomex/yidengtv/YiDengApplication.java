/*
 * Application entry point that installs the crash handler first thing in onCreate, so crashes from
 * then on are caught.
 */
package com.pelvomex.yidengtv;

import android.app.Application;

import com.pelvomex.yidengtv.handler.CrashHandler;

public class YiDengApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 尽早接管未捕获异常，保存闪退报告，连接NAS后补传
        CrashHandler.getInstance().init(this);
    }
}
