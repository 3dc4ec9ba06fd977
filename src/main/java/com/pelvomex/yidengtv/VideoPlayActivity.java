/*
 * Full-screen, remote-driven video player that plays one entry of a shared file list at a time,
 * fetched from a host URL read from preferences. A Media3 ExoPlayer is wrapped in a
 * ForwardingPlayer so the controller's next and previous buttons go through the activity's own
 * play-mode logic. onCreate sets up the view and calls buildExoPlayer, which starts
 * playCurrentVideo; reaching the end or a playback error calls playNextVideo, which saves
 * progress, picks the next index by play mode and loads it. Resume positions are stored per item
 * as "pos_<id>" strings. onStop saves progress and releases the player, and onStart rebuilds it.
 */
package com.pelvomex.yidengtv;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.model.FileModel;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.SafeToast;
import com.pelvomex.yidengtv.utils.StringManage;
import com.pelvomex.yidengtv.utils.TvOptionsDialog;
import com.pelvomex.yidengtv.utils.TvSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Resize mode, rotation, speed and play mode live in fields rather than in the player, so
 * buildExoPlayer can reapply them each time onStart recreates the player after onStop released it.
 */
public class VideoPlayActivity extends AppCompatActivity {

    /**
     * Holds the ForwardingPlayer, not the raw ExoPlayer. It is null between releasePlayer and the
     * next buildExoPlayer, which is why most handlers check it first.
     */
    private Player player;
    private RotatablePlayerView playerView;
    /**
     * Index into videoList of the loaded item. It is reset to 0 when out of range, both in
     * onCreate and in playCurrentVideo.
     */
    private int videoIndex;
    /**
     * Refers to the shared G.shareFileList itself, or to a fresh empty list when that is null.
     * Every index in this class points into it.
     */
    public List<FileModel> videoList;
    /**
     * Rebuilt by playCurrentVideo for every item it loads.
     */
    private String videoUrl = "";
    /**
     * Host prefix resolved once in onCreate and put in front of every video path.
     */
    private String baseUrl = "";

    // 视频比例缩放状态
    private int currentResizeModeIndex = 0;
    // 视频画面旋转角度
    private int currentVideoRotation = 0;

