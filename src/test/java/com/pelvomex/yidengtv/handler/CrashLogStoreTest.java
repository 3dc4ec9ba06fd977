package com.pelvomex.yidengtv.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvomex.yidengtv.request.CrashReportRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class CrashLogStoreTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static CrashReportRequest report(String id, String log) {
        CrashReportRequest request = new CrashReportRequest();
        request.ReportId = id;
        request.LogContent = log;
        return request;
    }

    @Test
    public void queueKeepsOrderChecksIdsAndLimitsCount() throws Exception {
        CrashLogStore store = new CrashLogStore(temp.getRoot());
        assertThrows(IllegalArgumentException.class, () -> store.save(report("../escape", "x")));
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        store.save(report(first, "one"));
        store.save(report(second, "two"));
        new File(temp.getRoot(), first + ".json").setLastModified(1_000);
        assertEquals(first + ".json", store.pending()[0].getName());
        assertEquals("one", store.read(store.pending()[0]).LogContent);

        File renamed = new File(temp.getRoot(), UUID.randomUUID() + ".json");
        Files.copy(store.pending()[1].toPath(), renamed.toPath());
        assertThrows(IOException.class, () -> store.read(renamed));
        renamed.delete();

        store.acknowledge(store.pending()[0]);
        assertEquals(1, store.pending().length);
        for (int i = 1; i < 50; i++) store.save(report(UUID.randomUUID().toString(), "n"));
        assertThrows(IOException.class, () -> store.save(report(UUID.randomUUID().toString(), "full")));
    }

    @Test
    public void sanitizeMasksSecretsAndCutsLongLogs() {
        String safe = CrashLogStore.sanitize("GET http://10.0.0.2/x Bearer abc.def token=123 password: pw "
                + "X-YiDeng-TV-Session=s1");
        assertEquals("GET [URL已隐藏] Bearer [已隐藏] token=[已隐藏] password: [已隐藏] "
                + "X-YiDeng-TV-Session=[已隐藏]", safe);
        String cut = CrashLogStore.sanitize("a".repeat(CrashLogStore.MAX_CHARS + 10));
        assertTrue(cut.endsWith("[日志已截断]"));
        assertTrue(cut.length() <= CrashLogStore.MAX_CHARS);
    }

    @Test
    public void onlyMatchingIdWithStatus200Acknowledges() {
        assertTrue(CrashReportUploader.isAcknowledged("{\"Status\":200,\"ReportId\":\"r1\"}", "r1"));
        assertFalse(CrashReportUploader.isAcknowledged("{\"Status\":\"200\",\"ReportId\":\"r2\"}", "r1"));
        assertFalse(CrashReportUploader.isAcknowledged("{\"Status\":\"0\",\"ReportId\":\"r1\"}", "r1"));
        assertFalse(CrashReportUploader.isAcknowledged("<html>", "r1"));
    }
}
