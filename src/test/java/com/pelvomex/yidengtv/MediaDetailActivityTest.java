/*
 * Drives MediaDetailActivity in Robolectric against a NasServer that TestNas starts over the
 * shared media folder. Each detail page is reached as a user reaches it: open home, click a title,
 * then follow the activity the app starts. The tests check the listed details, episode ranges and
 * resume, the embedded player's URL, fullscreen keys and menu, next and previous under each play
 * mode with positions saved in the "easywait" store, and episode ordering. The static helpers find
 * the player through its content frame's parent, press keys, and pick menu options.
 */
package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.TestNas.find;
import static com.pelvomex.yidengtv.TestNas.follow;
import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static com.pelvomex.yidengtv.TestNas.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.StringManage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MediaDetailActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each test gets its own server on a free loopback port, for a TV in 127.0.0.x, serving a
     * folder built by TestNas.mediaFolder in this test's temporary directory.
     */
    private TestNas start() throws Exception {
        return TestNas.start(TestNas.mediaFolder(temp.getRoot()), false, "127.0.0");
    }

    /**
     * Finds the title anywhere in home's view tree and clicks it, then waits until loaded is among
     * the new page's shown texts, since the page fills in only after the server replies.
     */
    private static MediaDetailActivity open(MainActivity home, String title, String loaded) {
        MainActivityTest.click(find(home, title));
        MediaDetailActivity detail = follow(MediaDetailActivity.class);
        idleUntil(() -> texts(detail).contains(loaded));
        return detail;
    }

    /** The detail page of the series 山海人家, once its episodes are listed. */
    static MediaDetailActivity openSeries(MainActivity home) {
        // Switches home to the 电视剧 tab and waits for the series title, since open looks the title
        // up by its text.
        MainActivityTest.openTab(home, "电视剧", "山海人家");
        return open(home, "山海人家", "共 12 集");
    }

    @Test
    public void movieFolderShowsItsDetails() throws Exception {
        try (TestNas nas = start()) {
            MediaDetailActivity detail = open(nas.openHome(), "星际远航", "共 1 集");
            idleUntil(() -> texts(detail).contains("深海之光.1080p"));
            // The expected list follows info.json: rating 8.6, the year of release_date 2023-05-01
            // beside the genre 科幻, overview, cast and director. 深海之光.1080p has no info.json, and
            // "暂无评分" is expected after it.
            assertEquals(List.of("星际远航", "8.6", "4K", "2023  科幻", "简介：一艘飞船穿越星海。", "更多",
                    "主演：张三", "导演：王五", "全屏", "播放列表", "共 1 集", "正片", "其他电影", "1080P",
                    "深海之光.1080p", "暂无评分"), texts(detail));

            // "更多" opens a panel titled with the movie name and " · 详细信息". One back press must
            // close it without leaving the page.
            find(detail, "更多").performClick();
            assertTrue(texts(detail).contains("星际远航 · 详细信息"));
            press(detail, KeyEvent.KEYCODE_BACK);
            assertFalse(texts(detail).contains("星际远航 · 详细信息"));
        }
    }

    @Test
    public void seriesListsEpisodesInRangesAndResumesLastPlayed() throws Exception {
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            MediaDetailActivity detail = openSeries(home);
            // 城南旧事 is the other series in the folder, so waiting for it ensures the "其他电视剧"
            // section exists before its index is taken.
            idleUntil(() -> texts(detail).contains("城南旧事"));
            List<String> shown = texts(detail);
            // Twelve episodes are grouped ten to a range, giving "1-10" and "11-12", and only the
            // first range's buttons show at first. The sublist runs from just after "共 12 集" up to
            // and including the next heading.
            assertEquals(List.of("1-10", "11-12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "其他电视剧"),
                    shown.subList(shown.indexOf("共 12 集") + 1, shown.indexOf("其他电视剧") + 1));
            find(detail, "11-12").performClick();
            // The range switch gets 100 ms of looper time before the new buttons are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(texts(detail).containsAll(List.of("11", "12")));
            find(detail, "11").performClick();
            // Played URLs carry the encoded file path, so episodes are matched by the encoded
            // "第11集".
            assertTrue(playing(detail).contains(StringManage.urlEncodeStandard("第11集")));

            // Stops and destroys the page through the controller that follow kept, as leaving it
            // would, so the reopened page can only resume from what the app stored.
            TestNas.followed.pause().stop().destroy();
            MediaDetailActivity again = open(home, "山海人家", "共 12 集");
            idleUntil(() -> player(again) != null);
            assertTrue(playing(again).contains(StringManage.urlEncodeStandard("第11集")));
        }
    }

    @Test
    public void embeddedPlayerPlaysFromNasAndMenuActs() throws Exception {
        try (TestNas nas = start()) {
            MediaDetailActivity detail = open(nas.openHome(), "星际远航", "共 1 集");
            Player player = player(detail);
            assertEquals("http://" + nas.address + StringManage.urlEncodeStandard(
                    "/Uploads/视频/电影/星际远航/星际远航.2160p.mkv"), playing(detail));
            // The NAS answers 401 without the session header, which would stop the player.
            idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);

            find(detail, "全屏").performClick();
            // The fullscreen player is located from 全屏's root view by its content frame's resource
            // id, whose parent is the RotatablePlayerView.
            RotatablePlayerView view = (RotatablePlayerView) find(detail, "全屏").getRootView()
                    .findViewById(androidx.media3.ui.R.id.exo_content_frame).getParent();
            // 500 ms of looper time lets the controller finish showing before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(view.getUseController() && view.isControllerFullyVisible());
            long position = player.getCurrentPosition();
            press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
            // Right on the D-pad seeks 15 s ahead. The 1000 ms tolerance covers playback that goes
            // on between the two reads.
            assertEquals(position + 15_000, player.getCurrentPosition(), 1000);

            // choose returns the options shown before its click, so this counts eight menu entries
            // and also selects the stretch mode.
            assertEquals(8, choose(detail, "视频画面：拉伸全屏").size());
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
            choose(detail, "播放倍速设置");
            // The speed entry opens a second list, and choose reuses that showing dialog instead
            // of pressing MENU again.
            choose(detail, "1.5x");
            assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
            choose(detail, "音轨选择");
            // The single-track test file gives a toast here rather than a list of tracks.
            assertEquals("未检测到可切换的音轨", ShadowToast.getTextOfLatestToast());
            choose(detail, "旋转90度");
            assertEquals(90f, view.getVideoSurfaceView().getRotation(), 0f);
            choose(detail, "播放模式：顺序播放");
            choose(detail, "单曲循环");
            // The play-mode entry's label carries the current mode, so the next menu shows
            // "播放模式：单曲循环".
            assertTrue(choose(detail, "音轨选择").contains("播放模式：单曲循环"));

            press(detail, KeyEvent.KEYCODE_BACK);
            // Two back presses leave fullscreen and return to the page, where 全屏 is shown again.
            press(detail, KeyEvent.KEYCODE_BACK);
            assertTrue(find(detail, "全屏").isShown());

            // Repeat-one stops at a file that can no longer be played.
            new File(nas.folder, "视频/电影/星际远航/星际远航.2160p.mkv").delete();
            // Counting over 20 s means repeated load retries would show up as more than one error.
            // The toast names the file without its extension.
            assertEquals(1, errorsAfter(player, player::seekToNext));
            assertEquals("无法播放：星际远航.2160p", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void nextAndPreviousFollowPlayModeAndSaveProgress() throws Exception {
        try (TestNas nas = start()) {
            MainActivity home = nas.openHome();
            MediaDetailActivity detail = openSeries(home);
            Player player = player(detail);
            // The file stored as last played for the series folder, which builds each episode's
            // "pos_" key below.
            String first = lastPlayed(detail);

            player.seekToPrevious();
            // In sequential mode, previous on the first episode does not wrap; it only shows this
            // toast.
            assertEquals("已经是第一集了", ShadowToast.getTextOfLatestToast());
            player.seekTo(15_000);
            player.seekToNext();
            assertTrue(playing(detail).contains(StringManage.urlEncodeStandard("第2集")));
            // Leaving episode 1 at 15 s with next stores "15000" under "pos_" plus that file.
            assertEquals("15000", DataHelper.GetData(detail, "easywait", "pos_" + first));
            String second = lastPlayed(detail);
            player.seekTo(1_000);
            player.seekToPrevious();
            // Leaving episode 2 at 1 s with previous is expected to store "0", not "1000".
            assertEquals("0", DataHelper.GetData(detail, "easywait", "pos_" + second));
            assertTrue(playing(detail).contains(StringManage.urlEncodeStandard("第1集")));
            // Resumed where it was left.
            assertEquals(15_000, player.getCurrentPosition());

            choose(detail, "播放模式：顺序播放");
            // Switching mode takes two clicks, the entry and then the mode. With 列表循环, previous
            // from episode 1 wraps to episode 12.
            choose(detail, "列表循环");
            player.seekToPrevious();
            assertTrue(playing(detail).contains(StringManage.urlEncodeStandard("第12集")));
            // Waits for READY so that the seek to 25 s lands in a loaded file.
            idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
            String twelfth = lastPlayed(detail);
            player.seekTo(25_000);
            player.seekToNext();
            // From episode 12 at 25 s, next wraps to episode 1, and the position stored for 12 is
            // expected to be "0".
            assertEquals("0", DataHelper.GetData(detail, "easywait", "pos_" + twelfth));
            assertTrue(playing(detail).contains(StringManage.urlEncodeStandard("第1集")));

            choose(detail, "播放模式：列表循环");
            choose(detail, "顺序播放");
            choose(detail, "选集：第 1 集 / 共 12 集");
            // The 选集 entry shows the current episode over the total, and picking the last one
            // jumps straight to episode 12.
            choose(detail, "第 12 集  山海人家 第12集");
            player.seekToNext();
            assertEquals("播放列表已结束", ShadowToast.getTextOfLatestToast());
            // In sequential mode, next after the last episode shows a toast and pauses instead of
            // wrapping.
            assertFalse(player.getPlayWhenReady());
        }
    }

    @Test
    public void episodesSortBySeasonEpisodeThenNaturalName() throws Exception {
        File folder = TestNas.mediaFolder(temp.getRoot());
        // Each row holds a file name, a season and an episode. Both 片 files carry 0 for both
        // numbers, and 片 10 comes before 片 2 in the array so that only natural sorting puts 2
        // first.
        String[][] files = {{"b", "1", "2"}, {"a", "1", "3"}, {"c", "2", "1"}, {"片 10", "0", "0"}, {"片 2", "0", "0"}};
        for (String[] file : files) {
            TestNas.write(folder, "视频/电视剧/排序剧/" + file[0] + ".mp4", "");
            TestNas.write(folder, "视频/电视剧/排序剧/" + file[0] + ".json",
                    "{\"season_number\":" + file[1] + ",\"episode_number\":" + file[2] + "}");
        }
        try (TestNas nas = TestNas.start(folder, false, "127.0.0")) {
            MainActivity home = nas.openHome();
            MainActivityTest.openTab(home, "电视剧", "排序剧");
            MediaDetailActivity detail = open(home, "排序剧", "共 5 集");
            List<String> shown = texts(detail);
            // Expected order: b (S1 E2), a (S1 E3), c (S2 E1), then the zero-numbered files by
            // natural name. Season 1 shows its episode number, season 2 shows "S2 E1", and the
            // zero-numbered files show their positions 4 and 5.
            assertEquals(List.of("2", "3", "S2 E1", "4", "5"),
                    shown.subList(shown.indexOf("共 5 集") + 1, shown.indexOf("共 5 集") + 6));
            // b plays first, so the menu labels it "第 2 集" and the dialog marks it with ✓.
            List<String> episodes = choose(detail, "选集：第 2 集 / 共 5 集");
            assertEquals(List.of("选集（共 5 集）", "✓  第 2 集  b", "第 3 集  a", "S2 E1  c", "第 4 集  片 2",
                    "第 5 集  片 10"), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            // The options returned are the menu shown before the click, where the episode entry is
            // second.
            assertTrue(episodes.get(1).startsWith("选集"));
        }
    }

    /** Does this, then counts the player's errors over 20 s, long enough for its load retries. */
    static int errorsAfter(Player player, Runnable action) throws InterruptedException {
        // A one-element array lets the anonymous listener count, since a captured local must be
        // effectively final.
        int[] errors = {0};
        // The listener is added before the action so that errors it causes at once are counted. It
        // stays on the player after return.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors[0]++;
            }
        });
        action.run();
        // 200 rounds of 100 ms looper time make the 20 s, and the 10 ms real sleeps let loading
        // threads run between rounds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return errors[0];
    }

    static String lastPlayed(Activity activity) {
        // The key is "folder_last_file_" plus the String.hashCode of the 山海人家 folder path in
        // lowercase hex, so this reads only that series.
        return DataHelper.GetData(activity, "easywait", "folder_last_file_"
                + Integer.toHexString("/视频/电视剧/山海人家/".hashCode()));
    }

    static Player player(Activity activity) {
        View frame = activity.getWindow().getDecorView().findViewById(androidx.media3.ui.R.id.exo_content_frame);
        // Takes the first content frame in the window and casts its parent. Any other parent type
        // throws ClassCastException.
        return ((RotatablePlayerView) frame.getParent()).getPlayer();
    }

    static String playing(Activity activity) {
        // Fails if the player has no current media item.
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static void press(Activity activity, int keyCode) {
        // Calls onKeyDown directly rather than dispatching the event, so only the activity's own
        // handling runs, then drains the main looper.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu unless a dialog shows, and picks this option; returns the options shown. */
    static List<String> choose(Activity activity, String option) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog still showing from an earlier choose is reused, so a submenu can be picked.
        // Otherwise MENU opens the menu.
        if (dialog == null || !dialog.isShowing()) {
            press(activity, KeyEvent.KEYCODE_MENU);
            dialog = ShadowDialog.getLatestDialog();
        }
        // Options are read before the click, since the click may close or replace the dialog.
        List<String> options = texts(dialog.getWindow().getDecorView());
        find(dialog.getWindow().getDecorView(), option).performClick();
        // 300 ms of looper time lets the option take effect and any new dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return options;
    }
}
