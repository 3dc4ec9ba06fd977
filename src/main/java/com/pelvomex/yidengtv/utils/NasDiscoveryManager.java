/*
 * Finds the NAS by probing its TV session endpoint. start() cancels any earlier run, takes the
 * current generation number and hands a fresh 24-thread pool to a background thread running
 * discover(). discover() tries the saved address first, then spreads 254 isNas() probes over the
 * pool and reports the first host that answers. Every callback goes through post(), which runs it
 * on the main thread only while the generation is unchanged. So cancel(), which bumps the
 * generation, shuts the pool down and cancels all OkHttp calls, silences any run still in flight.
 */
package com.pelvomex.yidengtv.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvomex.yidengtv.response.TvSessionResponse;

import java.net.Inet4Address;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Finds the NAS on the LAN: first the saved "ip:port", then every host of the TV's own /24 on
 * port 5168. A host is the NAS when its TV session API answers with a TvSessionResponse.
 * Callbacks run on the main thread; after cancel() none comes.
 */
public class NasDiscoveryManager {

    /**
     * Every method is called on the main thread. For one run, at most one of onNasFound or
     * onNasNotFound fires, and it ends that run's reports.
     */
    public interface Callback {
        void onStatusChanged(String status);

        void onNasFound(String ipAndPort);

        void onNasNotFound();
    }

    public static final int NAS_PORT = 5168;
    /**
     * With 254 hosts and 24 threads, the probes go in 11 waves (10 of 24, then 14). At the 2 s
     * call timeout, a subnet where no host answers takes about 22 s at worst.
     */
    private static final int SCAN_THREADS = 24;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient probeClient;
    // Each start gets a new number; a result of an older run is dropped.
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * This is the pool of the current run, guarded by the instance lock through start() and
     * cancel(). Each run also holds its own reference, so a later start() cannot make an older run
     * shut down the wrong pool.
     */
    private ExecutorService executor;

    public NasDiscoveryManager(Context context) {
        this.context = context.getApplicationContext();
        // Timeouts are short so that dead hosts fail fast during a scan. With retry off, each
        // unreachable address costs one attempt, not several.
        probeClient = new OkHttpClient.Builder()
                .connectTimeout(800, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .callTimeout(2, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public synchronized void start(String savedIpAndPort, Callback callback) {
        // cancel() bumps the generation, so the value read next is new and belongs only to this
        // run.
        cancel();
        int run = generation.get();
        ExecutorService pool = Executors.newFixedThreadPool(SCAN_THREADS);
        executor = pool;
        // Discovery runs on its own thread because isNas() makes blocking calls and probes.take()
        // blocks too. Neither may run on the main thread.
        new Thread(() -> discover(run, pool, savedIpAndPort, callback), "NasDiscovery").start();
    }

    public synchronized void cancel() {
        generation.incrementAndGet();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        // This also aborts any probe already in flight, not only queued ones, so a cancelled scan
        // stops using the network.
        probeClient.dispatcher().cancelAll();
    }

    private void discover(int run, ExecutorService pool, String saved, Callback callback) {
        try {
            // The saved address is tried exactly as stored, port included, before any scan.
            if (!TextUtils.isEmpty(saved)) {
                post(run, () -> callback.onStatusChanged("正在连接上次使用的 NAS " + saved + "…"));
                if (isNas(saved)) {
                    post(run, () -> callback.onNasFound(saved));
                    return;
                }
            }
            String localIp = getLocalIpv4Address();
            if (localIp == null) {
                post(run, callback::onNasNotFound);
                return;
            }
            String prefix = localIp.substring(0, localIp.lastIndexOf('.') + 1);
            post(run, () -> callback.onStatusChanged("正在扫描局域网 " + prefix + "*…"));
            CompletionService<String> probes = new ExecutorCompletionService<>(pool);
            // Hosts 0 and 255 are skipped. The TV's own address is probed like any other.
            for (int host = 1; host <= 254; host++) {
                String candidate = prefix + host + ":" + NAS_PORT;
                probes.submit(() -> isNas(candidate) ? candidate : null);
            }
            // Results are taken in completion order, not host order. The first host to answer as a
            // NAS wins, even if a lower-numbered one would also have answered.
            for (int done = 1; done <= 254; done++) {
                String found = probes.take().get();
                if (found != null) {
                    post(run, () -> callback.onNasFound(found));
                    return;
                }
                // Progress is reported after 32, 64, … 224 completed probes, which makes seven
                // updates per full scan.
                if (done % 32 == 0) {
                    int checked = done;
                    post(run, () -> callback.onStatusChanged(
                            "正在扫描局域网 " + prefix + "*（已检查 " + checked + "/254）…"));
                }
            }
            post(run, callback::onNasNotFound);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure, such as a probe task's exception surfacing through get(), ends
            // the run as not found.
            post(run, callback::onNasNotFound);
        } finally {
            // This also stops the probes still pending once a NAS is found, so the remaining hosts
            // are not contacted.
            pool.shutdownNow();
        }
    }

    /**
     * The reply's HTTP status is not checked. Any reply whose body parses into a TvSessionResponse
     * with a non-empty Status counts, refusals included. Connection errors, timeouts, cancellation
     * and non-JSON bodies all give false.
     */
    private boolean isNas(String ipAndPort) {
        Request request = new Request.Builder()
                .url(new ApiUrlManage(ipAndPort).TvSession())
                .post(RequestBody.create("{}", MediaType.get("application/json")))
                .build();
        try (Response response = probeClient.newCall(request).execute()) {
            if (response.body() == null) return false;
            TvSessionResponse data = new Gson().fromJson(response.body().string(), TvSessionResponse.class);
            return data != null && !TextUtils.isEmpty(data.Status);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The TV's IPv4 address on its active network, or null when none is known.
     */
    private String getLocalIpv4Address() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties == null) return null;
        // The first IPv4 address of the link is returned. IPv6 addresses are skipped because the
        // scan needs a dotted prefix.
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                return address.getAddress().getHostAddress();
            }
        }
        return null;
    }

    private void post(int run, Runnable action) {
        mainHandler.post(() -> {
            // The check runs when the action reaches the main thread, not when it is posted. So a
            // result queued just before cancel() is still dropped.
            if (run == generation.get()) action.run();
        });
    }
}
