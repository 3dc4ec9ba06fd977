package com.pelvomex.yidengtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvomex.yidengtv.utils.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void discoveryWithoutAddressSwitchesToManualForm() throws Exception {
        // A saved address that accepts but never answers keeps discovery busy until its timeout.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String saved = "127.0.0.1:" + silent.getLocalPort();
        DataHelper.SetData(RuntimeEnvironment.getApplication(), "easywait", "HostIp", saved);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        assertEquals(ContextCompat.getColor(activity, R.color.color_tv_focus), accent.data);
        assertTrue(find(activity, "正在查找易等 NAS").isShown());
        assertTrue(find(activity, "正在连接上次使用的 NAS " + saved + "…").isShown());

        TextView manualTitle = find(activity, "请输入服务器的IP地址");
        for (int i = 0; i < 500 && !manualTitle.isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("未发现易等 NAS，请手动输入服务器地址", manualTitle.getText().toString());
        assertTrue(manualTitle.isShown());
        silent.close();
    }

    /** The view showing exactly this text, visible or not. */
    static TextView find(Activity activity, String text) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
