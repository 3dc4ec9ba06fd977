/*
 * Exercises MainActivity against a TestNas media folder or fixed-reply servers. The tests cover
 * tabs, cards with posters, folder paging and back navigation, search, the sort menu, the update
 * prompt with its download and install steps, and returning to login when the session or the
 * server fails. Results arrive asynchronously, so checks wait with idleUntil or by advancing the
 * main looper. The static helpers enqueued, searchBox, openTab and click are also used by other
 * test classes.
 */
package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.TestNas.find;
import static com.pelvomex.yidengtv.TestNas.follow;
import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static com.pelvomex.yidengtv.TestNas.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * This is a NAS serving the shared media folder from the temp root, reached over loopback.
     */
    private TestNas start() throws Exception {
        return TestNas.start(TestNas.mediaFolder(temp.getRoot()), false, "127.0.0");
    }

    @Test
    public void browseShowsCategoriesCardsAndFolders() throws Exception {
        // 44 clips named 片段01 to 片段44 are added to one folder so that its list spans more than one
        // page.
        for (int i = 1; i <= 44; i++) {
            TestNas.write(temp.getRoot(), String.format("视频/纪录片/自然/片段%02d.mp4", i), "clip");
        }
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            List<String> shown = texts(home);
            // The three tabs follow one another in this order.
            assertEquals(List.of("电影", "电视剧", "纪录片"), shown.subList(shown.indexOf("电影"), shown.indexOf("电影") + 3));
            // The selected first tab uses the on-accent text colour.
            assertEquals(ContextCompat.getColor(home, R.color.color_detail_text_on_accent),
                    find(home, "电影").getCurrentTextColor());
            // The cards close the text list: each card's title, year, rating and quality, then a
            // card without a rating.
            assertEquals(List.of("星际远航", "2023", "评分 8.6", "1080P", "深海之光.1080p", "暂无评分"),
                    shown.subList(shown.indexOf("星际远航"), shown.size()));
            // The poster sits in the first child of the first child of the card that holds the
            // title.
            ImageView poster = (ImageView) ((ViewGroup) ((ViewGroup) find(home, "星际远航").getParent()).getChildAt(0)).getChildAt(0);
            // The poster comes through Glide with the session header; the placeholder is wider.
            idleUntil(() -> poster.getDrawable() != null && poster.getDrawable().getIntrinsicWidth() < 20);

            click(find(home, "纪录片"));
            idleUntil(() -> texts(home).containsAll(List.of("海洋", "自然")));
            click(find(home, "自然"));
            idleUntil(() -> texts(home).contains("片段01"));
            RecyclerView grid = (RecyclerView) find(home, "片段01").getParent().getParent();
            // The first page lists 40 items.
            assertEquals(40, grid.getAdapter().getItemCount());
            // Scrolling far past the end makes the list load the next page, which brings the count
            // to 45.
            grid.scrollBy(0, 100_000);
            idleUntil(() -> grid.getAdapter().getItemCount() == 45);

            // Back goes up from the folder to the tab's folder list.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idleUntil(() -> texts(home).containsAll(List.of("海洋", "自然")));
            assertFalse(texts(home).contains("鲸"));
        }
    }

    @Test
    public void searchListsMatchesAndBackReloadsTab() throws Exception {
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            EditText search = searchBox(home);
            // A search while a tab still loads.
            click(find(home, "纪录片"));
            search.setText("风景");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idleUntil(() -> texts(home).contains("风景1"));
            assertTrue(texts(home).contains("风景2"));
            assertFalse(texts(home).contains("海洋"));

            // Back leaves the search, clears the box and reloads the tab.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idleUntil(() -> texts(home).containsAll(List.of("海洋", "自然")));
            assertEquals("", search.getText().toString());
            assertFalse(texts(home).contains("风景1"));
        }
    }

    @Test
    public void sortMenuReloadsInChosenOrder() throws Exception {
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            click(find(home, "纪录片"));
            idleUntil(() -> texts(home).containsAll(List.of("海洋", "自然")));
            // In the default order, ascending by file name, 极地 comes before 海洋.
            assertTrue(texts(home).indexOf("极地") < texts(home).indexOf("海洋"));

            home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            List<String> options = texts(dialog.getWindow().getDecorView());
            assertEquals("影片排序", options.get(0));
            // The dialog holds a title and eight options.
            assertEquals(9, options.size());
            // The current order is marked with a checkmark.
            assertEquals("✓  按文件名升序", options.get(1));
            find(dialog.getWindow().getDecorView(), "按大小升序").performClick();
            // Time is advanced so the dialog can close and the reload can start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertFalse(dialog.isShowing());
            // In ascending size order, 海洋 comes before 极地.
            idleUntil(() -> texts(home).contains("自然") && texts(home).indexOf("海洋") >= 0
                    && texts(home).indexOf("海洋") < texts(home).indexOf("极地"));
        }
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // An existing archive from the build directory is served as the package to download.
        Files.copy(Paths.get("target/resources.ap_"), temp.getRoot().toPath().resolve("app.apk"));
        // The version in update.json is set high enough that the app offers it as an update.
        TestNas.write(temp.getRoot(), "update.json",
                "{\"Version\":9.5,\"Url\":\"Uploads/app.apk\",\"ReleaseNotes\":\"新增排序\"}");
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(List.of("发现新版本 v9.5", "新增排序", "立即更新"), texts(dialog.getWindow().getDecorView()));
            find(dialog.getWindow().getDecorView(), "立即更新").performClick();
            // Clicking update closes the prompt before the download is queued.
            assertFalse(dialog.isShowing());

            DownloadManager.Request request = enqueued(home);
            // The download URL is the NAS address plus the Url from update.json.
            assertEquals("http://" + nas.address + "/Uploads/app.apk", shadowOf(request).getUri().toString());
            // Robolectric's DownloadManager downloads nothing: the test fetches the file as it
            // would, without a session, and reports the download complete.
            File apk = new File(shadowOf(request).getDestination().getPath());
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, apk.toPath());
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The app sees the completed download and then starts the installer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent install = shadowOf(home.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer gets the file through the app's own FileProvider authority.
            assertEquals("com.pelvomex.yidengtv.provider", install.getData().getAuthority());
        }
    }

    @Test
    public void archiveOfAnotherPackageIsDeleted() throws Exception {
        // Release notes are missing, so the prompt falls back to its default text.
        TestNas.write(temp.getRoot(), "update.json", "{\"Version\":9.5,\"Url\":\"Uploads/app.apk\"}");
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新").performClick();
            DownloadManager.Request request = enqueued(home);
            File apk = new File(shadowOf(request).getDestination().getPath());
            // The downloaded file is replaced with bytes that are no valid package.
            Files.write(apk.toPath(), "not a package".getBytes());
            // The completion broadcast is sent by hand, with the download id, and only to the
            // app's package.
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId());
            done.setPackage(home.getPackageName());
            home.sendBroadcast(done);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("无法打开更新安装程序：更新文件无效", ShadowToast.getTextOfLatestToast());
            // An invalid archive is deleted and not left in storage.
            assertFalse(apk.exists());
        }
    }

    @Test
    public void restartedNasSendsBackToLoginWhichFindsItAgain() throws Exception {
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            // After a restart the NAS no longer knows the app's session, so the next request is
            // refused.
            nas.restart();
            click(find(home, "电视剧"));
            follow(LoginActivity.class);
            assertTrue(ShadowToast.showedToast("TV访问会话已失效，正在重新查找易等 NAS…"));
            // The old home screen closes, and login discovers the NAS again and opens a new home
            // screen.
            assertTrue(home.isFinishing());
            MainActivity again = follow(MainActivity.class);
            idleUntil(() -> texts(again).contains("星际远航"));
        }
    }

    @Test
    public void oneFailureIsToleratedTwoInARowLeadBackToLogin() throws Exception {
        // Each path is followed by a fixed status and body. The files API answers with an empty
        // list.
        HttpServer nas = TestNas.fixedReplies(
                "/Api/TV/Session", 200, "{\"status\":\"200\",\"tvSession\":\"abc\"}",
                "/Api/FloderList", 200, "{\"Status\":\"200\",\"Data\":[{\"name\":\"电影\",\"path\":\"/视频/电影/\"}]}",
                "/Api/FilesManage", 200, "{\"Status\":\"200\",\"Data\":[]}",
                "/Api/CheckAndroidVersion", 200, "{\"Status\":\"2\"}");
        TestNas.resetStatics();
        // With a saved host, login connects straight to this server.
        TestNas.saveHost("127.0.0.1:" + nas.getAddress().getPort());
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity home = follow(MainActivity.class);
        idleUntil(() -> texts(home).contains("电影"));
        // Removing the files API makes the next tab load fail once.
        nas.removeContext("/Api/FilesManage");
        click(find(home, "电影"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A single failure starts no other activity, so the app stays on the home screen.
        assertNull(shadowOf(home.getApplication()).getNextStartedActivity());

        // Both APIs now fail, so the next click fails a second time in a row, which leads back to
        // login.
        nas.removeContext("/Api/FloderList");
        click(find(home, "电影"));
        follow(LoginActivity.class);
        assertTrue(ShadowToast.showedToast("NAS内网地址可能已改变，正在重新查找…"));
        nas.stop(0);
    }

    @Test
    public void replyForAnEarlierChoiceIsDropped() throws Exception {
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            // The second tab is chosen before the first tab's reply arrives.
            click(find(home, "电视剧"));
            click(find(home, "纪录片"));
            idleUntil(() -> texts(home).containsAll(List.of("海洋", "自然")));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Time is advanced again so a late reply from the first tab would already have been
            // shown. Its title must be missing.
            assertFalse(texts(home).contains("山海人家"));
        }
    }

    /**
     * Returns the first queued download request. The cursor is closed when the method returns.
     */
    static DownloadManager.Request enqueued(MainActivity home) {
        DownloadManager downloads = home.getSystemService(DownloadManager.class);
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
    }

    /**
     * Finds any view with empty text, and the focused view in its window. The search box must hold
     * focus when this is called.
     */
    static EditText searchBox(MainActivity home) {
        return (EditText) find(home, "").getRootView().findFocus();
    }

    /** Picks a tab and waits for the title given. */
    static void openTab(MainActivity home, String tab, String title) {
        // Clicks the tab, then waits until the given title appears.
        click(find(home, tab));
        idleUntil(() -> texts(home).contains(title));
    }

    /**
     * Clicks the parent of the given text, because the parent is the view that takes the click.
     */
    static void click(View text) {
        ((View) text.getParent()).performClick();
    }
}
