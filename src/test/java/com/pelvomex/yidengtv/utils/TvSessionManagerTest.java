package com.pelvomex.yidengtv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class TvSessionManagerTest {

    @Test
    public void sessionHeaderGoesOnRequestsOnlyWhileSaved() throws Exception {
        Field shared = TvSessionManager.class.getDeclaredField("sharedHttpClient");
        shared.setAccessible(true);
        shared.set(null, null);
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst(TvSessionManager.HEADER_NAME));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = TvSessionManager.createHttpClient(context);
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();

        TvSessionManager.save(context, "token-1");
        try (Response ignored = client.newCall(request).execute()) { }
        TvSessionManager.clear(context);
        try (Response ignored = client.newCall(request).execute()) { }
        server.stop(0);
        assertEquals("token-1", received.get(0));
        assertNull(received.get(1));

        assertTrue(TvSessionManager.getHeaders(context).isEmpty());
        assertTrue(TvSessionManager.createGlideUrl(context, "http://nas/p.png").getHeaders().isEmpty());
        TvSessionManager.save(context, "token-2");
        assertEquals("token-2", TvSessionManager.createGlideUrl(context, "http://nas/p.png")
                .getHeaders().get(TvSessionManager.HEADER_NAME));
        assertEquals("token-2", TvSessionManager.getHeaders(context).get(TvSessionManager.HEADER_NAME));
    }
}