    /**
     * Indexed by currentSpeedIndex. Its six entries are in the same order as the labels in
     * showSpeedSelectionDialog, so a dialog position maps straight to a speed.
     */
    private static final float[] PLAYBACK_SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Indexed by currentResizeModeIndex. The order must match the three display entries in
     * showSettingsDialog, whose adjusted positions 0 to 2 are used directly as this index.
     */
    private static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT, // 比例缩放
            AspectRatioFrameLayout.RESIZE_MODE_FILL, // 拉伸全屏
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM // 裁剪铺满
    };
    /**
     * The mode values also serve as indices into PLAY_MODES_TEXT and as positions in the play-mode
     * dialog, so they must stay 0 to 3 in this order.
     */
    private static final int PLAY_MODE_SEQUENCE = 0;   // 顺序播放（默认）
    private static final int PLAY_MODE_REPEAT_ALL = 1;  // 列表循环
    private static final int PLAY_MODE_REPEAT_ONE = 2;  // 单曲循环
    private static final int PLAY_MODE_RANDOM = 3;      // 随机播放

    /**
     * Step for D-pad left and right seeks: 15 seconds either way.
     */
    private static final long SEEK_INTERVAL_MS = 15_000;
    /**
     * Starts at 2, which is 1.0f in PLAYBACK_SPEEDS, so playback begins at normal speed.
     */
    private int currentSpeedIndex = 2;
    /**
     * Sent as the User-Agent of every HTTP request the player's data source makes.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10; Pixel 4) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private int currentPlayMode = PLAY_MODE_SEQUENCE;
    /**
     * Counts back-to-back playback errors in the looping modes. It is reset when an item reaches
     * STATE_READY or when onPlayerError gives up.
     */
    private int failedInARow;
    private boolean isEpisodeList = false; // 是否是多集剧 (决定菜单中是否包含选集)
    /**
     * Used by random mode for both next and previous. It may pick the index that is already
     * playing.
     */
    private Random random = new Random();     // 随机播放生成器
    private static final String[] PLAY_MODES_TEXT = {"顺序播放", "列表循环", "单曲循环", "随机播放"};
    /* ================= 生命周期 ================= */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化基础路径
        String ip = DataHelper.GetData(this, G.SPFile, G.HostIp);
        // The stored host IP is turned into the base URL that playCurrentVideo prefixes to every
        // path.
        ApiUrlManage apiUrlManage = new ApiUrlManage(ip);
        baseUrl = apiUrlManage.GetHostUrl();

        hideSystemUI();
        // Stops the screen from sleeping during long playback with no touch input.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoIndex = getIntent().getIntExtra("video_index", 0);
        isEpisodeList = getIntent().getBooleanExtra("is_episode_list", false);
        videoList = G.shareFileList;
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        // Guards against a stale extra. For example, index 5 with a 3-item list falls back to 0.
        if (videoIndex < 0 || videoIndex >= videoList.size()) {
            videoIndex = 0;
        }
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.setBackgroundColor(ContextCompat.getColor(this, R.color.color_player_background));

        // 加载播放器布局
        LayoutInflater inflater = LayoutInflater.from(this);
        // The container is passed only so the inflated root gets suitable layout parameters;
        // attachToRoot is false because the view is added by hand below. The cast requires the
        // layout's root to be a RotatablePlayerView.
        playerView = (RotatablePlayerView) inflater.inflate(
                R.layout.view_media_detail_player,
                container,
                false
        );
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerShowTimeoutMs(3000);
        // The controller is not shown automatically; the key handlers call showController
        // themselves after play, pause and seek.
        playerView.setControllerAutoShow(false);
        container.addView(playerView);
        setContentView(container);
        // Must come after playerView exists, because buildExoPlayer attaches the player to it.
        buildExoPlayer();
    }

    /**
     * Menu positions shift by one when the episode entry is present, so every position is
     * converted to a fixed targetIndex before being dispatched. The highlighted row is the current
     * resize mode plus that shift.
     */
    private void showSettingsDialog() {
        List<String> optionsList = new ArrayList<>();
        int startOffset = 0;

        if (isEpisodeList && !videoList.isEmpty()) {
            optionsList.add("选集：第 " + (videoIndex + 1) + " 集 / 共 " + videoList.size() + " 集");
            startOffset = 1;
        }
        final int offset = startOffset;
        optionsList.add("视频画面：比例缩放");
        optionsList.add("视频画面：拉伸全屏");
        optionsList.add("视频画面：裁剪铺满");
        optionsList.add("播放倍速设置");
        optionsList.add("音轨选择");
        optionsList.add("播放模式：" + PLAY_MODES_TEXT[currentPlayMode]);
        optionsList.add("视频旋转：90°");

        TvOptionsDialog.show(this,isEpisodeList ? "播放菜单" : "播放设置",
                optionsList, currentResizeModeIndex + offset,
                position -> {
                    // 1. 如果点击了【选集】，弹出第二级选集弹窗
                    if (offset == 1 && position == 0) {
                        showEpisodeSelectionDialog();
                        return;
                    }
                    // Example: with the episode row shown, position 3 minus offset 1 gives
                    // targetIndex 2, which is the crop/zoom resize mode.
                    int targetIndex = position - offset;

                    // 根据索引分发功能
                    if (targetIndex <= 2) {
                        // 比例缩放、全屏
                        currentResizeModeIndex = targetIndex;
                        // targetIndex 0 to 2 indexes RESIZE_MODES directly.
                        playerView.setResizeMode(RESIZE_MODES[currentResizeModeIndex]);
                        SafeToast.show(this, "已切换显示模式", Toast.LENGTH_SHORT);
                    } else if (targetIndex == 3) {
                        showSpeedSelectionDialog();
                    } else if (targetIndex == 4) {
                        showAudioTrackSelectionDialog();
                    } else if (targetIndex == 5) {
                        showPlayModeSelectionDialog();
                    } else if (targetIndex == 6) {
                        rotateVideo();
                    }
                });
    }

    /**
     * 选集面板 (多集剧第二级菜单)
     */
    private void showEpisodeSelectionDialog() {
        // This check matters because the settings menu can reach this dialog only when the list is
        // non-empty, but other callers cannot rely on that.
        if (videoList == null || videoList.isEmpty()) {
            SafeToast.show(this, "当前文件夹没有可播放剧集", Toast.LENGTH_SHORT);
            return;
        }
        String[] episodeNames = new String[videoList.size()];
        for (int i = 0; i < videoList.size(); i++) {
            // Labels are numbered from 1, while positions stay 0-based, so a chosen position is
            // used as videoIndex unchanged.
            episodeNames[i] = (i + 1) + ". " + getEpisodeDisplayName(videoList.get(i));
        }
        TvOptionsDialog.show(this,
                "选集（共 " + videoList.size() + " 集）",
                episodeNames,
                videoIndex,
                position -> {
                    // Picking the episode already playing does not reload it; it only shows the
                    // toast.
                    if (position != videoIndex) {
                        // Progress is saved under the outgoing item's id before videoIndex
                        // changes, otherwise it would be stored under the new item's key.
                        saveCurrentProgress();
                        videoIndex = position;
                        playCurrentVideo();
                    }
                    SafeToast.show(this, "正在播放：" + getEpisodeDisplayName(videoList.get(videoIndex)), Toast.LENGTH_SHORT);
                });
    }

    /**
     * 视频旋转方法
     */
    private void rotateVideo() {
        // Cycles through 0, 90, 180 and 270, then back to 0.
        currentVideoRotation = (currentVideoRotation + 90) % 360;
        playerView.setUserRotationDegrees(currentVideoRotation);
        SafeToast.show(this, "画面已旋转90度", Toast.LENGTH_SHORT);
    }

    /**
     * 弹出播放模式选择框
     */
    private void showPlayModeSelectionDialog() {
        TvOptionsDialog.show(this,
                "选择播放模式",
                PLAY_MODES_TEXT,
                currentPlayMode,
                position -> {
                    // The dialog position is stored as the mode constant itself; playNextVideo and
                    // playPreviousVideo read it on the next advance.
                    currentPlayMode = position;
                    SafeToast.show(this, "已切换至: " + PLAY_MODES_TEXT[currentPlayMode], Toast.LENGTH_SHORT);
                });
    }

    /**
     * Keeps the group together with the track index inside it, because a TrackSelectionOverride
     * needs both the media track group and that index.
     */
    private static class AudioTrackInfo {
        Tracks.Group group;
        int trackIndex;
        String name;

        AudioTrackInfo(Tracks.Group group, int trackIndex, String name) {
            this.group = group;
            this.trackIndex = trackIndex;
            this.name = name;
        }
    }

    /**
     * Walks every audio group of the current tracks, collecting only supported tracks into a flat
     * list. The dialog position then maps straight to a list entry. currentSelectedIndex stays -1
     * if no listed track is selected.
     */
    private void showAudioTrackSelectionDialog() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<AudioTrackInfo> audioOptions = new ArrayList<>();
        int currentSelectedIndex = -1;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) {
                        Format format = group.getTrackFormat(i);

                        String language = TextUtils.isEmpty(format.language) ? "未知语言" : format.language;
                        // Unlabeled tracks are numbered by their place in the list so far. For
                        // example, the third supported track with no label becomes "音轨 3".
                        String label = TextUtils.isEmpty(format.label) ? "音轨 " + (audioOptions.size() + 1) : format.label;
                        String displayName = label + " (" + language + ")";
                        boolean isSelected = group.isTrackSelected(i);
                        if (isSelected) {
                            displayName += " [当前选中]";
                            // Read before the add, the list size equals the index this entry is
                            // about to take.
                            currentSelectedIndex = audioOptions.size();
                        }

                        audioOptions.add(new AudioTrackInfo(group, i, displayName));
                    }
                }
            }
        }
        if (audioOptions.isEmpty()) {
            SafeToast.show(this, "未检测到可切换的音轨", Toast.LENGTH_SHORT);
            return;
        }
        String[] audioNames = new String[audioOptions.size()];
        for (int i = 0; i < audioOptions.size(); i++) {
            audioNames[i] = audioOptions.get(i).name;
        }
        TvOptionsDialog.show(this,"选择音轨",
                audioNames, currentSelectedIndex,
                position -> {
                    AudioTrackInfo targetAudio = audioOptions.get(position);
                    // setOverrideForType replaces any earlier audio override, so only the chosen
                    // track is forced. Other settings carried over by buildUpon stay as they were.
                    TrackSelectionParameters newParams = player
                            .getTrackSelectionParameters()
                            .buildUpon()
                            .setOverrideForType(
                                    new TrackSelectionOverride(targetAudio.group.getMediaTrackGroup(), targetAudio.trackIndex)
                            )
                            .build();
                    player.setTrackSelectionParameters(newParams);
                    SafeToast.show(this, "已切换音轨", Toast.LENGTH_SHORT);
                });
    }

    private void showSpeedSelectionDialog() {
        String[] speedNames = {"0.5x", "0.75x", "1.0x (正常)", "1.25x", "1.5x", "2.0x"};
        // The dialog position is used directly as the speed index, because speedNames and
        // PLAYBACK_SPEEDS line up one to one.
        TvOptionsDialog.show(this, "选择播放倍速", speedNames, currentSpeedIndex, position -> {
            currentSpeedIndex = position;
            float targetSpeed = PLAYBACK_SPEEDS[currentSpeedIndex];
            player.setPlaybackParameters(new PlaybackParameters(targetSpeed));
            SafeToast.show(this, "当前倍速: " + targetSpeed + "x", Toast.LENGTH_SHORT);
        });
    }

    private void buildExoPlayer() {
        // Returns early so that onStart, which runs right after onCreate, does not build a second
        // player.
        if (player != null) return;
        DefaultDataSource.Factory dataSourceFactory;
        try {
            // Headers from TvSessionManager go with every request as default properties.
            // Cross-protocol redirects let an http URL redirect to https and the reverse.
            // Connecting gives up after 15 seconds.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(USER_AGENT)
                    .setConnectTimeoutMs(15_000)
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(TvSessionManager.getHeaders(this));
            // DefaultDataSource passes network URIs to the HTTP factory and handles other URI
            // schemes itself.
            dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
            ExoPlayer exoPlayer = new ExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build();
            // Next and previous are redirected to the activity's list logic, because the player
            // only ever holds a single media item.
            player = new ForwardingPlayer(exoPlayer) {
                @Override
                public void seekToNext() {
                    playNextVideo();
                }

                @Override
                public void seekToPrevious() {
                    playPreviousVideo();
                }

                @Override
                public boolean isCommandAvailable(int command) {
                    // Reporting these commands as always available keeps PlayerView's next and
                    // previous buttons enabled even though the player holds one item.
                    if (command == Player.COMMAND_SEEK_TO_PREVIOUS || command == Player.COMMAND_SEEK_TO_NEXT) {
                        return true;
                    }
                    return super.isCommandAvailable(command);
                }
            };
            // Reapplies the state kept in fields, so a player rebuilt in onStart looks and plays
            // at the same speed as before.
            playerView.setPlayer(player);
            playerView.setResizeMode(RESIZE_MODES[currentResizeModeIndex]);
            playerView.setUserRotationDegrees(currentVideoRotation);
            player.setPlaybackParameters(new PlaybackParameters(PLAYBACK_SPEEDS[currentSpeedIndex]));
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    // Errors are handled the same way as reaching the end: advance according to
                    // the play mode. In sequence mode, an error on the last item closes the
                    // activity. Repeat-one stops at its first error, and the looping modes once
                    // every item has failed in a row, so nothing is retried forever.
                    if (currentPlayMode == PLAY_MODE_REPEAT_ONE
                            || currentPlayMode != PLAY_MODE_SEQUENCE && ++failedInARow >= videoList.size()) {
                        // Example: in list-loop mode with 3 items, the third failure in a row
                        // makes the count 3, which is at least 3, so playback stops here with a
                        // toast instead of advancing.
                        failedInARow = 0;
                        SafeToast.show(VideoPlayActivity.this, "无法播放：" + getEpisodeDisplayName(videoList.get(videoIndex)), Toast.LENGTH_SHORT);
                        return;
                    }
                    playNextVideo();
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // Reaching READY means the item loaded, which ends any run of errors.
                    if (state == Player.STATE_READY) {
                        failedInARow = 0;
                    }
                    // Reaching the end advances according to the play mode, exactly as the next
                    // button does.
                    if (state == Player.STATE_ENDED) {
                        playNextVideo();
                    }
                }
            });
            playCurrentVideo();
        } catch (Exception e) {
            // Any exception during setup shows a toast and closes the activity, so the user is
            // never left on a player-less screen.
            SafeToast.show(this, "初始化失败", Toast.LENGTH_SHORT);
            finish();
        }
    }

    private String getEpisodeDisplayName(FileModel episode) {
        // Prefers FileNameWithoutExt, then files_name. If both are empty, the label comes from the
        // item's 1-based position found with indexOf.
        String fileName = episode.FileNameWithoutExt;
        if (TextUtils.isEmpty(fileName)) {
            fileName = episode.files_name;
        }
        if (TextUtils.isEmpty(fileName)) {
            return "第 " + (videoList.indexOf(episode) + 1) + " 集";
        }
        int dotIndex = fileName.lastIndexOf('.');
        // Strips only the last extension, so "a.b.mp4" becomes "a.b". Because the check is greater
        // than 0, a name that starts with a dot, such as ".mp4", is kept whole.
        if (dotIndex > 0) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }

    private void playCurrentVideo() {
        if (player == null || videoList == null || videoList.isEmpty()) return;
        if (videoIndex < 0 || videoIndex >= videoList.size()) {
            videoIndex = 0;
        }
        FileModel video = videoList.get(videoIndex);
        // Converted files are looked up by name under /Uploads/ConvertVideo/. Otherwise the route
        // and relative name are joined under /Uploads and the whole path is encoded.
        if (!TextUtils.isEmpty(video.mp4_file)) {
            // 如果有 mp4_file，直接使用
            videoUrl = baseUrl + "/Uploads/ConvertVideo/" + StringManage.urlEncodeStandard(video.mp4_file);
        } else {
            videoUrl = baseUrl + StringManage.urlEncodeStandard("/Uploads"+video.route+video.files_rel_name);
        }
        try {
            // 更新唯一的 videoUrl
            MediaItem mediaItem = MediaItem.fromUri(videoUrl);
            player.setMediaItem(mediaItem);
            // 恢复上次的播放进度
            String key = "pos_" + video.id;
            String data = DataHelper.GetData(this, G.SPFile, key);
            if (!TextUtils.isEmpty(data)) {
                long ms = Long.parseLong(data);
                // Saved positions of 2 seconds or less are ignored, so those items start from the
                // beginning. The seek is issued before prepare and applies once the item loads.
                if (ms > 2000) {
                    player.seekTo(ms);
                }
            }
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playNextVideo() {
        if (videoList == null || videoList.isEmpty()) return;
        // Saves the outgoing item's position before videoIndex changes, so it lands under that
        // item's key.
        saveCurrentProgress();
        switch (currentPlayMode) {
            case PLAY_MODE_REPEAT_ONE:
                playCurrentVideo();
                break;

            case PLAY_MODE_RANDOM:
                videoIndex = random.nextInt(videoList.size());
                playCurrentVideo();
                break;

            case PLAY_MODE_REPEAT_ALL:
                // Wraps around. For example, index 2 of 3 gives (2+1) % 3 = 0.
                videoIndex = (videoIndex + 1) % videoList.size();
                playCurrentVideo();
                break;

            case PLAY_MODE_SEQUENCE:
            default:
                // In sequence mode, finishing the last item ends the list and closes the activity.
                if (videoIndex < videoList.size() - 1) {
                    videoIndex++;
                    playCurrentVideo();
                } else {
                    SafeToast.show(this, "播放列表已结束", Toast.LENGTH_SHORT);
                    finish();
                }
                break;
        }
    }

    private void playPreviousVideo() {
        if (videoList == null || videoList.isEmpty()) return;
        saveCurrentProgress();
        switch (currentPlayMode) {
            case PLAY_MODE_REPEAT_ONE:
                playCurrentVideo();
                break;

            case PLAY_MODE_RANDOM:
                videoIndex = random.nextInt(videoList.size());
                playCurrentVideo();
                break;

            case PLAY_MODE_REPEAT_ALL:
                // Adding the size before the modulo keeps the result non-negative. For example,
                // index 0 of 3 gives (0-1+3) % 3 = 2.
                videoIndex = (videoIndex - 1 + videoList.size()) % videoList.size();
                playCurrentVideo();
                break;

            case PLAY_MODE_SEQUENCE:
            default:
                // At the first item, sequence mode only shows a toast and keeps playing the
                // current item.
                if (videoIndex > 0) {
                    videoIndex--;
                    playCurrentVideo();
                } else {
                    SafeToast.show(this, "已经是第一集了", Toast.LENGTH_SHORT);
                }
                break;
        }
    }


    private void saveCurrentProgress() {
        // Writes "0" when less than 2 seconds have played or, for a known duration, when under 10
        // seconds remain. For example, 595000 of 600000 ms leaves 5000, so "0" is stored and the
        // item restarts next time. An unknown duration is not positive, so only the 2-second check
        // applies.
        if (player == null || videoList == null || videoIndex >= videoList.size()) return;
        String key = "pos_" + videoList.get(videoIndex).id;
        long current = player.getCurrentPosition();
        long duration = player.getDuration();
        if (current < 2000 || (duration > 0 && duration - current < 10000)) {
            DataHelper.SetData(this, G.SPFile, key, "0");
            return;
        }
        DataHelper.SetData(this, G.SPFile, key, String.valueOf(current));
    }

    /* ================= 快捷键与交互 ================= */

    private void setPlaybackSpeed(boolean faster) {
        if (player == null) return;
        // Clamps at both ends: up from index 5 (2.0x) stays at 5, and down from 0 (0.5x) stays at
        // 0.
        currentSpeedIndex = faster ? Math.min(currentSpeedIndex + 1, PLAYBACK_SPEEDS.length - 1) : Math.max(currentSpeedIndex - 1, 0);
        player.setPlaybackParameters(new PlaybackParameters(PLAYBACK_SPEEDS[currentSpeedIndex]));
        SafeToast.show(this, "倍速: " + PLAYBACK_SPEEDS[currentSpeedIndex] + "x", Toast.LENGTH_SHORT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (player != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    showSettingsDialog();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (player.isPlaying()) player.pause();
                    else player.play();
                    playerView.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Clamped at 0 so seeking back near the start does not go negative. Seeking
                    // forward is left to the player to limit.
                    player.seekTo(Math.max(0, player.getCurrentPosition() - SEEK_INTERVAL_MS));
                    playerView.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    player.seekTo(player.getCurrentPosition() + SEEK_INTERVAL_MS);
                    playerView.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    setPlaybackSpeed(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setPlaybackSpeed(false);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if (playerView.isControllerFullyVisible()) {
                        playerView.hideController();
                        return true;
                    }
                    break;
            }
        }
        // Any other key, and back when the controller is hidden, goes to playerView first. The
        // activity's default handling runs only if the view does not consume it.
        return playerView.dispatchKeyEvent(event) || super.onKeyDown(keyCode, event);
    }

    /* ================= UI ================= */

    private void hideSystemUI() {
        // Lets the window draw under the system bars, then hides them. A swipe shows them only
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /* ================= 生命周期 ================= */

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the player released by onStop. On the first start the player already exists, so
        // nothing happens.
        if (player == null) buildExoPlayer();
    }

    @Override
    protected void onStop() {
        // Progress must be read before releasePlayer, which discards the player and its position.
        saveCurrentProgress();
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Does nothing if onStop already released the player.
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            // Detaches the view before release so it does not keep driving a released player.
            // Setting the field to null makes onStart build a fresh one.
            if (playerView != null) playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }
}
