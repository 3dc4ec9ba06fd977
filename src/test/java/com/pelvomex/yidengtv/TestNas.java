/*
 * Builds the media folder the tests serve, starts a NasServer for it on loopback, and plays the
 * Android host's part around the app. start resets the app's process-wide statics before each
 * server. openHome saves the server address, starts LoginActivity and follows it to MainActivity,
 * and follow builds each activity the app asks for and keeps its controller in followed. idleUntil
 * alternates main-looper idling with real sleeps so replies from server threads arrive, and texts
 * and find read the view tree. close cancels the app's pending HTTP calls before stopping the
 * server.
 */
package com.pelvomex.yidengtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvomex.yidengtv.handler.CrashHandler;
import com.pelvomex.yidengtv.handler.CrashReportUploader;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.TvSessionManager;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import stubnas.NasServer;

/**
 * Test support: the stand-in NAS over a small media folder that the test makes, on loopback, and
 * the Android host's part (network address, following started activities, waiting for replies).
 */
final class TestNas implements Closeable {
    /** The stand-in listens here when discovery must find it by scanning 127.0.0.0/24. */
    static final String SCAN_HOST = "127.0.0.77";
    /**
     * The bytes written for the movie poster and both pictures.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAGCAIAAABrW6giAAAAEElEQVR4nGM4YaMBRwyUcgBYahwhIe5iWAAAAABJRU5ErkJggg==");

    /**
     * The directory the server publishes. Tests delete files in it to make them unplayable.
     */
    final File folder;
    /**
     * The host and port the app calls, as "host:port". restart parses it back.
     */
    final String address;
    private final String lan;
    /**
     * Not final, because restart replaces it with a new server on the same address.
     */
    private NasServer server;

    private TestNas(File folder, NasServer server, String address, String lan) {
        this.folder = folder;
        this.server = server;
        this.address = address;
        this.lan = lan;
    }

    /** A stand-in on a free loopback port, or on SCAN_HOST:5168, for the TVs of lan ("a.b.c"). */
    static TestNas start(File folder, boolean onScanPort, String lan) throws IOException {
        // Runs before the server starts, so that state left by a previous test's app cannot reach
        // this one.
        resetStatics();
        NasServer server = new NasServer(folder, lan);
        InetSocketAddress bind = onScanPort ? new InetSocketAddress(SCAN_HOST, 5168)
                : new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        int port = server.start(bind);
        return new TestNas(folder, server, bind.getAddress().getHostAddress() + ":" + port, lan);
    }

    /** The media folder that the tests share. */
    static File mediaFolder(File dir) throws IOException {
        new File(dir, "图片").mkdirs();
        write(dir, "视频/电影/星际远航/星际远航.2160p.mkv", "movie");
        Files.write(new File(dir, "视频/电影/星际远航/poster.png").toPath(), PNG);
        write(dir, "视频/电影/星际远航/info.json", "{\"rating\":\"8.6\",\"overview\":\"一艘飞船穿越星海。\","
                + "\"cast\":\"张三\",\"director\":\"王五\",\"genres\":\"科幻\",\"release_date\":\"2023-05-01\","
                + "\"poster_path\":\"poster.png\"}");
        write(dir, "视频/电影/深海之光.1080p.mp4", "movie two");
        // Twelve episodes, each with a json giving season 1 and episode i.
        for (int i = 1; i <= 12; i++) {
            write(dir, "视频/电视剧/山海人家/山海人家 第" + i + "集.mp4", "episode " + i);
            write(dir, "视频/电视剧/山海人家/山海人家 第" + i + "集.json",
                    "{\"season_number\":1,\"episode_number\":" + i + "}");
        }
        write(dir, "视频/电视剧/山海人家/info.json", "{\"rating\":\"9.1\",\"genres\":\"剧情\"}");
        write(dir, "视频/电视剧/城南旧事/城南旧事 第1集.mp4", "other series");
        write(dir, "视频/电视剧/特别篇.mp4", "special");
        write(dir, "视频/纪录片/海洋.mp4", "ocean");
        write(dir, "视频/纪录片/极地.mp4", "polar regions, a longer file");
        write(dir, "视频/纪录片/自然/鲸.mp4", "whale");
        Files.write(new File(dir, "图片/风景1.png").toPath(), PNG);
        Files.write(new File(dir, "图片/风景2.png").toPath(), PNG);
        return dir;
    }

