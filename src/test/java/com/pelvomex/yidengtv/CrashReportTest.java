/*
 * Checks the crash-report path from start to finish. A thread crashes after the application has
 * installed CrashHandler, and the test checks that the crash reaches the earlier default handler
 * and leaves one pending file. Once the home screen connects to a test NAS, that file is uploaded.
 * The stored report is named after its ReportId, and the token value in the message is hidden.
 */
package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.pelvomex.yidengtv.handler.CrashHandler;
import com.pelvomex.yidengtv.request.CrashReportRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void crashIsSavedThenUploadedAfterNextConnect() throws Exception {
        // The default handler is shared by the whole JVM, so it is saved here and restored in
        // finally for the tests that run later.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try (TestNas nas = TestNas.start(TestNas.mediaFolder(temp.getRoot()), false, "127.0.0")) {
            // The platform's own handler, which CrashHandler hands the crash on to.
            List<Throwable> handedOn = new ArrayList<>();
            // This fake is installed before onCreate, so CrashHandler captures it as the handler
            // it hands crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
            Application app = RuntimeEnvironment.getApplication();
            // onCreate is called again so that init runs after the fake handler is in place.
            app.onCreate();
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom token=abc123");
            }, "worker");
            crashing.start();
            // join() returns only after the uncaught-exception handler has finished, so the
            // assertions below see its effects.
            crashing.join();
            assertEquals(1, handedOn.size());
            File pending = new File(app.getNoBackupFilesDir(), "tv-crash-pending");
            // The crash was saved locally first, while no NAS was connected.
            assertEquals(1, pending.listFiles().length);

            // Connecting to the NAS is what starts the upload of pending reports.
            nas.openHome();
            // The pending file is removed only after a successful upload, so an empty folder means
            // the report arrived.
            idleUntil(() -> pending.listFiles().length == 0);
            File[] received = new File(nas.folder, ".crash-reports").listFiles();
            assertEquals(1, received.length);
            CrashReportRequest report = new Gson().fromJson(
                    new String(Files.readAllBytes(received[0].toPath()), "UTF-8"), CrashReportRequest.class);
            assertEquals(received[0].getName(), report.ReportId + ".json");
            // The token's value from the exception message must not reach the NAS.
            assertTrue(report.LogContent, report.LogContent.contains("boom token=[已隐藏]"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
