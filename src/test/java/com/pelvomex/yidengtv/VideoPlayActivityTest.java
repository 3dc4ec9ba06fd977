package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.MediaDetailActivityTest.choose;
import static com.pelvomex.yidengtv.MediaDetailActivityTest.errorsAfter;
import static com.pelvomex.yidengtv.MediaDetailActivityTest.player;
import static com.pelvomex.yidengtv.MediaDetailActivityTest.playing;
import static com.pelvomex.yidengtv.MediaDetailActivityTest.press;
import static com.pelvomex.yidengtv.TestNas.find;
import static com.pelvomex.yidengtv.TestNas.follow;
import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static com.pelvomex.yidengtv.TestNas.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VideoPlayActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void remoteKeysControlPlaybackAndListEndCloses() throws Exception {
        try (TestNas nas = TestNas.start(TestNas.mediaFolder(temp.getRoot()), false, "127.0.0")) {
            MainActivity home = nas.openHome();
            MainActivityTest.openTab(home, "纪录片", "海洋");
            MainActivityTest.click(find(home, "海洋"));
            VideoPlayActivity video = follow(VideoPlayActivity.class);
            Player player = player(video);
            assertTrue(playing(video).endsWith(StringManage.urlEncodeStandard("/视频/纪录片/海洋.mp4")));
            idleUntil(player::isPlaying);

            press(video, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(player.getPlayWhenReady());
            press(video, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(player.getPlayWhenReady());
            long position = player.getCurrentPosition();
            press(video, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(position + 15_000, player.getCurrentPosition(), 1000);
            press(video, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(position, player.getCurrentPosition(), 1000);
            press(video, KeyEvent.KEYCODE_DPAD_UP);
            assertEquals(1.25f, player.getPlaybackParameters().speed, 0f);
            press(video, KeyEvent.KEYCODE_DPAD_DOWN);
            press(video, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(0.75f, player.getPlaybackParameters().speed, 0f);
            assertEquals("播放设置", choose(video, "视频画面：拉伸全屏").get(0));

            PlayerView view = (PlayerView) video.getWindow().getDecorView()
                    .findViewById(androidx.media3.ui.R.id.exo_content_frame).getParent();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(view.isControllerFullyVisible());
            press(video, KeyEvent.KEYCODE_BACK);
            assertFalse(view.isControllerFullyVisible());

            // List repeat stops once every video has failed in a row; the mode menu needs no scrolling.
            choose(video, "播放模式：顺序播放");
            View modes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "列表循环");
            assertFalse(((View) modes.getParent().getParent()).canScrollVertically(1));
            choose(video, "列表循环");
            new File(nas.folder, "视频/纪录片/海洋.mp4").delete();
            new File(nas.folder, "视频/纪录片/极地.mp4").delete();
            assertEquals(2, errorsAfter(player, player::seekToNext));
            assertEquals("无法播放：海洋", ShadowToast.getTextOfLatestToast());
            choose(video, "播放模式：列表循环");
            choose(video, "顺序播放");

            // 海洋 is the last video of 纪录片 in name order.
            player.seekToNext();
            assertEquals("播放列表已结束", ShadowToast.getTextOfLatestToast());
            assertTrue(video.isFinishing());
        }
    }

    @Test
    public void progressIsSavedAndResumed() throws Exception {
        try (TestNas nas = TestNas.start(TestNas.mediaFolder(temp.getRoot()), false, "127.0.0")) {
            MainActivity home = nas.openHome();
            MediaDetailActivity detail = MediaDetailActivityTest.openSeries(home);
            idleUntil(() -> texts(detail).contains("特别篇"));
            // A file among a series page's recommendations plays in the video player.
            MainActivityTest.click(find(detail, "特别篇"));
            VideoPlayActivity video = follow(VideoPlayActivity.class);
            idleUntil(() -> player(video).getPlaybackState() == Player.STATE_READY);
            player(video).seekTo(12_000);
            TestNas.followed.pause().stop().destroy();

            MainActivityTest.click(find(detail, "特别篇"));
            VideoPlayActivity again = follow(VideoPlayActivity.class);
            assertEquals(12_000, player(again).getCurrentPosition(), 100);
        }
    }
}