    /** Thirty seconds of silence: a file that Robolectric's player opens and plays. */
    static byte[] video() {
        // One channel of 8-bit samples at 4000 per second is 4000 bytes a second, so 30 × 4000 =
        // 120000 data bytes last 30 s. The RIFF size is 36 plus that, since it leaves out the
        // first 8 header bytes.
        int size = 30 * 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(4000).putInt(4000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        for (int i = 0; i < size; i++) wav.put((byte) 128);
        return wav.array();
    }

    static void write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        // Video paths get the WAV bytes whatever text is passed, so text matters only for other
        // files. Parent folders are created first.
        Files.write(file.toPath(), path.endsWith(".mp4") || path.endsWith(".mkv")
                ? video() : text.getBytes(StandardCharsets.UTF_8));
    }

    /** A NAS that answers each path with a fixed HTTP code and body: path, code, body, ... */
    static HttpServer fixedReplies(Object... replies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Replies come in triples. A short or mistyped triple throws at these indexes or casts.
        for (int i = 0; i < replies.length; i += 3) {
            int code = (Integer) replies[i + 1];
            byte[] body = ((String) replies[i + 2]).getBytes(StandardCharsets.UTF_8);
            // HttpServer matches contexts by path prefix, so a path also answers the requests
            // beneath it unless a longer context matches.
            server.createContext((String) replies[i], exchange -> {
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        // The caller must stop the returned server.
        server.start();
        return server;
    }

    /** The NAS restarts on the same address: its sessions are gone. */
    void restart() throws IOException {
        server.stop();
        server = new NasServer(folder, lan);
        // Splits at the first colon, so the address must be IPv4 host:port.
        int colon = address.indexOf(':');
        // A fresh instance on the same socket address, holding none of the old sessions.
        server.start(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
    }

    /** Ends the test's calls while it still runs, so that no reply reaches the next test. */
    @Override
    public void close() {
        try {
            // The app's shared OkHttpClient is a private static, reached by reflection. cancelAll
            // ends its queued and running calls.
            Field client = TvSessionManager.class.getDeclaredField("sharedHttpClient");
            client.setAccessible(true);
            if (client.get(null) != null) ((OkHttpClient) client.get(null)).dispatcher().cancelAll();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Twenty rounds of idling with 10 ms sleeps let the callbacks of cancelled calls run now,
        // within this test.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The server stops last, after the app's calls have ended.
        server.stop();
    }

    /** The process-wide state that a real process starts without: one app per process. */
    static void resetStatics() {
        try {
            // Each field is reached by reflection, so renaming one in the app fails here with an
            // AssertionError. The uploader's executor is shut down before its started flag is
            // cleared.
            setStatic(TvSessionManager.class, "sharedHttpClient", null);
            Field executor = CrashReportUploader.class.getDeclaredField("executor");
            executor.setAccessible(true);
            if (executor.get(null) != null) ((ExecutorService) executor.get(null)).shutdownNow();
            setStatic(CrashReportUploader.class, "started", false);
            Field context = CrashHandler.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(CrashHandler.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The TV's address on its active network, as Android's network state reports it. */
    static void setTvAddress(String ip) throws IOException {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    }

    static void saveHost(String address) {
        // openHome writes this before starting LoginActivity, so the launcher connects to this
        // server.
        DataHelper.SetData(RuntimeEnvironment.getApplication(), "easywait", "HostIp", address);
    }

    static void idleUntil(BooleanSupplier condition) {
        // Up to 1500 rounds, each draining the main looper before checking, with 10 ms sleeps
        // between: about 15 s before "timed out". Checking after idle lets work posted by the last
        // reply run first.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The activity that follow() started last, to stop it as the host would. */
    static ActivityController<?> followed;

    /** Waits for the app to start an activity of this class, and starts it as the host would. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed once. If another class was started first, the assertion fails.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // setup runs create, start and resume, as the host would on showing it.
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        followed = controller;
        return controller.get();
    }

    /** The home screen, reached as a user reaches it: the launcher connects to the saved NAS. */
    MainActivity openHome() {
        saveHost(address);
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity home = follow(MainActivity.class);
        // Home counts as ready once both movie titles show.
        idleUntil(() -> texts(home).containsAll(List.of("星际远航", "深海之光.1080p")));
        return home;
    }

    /** The texts on screen, in drawing order. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        ArrayDeque<View> views = new ArrayDeque<>();
        // Children are pushed last to first so they pop first to last, giving preorder. A hidden
        // view's whole subtree is skipped, and empty text views are left out.
        views.push(root);
        while (!views.isEmpty()) {
            View view = views.pop();
            if (!view.isShown()) continue;
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                    views.push(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return texts;
    }

    /** The view showing exactly this text, shown or not. */
    static TextView find(View root, String text) {
        ArrayDeque<View> views = new ArrayDeque<>();
        // Breadth-first over every view, hidden ones included, so the match nearest the root wins.
        // contentEquals needs the exact text.
        views.add(root);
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

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }
}
