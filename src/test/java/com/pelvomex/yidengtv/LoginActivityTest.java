/*
 * Covers how LoginActivity reaches a NAS. Discovery through the saved address or a subnet scan
 * leads to MainActivity and saves the address found. When discovery fails, the screen falls back
 * to a manual form with five boxes. The form's input checks and each server reply are mapped to
 * their own toast. Most tests use TestNas or fixedReplies servers on loopback, and idleUntil waits
 * for the asynchronous results.
 */
package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.TestNas.find;
import static com.pelvomex.yidengtv.TestNas.follow;
import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvomex.yidengtv.utils.DataHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void discoveryWithoutAddressSwitchesToManualForm() throws Exception {
        TestNas.resetStatics();
        // A saved address that accepts but never answers keeps discovery busy until its timeout.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String saved = "127.0.0.1:" + silent.getLocalPort();
        TestNas.saveHost(saved);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        // The theme's accent colour must be the TV focus colour.
        assertEquals(ContextCompat.getColor(activity, R.color.color_tv_focus), accent.data);
        assertTrue(find(activity, "正在查找易等 NAS").isShown());
        // The status line quotes the saved address, as NasDiscoveryManager reports it before
        // probing.
        assertTrue(find(activity, "正在连接上次使用的 NAS " + saved + "…").isShown());

        TextView manualTitle = find(activity, "请输入服务器的IP地址");
        // The manual form appears only after discovery gives up. Its title then carries the
        // not-found text.
        idleUntil(manualTitle::isShown);
        assertEquals("未发现易等 NAS，请手动输入服务器地址", manualTitle.getText().toString());
        silent.close();
    }

    @Test
    public void freshInstallFindsNasByScanningThenConnectsThroughSavedAddress() throws Exception {
        try (TestNas nas = TestNas.start(TestNas.mediaFolder(temp.getRoot()), true, "127.0.0")) {
            // The TV's address sets the scan prefix to "127.0.0.", so the scan reaches
            // TestNas.SCAN_HOST on loopback.
            TestNas.setTvAddress("127.0.0.50");
            Robolectric.buildActivity(LoginActivity.class).setup();
            follow(MainActivity.class);
            assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
            // The address found by the scan is stored under HostIp with port 5168.
            assertEquals(TestNas.SCAN_HOST + ":5168", DataHelper.GetData(
                    RuntimeEnvironment.getApplication(), "easywait", "HostIp"));

            // The next start, with no network address to scan, connects through the saved one.
            TestNas.followed.pause().stop().destroy();
            TestNas.setTvAddress("0.0.0.0");
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertTrue(TestNas.texts(again).toString(), TestNas.texts(again).stream()
                    .anyMatch(t -> t.contains(TestNas.SCAN_HOST + ":5168")));
            follow(MainActivity.class);
        }
    }

    @Test
    public void manualFormChecksInputAndReportsEachFailure() throws Exception {
        LoginActivity activity = startManual();
        EditText[] boxes = boxes(activity);
        Button confirm = (Button) find(activity, "确 认");
        // The port box starts filled with the default NAS port.
        assertEquals("5168", boxes[4].getText().toString());
        boxes[3].setText("");
        confirm.performClick();
        assertEquals("请补全IP地址和端口", ShadowToast.getTextOfLatestToast());
        // 70000 is above 65535, so it is rejected before any connection is tried.
        type(boxes, "127.0.0.1", 70000);
        confirm.performClick();
        assertEquals("端口应为1到65535之间的数字", ShadowToast.getTextOfLatestToast());
        // The button label did not change to its connecting text, which shows no request went out.
        assertEquals("确 认", confirm.getText().toString());

        // Nothing answers on a closed port.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The socket is bound and closed again to get a free local port that nothing listens on.
        closed.close();
        type(boxes, "127.0.0.1", closed.getLocalPort());
        confirm.performClick();
        assertEquals("连接中…", confirm.getText().toString());
        idleUntil(() -> "连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the button is enabled again with its original label, so the user can
        // retry.
        assertTrue(confirm.isEnabled());
        assertEquals("确 认", confirm.getText().toString());

        // A NAS that lets only another network's TVs in refuses with its message.
        try (TestNas refusing = TestNas.start(temp.newFolder(), false, "10.9.8")) {
            type(boxes, "127.0.0.1", port(refusing.address));
            confirm.performClick();
            idleUntil(() -> "仅允许同一局域网内的电视连接此NAS".equals(ShadowToast.getTextOfLatestToast()));
        }
        try (TestNas nas = TestNas.start(TestNas.mediaFolder(temp.newFolder()), false, "127.0.0")) {
            type(boxes, "127.0.0.1", port(nas.address));
            confirm.performClick();
            follow(MainActivity.class);
        }
    }

    @Test
    public void sessionRefusalWithoutMessageShowsLanHint() throws Exception {
        // Status 403 inside a 200 reply, with no message, must give the generic same-network hint.
        HttpServer nas = TestNas.fixedReplies("/Api/TV/Session", 200, "{\"status\":\"403\"}");
        connectManually(nas);
        idleUntil(() -> "仅允许连接同一局域网内的NAS".equals(ShadowToast.getTextOfLatestToast()));
        nas.stop(0);
    }

    @Test
    public void accessCheckTellsAuthorizationFromServiceFailures() throws Exception {
        String session = "{\"status\":\"200\",\"tvSession\":\"abc\"}";
        // The session succeeds, but the files API answers 403, which must be reported as an
        // authorization failure.
        HttpServer forbidden = TestNas.fixedReplies("/Api/TV/Session", 200, session,
                "/Api/FilesManage", 403, "{}");
        LoginActivity activity = connectManually(forbidden);
        idleUntil(() -> "TV访问授权失败，请确认电视和NAS处于同一局域网".equals(ShadowToast.getTextOfLatestToast()));
        forbidden.stop(0);

        // Status 500 from the same API must be reported as a service failure, not an authorization
        // one.
        HttpServer broken = TestNas.fixedReplies("/Api/TV/Session", 200, session,
                "/Api/FilesManage", 500, "{}");
        type(boxes(activity), "127.0.0.1", broken.getAddress().getPort());
        ((Button) find(activity, "确 认")).performClick();
        idleUntil(() -> "NAS服务暂时无法访问，请检查服务状态".equals(ShadowToast.getTextOfLatestToast()));
        broken.stop(0);
    }

    /**
     * Static state is cleared and the TV address is set to 0.0.0.0. The method then waits until
     * the confirm button shows, which means the manual form is up.
     */
    private LoginActivity startManual() throws Exception {
        TestNas.resetStatics();
        TestNas.setTvAddress("0.0.0.0");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> find(activity, "确 认").isShown());
        return activity;
    }

    private LoginActivity connectManually(HttpServer nas) throws Exception {
        LoginActivity activity = startManual();
        type(boxes(activity), "127.0.0.1", nas.getAddress().getPort());
        ((Button) find(activity, "确 认")).performClick();
        return activity;
    }

    /**
     * The five boxes sit in the second child of the confirm button's parent, at child indices 0,
     * 2, 4, 6 and 8. The children between them are skipped.
     */
    private static EditText[] boxes(LoginActivity activity) {
        View confirm = find(activity, "确 认");
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) confirm.getParent()).getChildAt(1);
        return new EditText[]{(EditText) row.getChildAt(0), (EditText) row.getChildAt(2),
                (EditText) row.getChildAt(4), (EditText) row.getChildAt(6), (EditText) row.getChildAt(8)};
    }

    private static void type(EditText[] boxes, String ip, int port) {
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) boxes[i].setText(parts[i]);
        boxes[4].setText(String.valueOf(port));
    }

    private static int port(String address) {
        return Integer.parseInt(address.substring(address.indexOf(':') + 1));
    }
}
