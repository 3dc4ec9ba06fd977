/*
 * Shows a TV detail page for one video folder or one movie file and plays its videos in an
 * embedded Media3 player that can move into a fullscreen layer. onCreate validates the intent
 * extra, builds the view tree and starts three independent JSON requests: the folder's videos,
 * plus recommended folders and files of the same category. Replies are applied on the UI thread.
 * The player is built once videos are loaded and the activity is started, whichever comes last.
 * videoList and videoIndex form the playlist shared by the episode strip, next/previous, the
 * dialogs and saved progress, with positions persisted through DataHelper.
 */
package com.pelvomex.yidengtv;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvomex.yidengtv.adapter.EpisodeAdapter;
import com.pelvomex.yidengtv.adapter.EpisodeRangeAdapter;
import com.pelvomex.yidengtv.adapter.FilesAdapter;
import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.model.FileModel;
import com.pelvomex.yidengtv.model.FloderListModel;
import com.pelvomex.yidengtv.request.FilesManageReqeust;
import com.pelvomex.yidengtv.request.FloderListRequest;
import com.pelvomex.yidengtv.response.JsonDataResponse;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.MediaQualityUtils;
import com.pelvomex.yidengtv.utils.SafeToast;
import com.pelvomex.yidengtv.utils.StringManage;
import com.pelvomex.yidengtv.utils.TvClippedFrameLayout;
import com.pelvomex.yidengtv.utils.TvOptionsDialog;
import com.pelvomex.yidengtv.utils.TvSessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MediaDetailActivity extends AppCompatActivity {
    /**
     * Intent extra key. The value must be a Serializable FileModel: either a folder with a
     * non-empty folderPath, or a video file whose route lies under /视频/电影/. Otherwise onCreate
     * finishes at once.
     */
    public static final String EXTRA_MEDIA_FOLDER = "media_folder";
    /**
     * Sent as the User-Agent on media requests built by the ExoPlayer HTTP data source; the JSON
     * API calls go through the TvSessionManager client instead.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 Chrome/120.0";
    /**
     * Play modes index PLAY_MODES_TEXT and the play-mode dialog directly, so their order here must
     * stay in step with that array.
     */
    private static final int PLAY_MODE_SEQUENCE = 0, PLAY_MODE_REPEAT_ALL = 1, PLAY_MODE_REPEAT_ONE = 2, PLAY_MODE_RANDOM = 3;
    /**
     * EPISODES_PER_PAGE sets how many episodes the strip shows per range page;
     * RECOMMENDATION_PAGE_SIZE is the page size sent with each of the two recommendation requests.
     */
    private static final int EPISODES_PER_PAGE = 10, RECOMMENDATION_PAGE_SIZE = 40;
    /**
     * Step for DPAD left/right seeking in fullscreen, 15 seconds either way.
     */
    private static final long SEEK_INTERVAL_MS = 15_000L;
    /**
     * Indexed by currentSpeedIndex. The order must match the labels in showSpeedSelectionDialog,
     * and index 2 is normal speed.
     */
    private static final float[] PLAYBACK_SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * Indexed by currentResizeModeIndex. The order matches the three "视频画面" entries in
     * showSettingsDialog, which are mapped by position.
     */
    private static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    };
    /**
     * Labels for the four play modes, indexed by the PLAY_MODE_* values.
     */
    private static final String[] PLAY_MODES_TEXT = {"顺序播放", "列表循环", "单曲循环", "随机播放"};

    // 视图
    private FrameLayout activityRoot;
    /**
     * Whole-page scroller holding everything except the fullscreen layer and the overview overlay;
     * it is hidden while fullscreen.
     */
    private ScrollView detailScroll;
    /**
     * A single player view that is reparented between playerHost and fullscreenLayer rather than
     * recreated.
     */
    private RotatablePlayerView playerView;
    /**
     * overviewOverlay and fullscreenLayer are non-null only while shown; onKeyDown checks
     * overviewOverlay for null to decide whether Back closes it.
     */
    private FrameLayout playerHost, overviewOverlay, fullscreenLayer;
    private LinearLayout loadingRow;
    private Button fullscreenButton;
    /**
     * detailQualityTag starts from the folder's own quality and may be replaced by the best label
     * among the loaded videos.
     */
    private TextView recommendationTitle, detailQualityTag;
    private TvClippedFrameLayout recommendationViewport;
    private ProgressBar loadingView;
    private TextView loadingText, episodeCountText;

    // 控制器
    private Player player;
    private ApiUrlManage apiUrlManage;
    /**
     * Client from TvSessionManager used for all JSON requests; onDestroy cancels its calls tagged
     * with this activity.
     */
    private OkHttpClient httpClient;
    /**
     * Host URL prefix for media URLs, built from the saved host IP.
     */
    private String baseUrl = "";
    /**
     * Normalized path (leading and trailing slash) of the folder, or the route of a single movie
     * file; it also seeds the last-played key.
     */
    private String mediaFolderPath = "";
    /**
     * The extra as received. For a movie it is the file itself and becomes the one-item playlist.
     */
    private FileModel mediaFolder;
    /**
     * True only for folders under /视频/电视剧/. It switches the labels, the recommendation category,
     * episode selection in settings, and how recommended files open.
     */
    private boolean isEpisodeList;
    /**
     * activityStarted is true between onStart and onStop and tells onVideosLoaded whether to build
     * the player now; fullscreen tracks which parent holds playerView.
     */
    private boolean activityStarted, fullscreen;

    // 数据
    private final List<FileModel> videoList = new ArrayList<>();
    /**
     * Merged list handed to the adapter, folders first and then files, rebuilt whenever either
     * source list changes.
     */
    private final List<FileModel> recommendations = new ArrayList<>();
    /**
     * Raw results of the two recommendation requests, kept apart so each reply replaces only its
     * own part.
     */
    private final List<FileModel> recommendationFolders = new ArrayList<>();
    private final List<FileModel> recommendationFiles = new ArrayList<>();
    private EpisodeAdapter episodeAdapter;
    private EpisodeRangeAdapter episodeRangeAdapter;
    private FilesAdapter recommendationAdapter;
    private RecyclerView episodeList, recommendationList, episodeRangeList;
    /**
     * Used only to pick the next index in random play mode; it may pick the current index again,
     * which replays it.
     */
    private final Random random = new Random();

    /**
     * Range page shown in the episode strip. It can differ from the page holding videoIndex after
     * the user picks another range.
     */
    private int selectedEpisodePage;
    /**
     * Index into videoList of the video loaded in the player; playCurrentVideo resets it to 0 when
     * it is out of range.
     */
    private int videoIndex;
    /**
     * Starts at index 2 of PLAYBACK_SPEEDS, which is 1x.
     */
    private int currentSpeedIndex = 2;
    private int currentPlayMode = PLAY_MODE_SEQUENCE;
    /**
     * Consecutive playback errors in the looping modes. It is reset on STATE_READY and when the
     * error limit is reached.
     */
    private int failedInARow;
    private int currentResizeModeIndex = 0;
    /**
     * Degrees applied to the player view, always 0, 90, 180 or 270; the value is kept across
     * player rebuilds.
     */
    private int currentVideoRotation = 0;
    /**
     * Text sizes below are in sp, and margins and heights are in dp; each is converted where it is
     * used.
     */
    private static final int DETAIL_TITLE_TEXT_SIZE_SP = 24;
    private static final int DETAIL_METADATA_TEXT_SIZE_SP = 16;
    private static final int DETAIL_RATING_TEXT_SIZE_SP = 14;
    private static final int DETAIL_OVERVIEW_TEXT_SIZE_SP = 15;
    private static final int DETAIL_CAST_TEXT_SIZE_SP = 15;
    private static final int DETAIL_DIRECTOR_TEXT_SIZE_SP = 15;
    private static final int DETAIL_CORNER_RADIUS_DP = 8;
    private static final int DETAIL_METADATA_TOP_MARGIN_DP = 2;
    private static final int DETAIL_CAST_TOP_MARGIN_DP = 6;
    private static final int EPISODE_LIST_HEIGHT_DP = 54;
    private static final int EPISODE_RANGE_HEIGHT_DP = 48;

    private static final int EPISODE_LIST_TOP_MARGIN_DP = 2;
    private static final int EPISODE_HEADER_TOP_MARGIN_DP = 12;
    private static final int EPISODE_RANGE_TOP_MARGIN_DP = 6;
    // 播放器本身只保留在左栏应用内，完整视频画面必须始终占于 16:9 安全区域。
    private static final float PLAYER_MAX_SCREEN_HEIGHT_RATIO = 0.48f;

    /**
     * Validates the extra, reads host settings, derives the path and category, then builds the
     * screen and starts loading. A folder passes with any non-empty folderPath. A non-folder
     * passes only as a "视频" whose normalized route starts with /视频/电影/, so a TV episode file is
     * rejected here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        mediaFolder = (FileModel) getIntent().getSerializableExtra(EXTRA_MEDIA_FOLDER);
        boolean validFolder = mediaFolder != null && mediaFolder.isFolder
                && !TextUtils.isEmpty(mediaFolder.folderPath);
        boolean validMovie = mediaFolder != null && !mediaFolder.isFolder
                && "视频".equals(mediaFolder.type)
                && normalizeFolderPath(mediaFolder.route).startsWith("/视频/电影/");
        if (!validFolder && !validMovie) {
            SafeToast.show(this, "影视详情参数无效", Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // The saved host IP builds the API URLs and baseUrl.
        String ip = DataHelper.GetData(this, G.SPFile, G.HostIp);
        apiUrlManage = new ApiUrlManage(ip);
        baseUrl = apiUrlManage.GetHostUrl();
        httpClient = TvSessionManager.createHttpClient(this);
        // For a folder the path is folderPath. For a movie file it is the file's route, so a
        // movie's last-file key is tied to its directory.
        mediaFolderPath = normalizeFolderPath(mediaFolder.isFolder ? mediaFolder.folderPath : mediaFolder.route);
        // Only folders under the TV category get the episode UI. A folder elsewhere, such as under
        // /视频/电影/, is handled as a plain playlist.
        isEpisodeList = mediaFolder.isFolder && mediaFolderPath.startsWith("/视频/电视剧/");

        hideSystemUI();
        // Keeps the screen on for the whole activity, not only during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildDetailScreen();
        // Must follow buildDetailScreen because the load callbacks write into views it creates.
        loadDetailData();
    }

    // ── 详情与播放首屏 ──────────────────────────────────────────────
    private void buildDetailScreen() {
        // Builds the screen in code. The root frame holds the page scroller; the fullscreen layer
        // and overview overlay are later added on top of it as siblings.
        activityRoot = new FrameLayout(this);
        activityRoot.setBackground(createPageBackground());
        activityRoot.setClipChildren(true);
        activityRoot.setClipToPadding(true);

        detailScroll = new ScrollView(this);
        detailScroll.setFillViewport(true);
        detailScroll.setClipChildren(true);
        detailScroll.setClipToPadding(true);
        activityRoot.addView(detailScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(38), dp(34), dp(38), dp(34));
        page.setClipChildren(true);
        page.setClipToPadding(true);
        detailScroll.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        // Sizes the player from the screen, then caps its height. Example at 1920×1080 px and
        // density 1: pageWidth is 1836 and preferredInfoWidth is min(820, 1336) = 820. That gives
        // playerWidth 820 and height 820*9/16 = 461. The cap is round(1080*0.48) = 518, so the
        // height stays 461 and the width becomes 461*16/9 = 819.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int pageWidth = metrics.widthPixels - dp(84);
        int preferredInfoWidth = Math.min(dp(820), pageWidth - dp(500));
        int playerWidth = Math.max(dp(420), preferredInfoWidth);
        int configuredPlayerHeight = playerWidth * 9 / 16;
        int maxPlayerHeight = Math.round(metrics.heightPixels * PLAYER_MAX_SCREEN_HEIGHT_RATIO);
        int playerHeight = Math.min(configuredPlayerHeight, maxPlayerHeight);
        // Width is recomputed from the possibly capped height so the host stays 16:9; integer
        // division can lose a pixel, as in 461 → 819.
        playerWidth = playerHeight * 16 / 9;
        // The top row takes exactly the player height, so the info panel beside it gets the same
        // height and scrolls inside.
        page.addView(topRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));

        playerHost = new FrameLayout(this);
        GradientDrawable playerBackground = new GradientDrawable();
        playerBackground.setColor(ContextCompat.getColor(this, R.color.color_detail_player_background));
        playerBackground.setCornerRadius(dp(18));
        playerBackground.setStroke(dp(1), ContextCompat.getColor(this, R.color.color_tv_surface_border));
        playerHost.setBackground(playerBackground);
        // Clipping to the rounded outline keeps the video inside the 18 dp corners.
        playerHost.setClipToOutline(true);
        LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(playerWidth, playerHeight);
        playerParams.rightMargin = dp(32);
        topRow.addView(playerHost, playerParams);
        createPlayerView();

        LinearLayout infoPanel = new LinearLayout(this);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setBackground(createPanelBackground());
        infoPanel.setElevation(dp(10));
        // Weight 1 with width 0 gives the info panel whatever width is left after the player and
        // its 32 dp margin.
        topRow.addView(infoPanel, new LinearLayout.LayoutParams(0, playerHeight, 1));

        ScrollView infoScroll = new ScrollView(this);
        infoScroll.setFillViewport(false);
        infoScroll.setClipChildren(true);
        infoScroll.setClipToPadding(true);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(28), dp(22), dp(28), dp(8));
        infoScroll.addView(info, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The info text scrolls in the remaining height, while the fullscreen button added later
        // stays pinned below it.
        infoPanel.addView(infoScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView title = createText(mediaFolder.files_name, DETAIL_TITLE_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_detail_text_heading));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setMarqueeRepeatLimit(-1);
        // A marquee runs only while the view is selected, so selecting it lets the long title
        // scroll without focus.
        title.setSelected(true);
        info.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Keeps the first four characters of release_date as the year; "2019-05-01" gives "2019",
        // and shorter values are kept whole.
        String year = mediaFolder.release_date == null ? "" : mediaFolder.release_date;
        if (year.length() > 4) year = year.substring(0, 4);

        LinearLayout metaContainer = new LinearLayout(this);
        metaContainer.setOrientation(LinearLayout.HORIZONTAL);
        metaContainer.setGravity(Gravity.CENTER_VERTICAL);
        // createRatingTag hides the tag when the formatted rating is empty, and the margins below
        // depend on that visibility.
        TextView ratingTag = createRatingTag(formatRatingValue(mediaFolder.rating));
        metaContainer.addView(ratingTag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));

        // Starts from the folder's own quality label; onVideosLoaded may replace it.
        detailQualityTag = createQualityTag(MediaQualityUtils.getQualityLabel(mediaFolder));
        LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
        // A gone tag takes no room with its margins, so these gaps still hold when onVideosLoaded
        // shows the quality tag later.
        qualityParams.leftMargin = ratingTag.getVisibility() == View.VISIBLE ? dp(8) : 0;
        qualityParams.rightMargin = ratingTag.getVisibility() == View.VISIBLE ? 0 : dp(12);
        metaContainer.addView(detailQualityTag, qualityParams);

        // Year and genres are joined with two spaces, skipping empty parts; with year "2019" and
        // genres "剧情" the text is "2019  剧情".
        TextView metaText = createText(joinNotEmpty("  ", year, mediaFolder.genres),
                DETAIL_METADATA_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_detail_text_primary));
        metaText.setSingleLine(true);
        metaText.setEllipsize(TextUtils.TruncateAt.END);
        if (!TextUtils.isEmpty(mediaFolder.genres)) {
            // Genres are always last in the joined text, so the span covers the last
            // genres.length() characters and colours them alone.
            setTextColorSpan(metaText, metaText.length() - mediaFolder.genres.length(), metaText.length(),
                    R.color.color_detail_text_secondary);
        }
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        metaParams.leftMargin = ratingTag.getVisibility() == View.VISIBLE ? dp(12) : 0;
        metaContainer.addView(metaText, metaParams);
        info.addView(metaContainer, wrapWithTopMargin(DETAIL_METADATA_TOP_MARGIN_DP));

        String overview = TextUtils.isEmpty(mediaFolder.overview) ? "暂无简介" : mediaFolder.overview;
        LinearLayout overviewRow = new LinearLayout(this);
        overviewRow.setOrientation(LinearLayout.HORIZONTAL);
        overviewRow.setGravity(Gravity.BOTTOM);
        // Line breaks collapse to single spaces so the three-line cap counts wrapped lines, not
        // the source's paragraphs.
        TextView overviewTextView = createText(("简介：" + overview).replaceAll("[\\r\\n]+", " "), DETAIL_OVERVIEW_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_detail_text_secondary));
        overviewTextView.setMaxLines(3);
        overviewTextView.setEllipsize(TextUtils.TruncateAt.END);
        overviewTextView.setIncludeFontPadding(false);
        overviewTextView.setLineSpacing(dp(1), 1f);
        overviewRow.addView(overviewTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView moreButton = createMoreButton();
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
        moreParams.leftMargin = dp(8);
        overviewRow.addView(moreButton, moreParams);
        info.addView(overviewRow, wrapWithTopMargin(DETAIL_CAST_TOP_MARGIN_DP));
        // The overlay receives the raw overview or the "暂无简介" fallback, without the prefix and
        // with its line breaks intact.
        moreButton.setOnClickListener(view -> showOverviewOverlay(overview));

        String castInfo = TextUtils.isEmpty(mediaFolder.cast) ? "" : "主演：" + mediaFolder.cast;
        TextView cast = createText(castInfo, DETAIL_CAST_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_detail_text_primary));
        // Colours the three-character "主演：" label. When castInfo is empty the span is skipped
        // because 3 exceeds the text length.
        setTextColorSpan(cast, 0, 3, R.color.color_detail_text_subtle);
        cast.setSingleLine(true);
        cast.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(cast, wrapWithTopMargin(DETAIL_CAST_TOP_MARGIN_DP));

        String directorInfo = TextUtils.isEmpty(mediaFolder.director) ? "" : "导演：" + mediaFolder.director;
        TextView director = createText(directorInfo, DETAIL_DIRECTOR_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_detail_text_primary));
        // Same label colouring for "导演："; an empty director line stays as an empty view.
        setTextColorSpan(director, 0, 3, R.color.color_detail_text_subtle);
        director.setSingleLine(true);
        director.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(director, wrapWithTopMargin(DETAIL_METADATA_TOP_MARGIN_DP));

        fullscreenButton = createFullscreenButton();
        LinearLayout.LayoutParams fullscreenParams = new LinearLayout.LayoutParams(dp(100), dp(40));
        fullscreenParams.gravity = Gravity.START;
        fullscreenParams.leftMargin = dp(28);
        fullscreenParams.rightMargin = dp(28);
        fullscreenParams.topMargin = dp(8);
        fullscreenParams.bottomMargin = dp(20);
        // Added to infoPanel rather than the scrolling info, so it stays visible below the text.
        infoPanel.addView(fullscreenButton, fullscreenParams);

        // Shows the spinner and status text until videos load. It stays visible with an error or
        // empty-folder message when nothing is playable.
        loadingRow = new LinearLayout(this);
        loadingRow.setGravity(Gravity.CENTER_VERTICAL);
        loadingView = new ProgressBar(this);
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_detail_accent)));
        loadingRow.addView(loadingView, new LinearLayout.LayoutParams(dp(34), dp(34)));
        loadingText = createText("正在读取影视文件…", 16, ContextCompat.getColor(this, R.color.color_detail_text_secondary));
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.leftMargin = dp(12);
        loadingRow.addView(loadingText, loadingParams);
        page.addView(loadingRow, wrapWithTopMargin(10));

        LinearLayout episodeHeader = new LinearLayout(this);
        episodeHeader.setGravity(Gravity.CENTER_VERTICAL);
        episodeHeader.addView(createSectionTitle(isEpisodeList ? "剧集列表" : "播放列表"), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero-width weighted spacer that pushes the episode count to the right edge.
        episodeHeader.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        episodeCountText = createText("共 0 集", 15, ContextCompat.getColor(this, R.color.color_detail_text_subtle));
        episodeHeader.addView(episodeCountText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(episodeHeader, wrapWithTopMargin(EPISODE_HEADER_TOP_MARGIN_DP));

        episodeRangeList = new RecyclerView(this);
        episodeRangeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeRangeList.setItemAnimator(null);
        episodeRangeList.setClipChildren(true);
        episodeRangeList.setClipToPadding(true);
        // The range selector stays hidden until refreshEpisodePage finds more than
        // EPISODES_PER_PAGE videos.
        episodeRangeList.setVisibility(View.GONE);
        page.addView(episodeRangeList, fixedHeightWithTopMargin(EPISODE_RANGE_HEIGHT_DP, EPISODE_RANGE_TOP_MARGIN_DP));

        episodeList = new RecyclerView(this);
        episodeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeList.setItemAnimator(null);
        episodeList.setClipChildren(true);
        episodeList.setPadding(0, dp(5), dp(12), dp(5));
        episodeList.setClipToPadding(false);
        page.addView(episodeList, fixedHeightWithTopMargin(EPISODE_LIST_HEIGHT_DP, EPISODE_LIST_TOP_MARGIN_DP));

        episodeRangeAdapter = new EpisodeRangeAdapter();
        episodeRangeList.setAdapter(episodeRangeAdapter);
        // Picking a range only changes the displayed page. Passing false keeps refreshEpisodePage
        // from jumping back to the page of the playing video.
        episodeRangeAdapter.setOnRangeClickListener(rangePage -> {
            selectedEpisodePage = rangePage;
            refreshEpisodePage(false);
        });

        episodeAdapter = new EpisodeAdapter();
        episodeList.setAdapter(episodeAdapter);
        // Episode clicks are resolved back to their videoList index by id in playEpisode.
        episodeAdapter.setOnItemClickListener(this::playEpisode);

        recommendationTitle = createSectionTitle(isEpisodeList ? "其他电视剧" : "其他电影");
        recommendationTitle.setVisibility(View.GONE);
        page.addView(recommendationTitle, wrapWithTopMargin(20));
        recommendationList = new RecyclerView(this);
        recommendationList.setVisibility(View.GONE);
        recommendationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recommendationList.setItemAnimator(null);
        recommendationList.setClipToPadding(false);
        recommendationList.setClipChildren(true);
        recommendationList.setPadding(0, dp(18), dp(30), dp(18));
        // Card width is one seventh of the screen width, but at least 175 dp; 1920 px at density 1
        // gives 274 px.
        int recommendationWidth = Math.max(dp(175), metrics.widthPixels / 7);
        recommendationAdapter = new FilesAdapter(this, recommendations, recommendationWidth, true);
        recommendationList.setAdapter(recommendationAdapter);
        // Folders open a new detail page; files open either the player or a detail page, depending
        // on the category.
        recommendationAdapter.setOnItemClickListener((position, item) -> openRecommendation(item));

        // 推荐列表放在裁剪容器中显示
        recommendationViewport = new TvClippedFrameLayout(this);
        recommendationViewport.setVisibility(View.GONE);
        recommendationViewport.addView(recommendationList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fixed 330 dp viewport with a 6 dp top margin, hidden until refreshRecommendations has
        // items.
        page.addView(recommendationViewport, fixedHeightWithTopMargin(330, 6));

        setContentView(activityRoot);
    }

    /**
     * Inflates the RotatablePlayerView into playerHost with the controller off and no focus, so
     * DPAD focus moves through the detail page instead of the player; enterFullscreen turns these
     * back on. The view is inserted at index 0 so it sits beneath any other children of the host.
     */
    private void createPlayerView() {
        playerView = (RotatablePlayerView) LayoutInflater.from(this).inflate(
                R.layout.view_media_detail_player, playerHost, false);
        playerView.setShutterBackgroundColor(
                ContextCompat.getColor(this, R.color.color_detail_player_background));
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerShowTimeoutMs(3_000);
        playerView.setControllerAutoShow(false);
        playerView.setUseController(false);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setClickable(false);
        playerHost.addView(playerView, 0);
    }

    /**
     * Starts the three requests at once. They complete in any order, and each updates only its own
     * part of the screen.
     */
    private void loadDetailData() {
        loadFolderVideos();
        String categoryPath = isEpisodeList ? "/视频/电视剧/" : "/视频/电影/";
        loadRecommendationFolders(categoryPath);
        loadRecommendationFiles(categoryPath);
    }

    /**
     * A single movie file skips the network and becomes a one-item playlist. A folder asks the
     * server for its entries and keeps only "视频" items.
     */
    private void loadFolderVideos() {
        if (!mediaFolder.isFolder) {
            onVideosLoaded(new ArrayList<>(Collections.singletonList(mediaFolder)));
            return;
        }
        postJson(apiUrlManage.FilesManage(), createFilesRequest(mediaFolderPath), body -> {
            JsonDataResponse<FileModel> response = new Gson().fromJson(body,
                    new TypeToken<JsonDataResponse<FileModel>>() {}.getType());
            List<FileModel> videos = new ArrayList<>();
            // A null reply or missing list yields an empty list, which onVideosLoaded reports as a
            // folder without playable videos.
            if (response != null && response.getList() != null) {
                for (FileModel item : response.getList()) {
                    if ("视频".equals(item.type)) {
                        videos.add(item);
                    }
                }
            }
            // Sorting runs on the OkHttp callback thread before the list is posted, so the UI
            // thread receives an ordered list.
            sortEpisodes(videos);
            runOnUiThread(() -> onVideosLoaded(videos));
        });
    }

    /**
     * Runs on the UI thread with the loaded, sorted videos. It replaces videoList and updates the
     * quality tag and count. On an empty list it stops, leaving the loading row with its message.
     * Otherwise it restores this folder's last played file, falling back to index 0 when the saved
     * id is missing or not found. It builds the player only if the activity is started; onStart
     * covers the other order.
     */
    private void onVideosLoaded(List<FileModel> videos) {
        loadingView.setVisibility(View.GONE);
        videoList.clear();
        videoList.addAll(videos);
        String quality = MediaQualityUtils.getHighestQualityLabel(videoList);
        // The quality tag is only ever turned on here, never hidden, so an empty highest label
        // keeps the folder's own tag.
        if (detailQualityTag != null && !TextUtils.isEmpty(quality)) {
            detailQualityTag.setText(quality);
            detailQualityTag.setVisibility(View.VISIBLE);
        }
        episodeCountText.setText("共 " + videoList.size() + " 集");
        if (videoList.isEmpty()) {
            loadingText.setText("该文件夹中没有可播放的视频");
            return;
        }
        loadingRow.setVisibility(View.GONE);
        String lastId = DataHelper.GetData(this, G.SPFile, getFolderLastFileKey());
        videoIndex = findFileIndex(lastId);
        if (videoIndex < 0) videoIndex = 0;
        // With 10 per page, a saved index of 23 opens page 2, which lists items 20 to 29.
        selectedEpisodePage = videoIndex / EPISODES_PER_PAGE;
        refreshEpisodePage(true);
        // Posted so the page returns to its top after the new lists are laid out.
        detailScroll.post(() -> detailScroll.scrollTo(0, 0));
        if (activityStarted) buildExoPlayer();
    }

    /**
     * Lists folders of the same category and converts each to a FileModel. It drops the folder
     * whose normalized path equals the current one, so a folder does not recommend itself.
     */
    private void loadRecommendationFolders(String pathPrefix) {
        FloderListRequest request = new FloderListRequest();
        request.Act = "GetListForTV";
        request.Path = pathPrefix;
        request.PageIndex = 1;
        request.PageSize = RECOMMENDATION_PAGE_SIZE;
        postJson(apiUrlManage.FloderList(), request, body -> {
            JsonDataResponse<FloderListModel> response = new Gson().fromJson(body,
                    new TypeToken<JsonDataResponse<FloderListModel>>() {}.getType());
            List<FileModel> folders = new ArrayList<>();
            if (response != null && response.getList() != null) {
                for (FloderListModel item : response.getList()) {
                    FileModel folder = convertFolder(item);
                    if (!TextUtils.equals(normalizeFolderPath(folder.folderPath), mediaFolderPath)) {
                        folders.add(folder);
                    }
                }
            }
            runOnUiThread(() -> {
                recommendationFolders.clear();
                recommendationFolders.addAll(folders);
                refreshRecommendations();
            });
        });
    }

    /**
     * Loads video files under the category path and drops the current movie, as matched by
     * isCurrentMedia.
     */
    private void loadRecommendationFiles(String pathPrefix) {
        postJson(apiUrlManage.FilesManage(), createRecommendationFilesRequest(pathPrefix), body -> {
            JsonDataResponse<FileModel> response = new Gson().fromJson(body,
                    new TypeToken<JsonDataResponse<FileModel>>() {}.getType());
            List<FileModel> files = new ArrayList<>();
            if (response != null && response.getList() != null) {
                for (FileModel item : response.getList()) {
                    if ("视频".equals(item.type) && !isCurrentMedia(item)) {
                        files.add(item);
                    }
                }
            }
            runOnUiThread(() -> {
                recommendationFiles.clear();
                recommendationFiles.addAll(files);
                refreshRecommendations();
            });
        });
    }

    /**
     * Builds a list request for page 1 of a path with up to 1000 entries. The path is URI-encoded
     * here, while the folder request in loadRecommendationFolders sends its path as is.
     */
    private FilesManageReqeust createFilesRequest(String path) {
        FilesManageReqeust r = new FilesManageReqeust();
        r.Act = "GetListForTV";
        r.Path = Uri.encode(path);
        r.PageIndex = 1;
        r.PageSize = 1000;
        return r;
    }

    /**
     * Same request with the page size cut to RECOMMENDATION_PAGE_SIZE.
     */
    private FilesManageReqeust createRecommendationFilesRequest(String path) {
        FilesManageReqeust r = createFilesRequest(path);
        r.PageSize = RECOMMENDATION_PAGE_SIZE;
        return r;
    }

    /**
     * Posts requestBody as JSON and hands the raw reply body to callback on OkHttp's worker
     * thread, so callbacks must switch to the UI thread before touching views. The request is
     * tagged with this activity, the object onDestroy passes to
     * TvSessionManager.cancelCallsWithTag. Any failure, including an exception thrown by a
     * callback, ends in onFailure. That changes the status text only while no video has loaded, so
     * a failed recommendation request just leaves its section hidden.
     */
    private void postJson(String url, Object requestBody, JsonCallback callback) {
        RequestBody body = RequestBody.create(new Gson().toJson(requestBody), MediaType.get("application/json"));
        Request request = new Request.Builder().url(url).post(body).tag(this).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Checked here and again on the UI thread, because the activity may finish between
                // the two.
                if (call.isCanceled() || isActivityUnavailable()) return;
                runOnUiThread(() -> {
                    if (isActivityUnavailable()) return;
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                    if (loadingText != null && videoList.isEmpty()) loadingText.setText("读取失败，请检查NAS连接后重试");
                });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // The response must be closed on this early return too, since the
                // try-with-resources below is never entered.
                if (call.isCanceled() || isActivityUnavailable()) { response.close(); return; }
                try (Response closeableResponse = response) {
                    // A non-2xx status or a missing body becomes an IOException and takes the same
                    // path as a network failure.
                    if (!closeableResponse.isSuccessful() || closeableResponse.body() == null) throw new IOException("HTTP " + closeableResponse.code());
                    String body = closeableResponse.body().string();
                    // Parse errors inside the callback are caught below and reported as failures
                    // too.
                    if (!call.isCanceled() && !isActivityUnavailable()) callback.onJson(body);
                } catch (Exception exception) { onFailure(call, new IOException(exception)); }
            }
        });
    }

    /**
     * True once finish() was called or the activity is destroyed; every network callback checks it
     * before touching the UI.
     */
    private boolean isActivityUnavailable() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Rebuilds the merged list from both sources each time either one arrives, so whichever
     * response comes second still shows both sets, folders first.
     */
    private void refreshRecommendations() {
        recommendations.clear();
        recommendations.addAll(recommendationFolders);
        recommendations.addAll(recommendationFiles);
        recommendationAdapter.setData(recommendations);
        int visibility = recommendations.isEmpty() ? View.GONE : View.VISIBLE;
        recommendationTitle.setVisibility(visibility);
        recommendationViewport.setVisibility(visibility);
        // Only the viewport's visibility decides whether the list shows; the inner list is simply
        // kept visible.
        recommendationList.setVisibility(View.VISIBLE);
    }

    /**
     * In the TV category a recommended file plays at once: it becomes the only entry of
     * G.shareFileList, and VideoPlayActivity starts with index 0. Folders, and files in the movie
     * category, open another detail page, which repeats the checks in onCreate.
     */
    private void openRecommendation(FileModel item) {
        if (!item.isFolder && isEpisodeList) {
            G.shareFileList = new ArrayList<>(Collections.singletonList(item));
            Intent playIntent = new Intent(this, VideoPlayActivity.class);
            playIntent.putExtra("video_index", 0);
            startActivity(playIntent);
            return;
        }
        Intent detailIntent = new Intent(this, MediaDetailActivity.class);
        detailIntent.putExtra(EXTRA_MEDIA_FOLDER, item);
        startActivity(detailIntent);
    }

    /**
     * Only a single movie can match; when the current item is a folder, nothing is excluded. Ids
     * decide when both are present. Otherwise the normalized route and files_rel_name must both
     * match.
     */
    private boolean isCurrentMedia(FileModel item) {
        if (mediaFolder.isFolder || item == null) return false;
        if (!TextUtils.isEmpty(mediaFolder.id) && !TextUtils.isEmpty(item.id)) {
            return TextUtils.equals(mediaFolder.id, item.id);
        }
        return TextUtils.equals(normalizeFolderPath(mediaFolder.route), normalizeFolderPath(item.route))
                && TextUtils.equals(mediaFolder.files_rel_name, item.files_rel_name);
    }

    /**
     * Copies folder metadata into a FileModel so folders and files can share the recommendation
     * adapter and the detail page. The "folder_" prefix keeps folder ids apart from file ids, and
     * runtime maps to f_runtime.
     */
    private FileModel convertFolder(FloderListModel source) {
        FileModel folder = new FileModel();
        folder.id = "folder_" + source.id;
        folder.files_name = source.name;
        folder.FileNameWithoutExt = source.name;
        folder.type = "文件夹";
        folder.isFolder = true;
        folder.folderPath = normalizeFolderPath(source.path);
        folder.overview = source.overview;
        folder.release_date = source.release_date;
        folder.rating = source.rating;
        folder.backdrop_path = source.backdrop_path;
        folder.poster_path = source.poster_path;
        folder.genres = source.genres;
        folder.cast = source.cast;
        folder.director = source.director;
        folder.f_runtime = source.runtime;
        folder.quality = source.quality;
        folder.resolution = source.resolution;
        folder.video_width = source.video_width;
        folder.video_height = source.video_height;
        return folder;
    }

    /**
     * Sorts by season, then episode, then natural name order. Numbers of 0 or less count as
     * Integer.MAX_VALUE, so unnumbered items follow numbered ones. Items lacking both numbers fall
     * to compareNaturalText, so "第2集" comes before "第10集".
     */
    private void sortEpisodes(List<FileModel> files) {
        Collections.sort(files, (a, b) -> {
            int aS = a.season_number > 0 ? a.season_number : Integer.MAX_VALUE;
            int bS = b.season_number > 0 ? b.season_number : Integer.MAX_VALUE;
            if (aS != bS) return Integer.compare(aS, bS);
            int aE = a.episode_number > 0 ? a.episode_number : Integer.MAX_VALUE;
            int bE = b.episode_number > 0 ? b.episode_number : Integer.MAX_VALUE;
            if (aE != bE) return Integer.compare(aE, bE);
            return compareNaturalText(getDisplayName(a), getDisplayName(b));
        });
    }

    // ── 剧集和播放控制 ──────────────────────────────────────────────
    private void refreshEpisodePage(boolean followCurrentIndex) {
        // Shows one range page of EPISODES_PER_PAGE items and highlights the current video by id;
        // it assumes videoIndex lies within videoList. With followCurrentIndex it jumps to the
        // page of videoIndex. Example with 23 videos on page 2: start is 20 and end is min(23, 30)
        // = 23, so three items show.
        if (videoList.isEmpty()) return;
        if (followCurrentIndex) selectedEpisodePage = videoIndex / EPISODES_PER_PAGE;
        int start = selectedEpisodePage * EPISODES_PER_PAGE;
        int end = Math.min(videoList.size(), start + EPISODES_PER_PAGE);
        // Reached when selectedEpisodePage points past the list, for example page 3 of 23 videos
        // gives start 30 ≥ end 23, so page 0 is shown instead.
        if (start >= end) {
            selectedEpisodePage = 0;
            start = 0;
            end = Math.min(videoList.size(), EPISODES_PER_PAGE);
        }
        String currentId = videoList.get(videoIndex).id;
        episodeRangeAdapter.setEpisodeCount(videoList.size(), selectedEpisodePage);
        episodeRangeList.setVisibility(videoList.size() > EPISODES_PER_PAGE ? View.VISIBLE : View.GONE);
        // The subList is copied into a new list, and start is passed along as the slice's offset
        // in videoList.
        episodeAdapter.setData(new ArrayList<>(videoList.subList(start, end)), currentId, start);
        if (episodeRangeList.getVisibility() == View.VISIBLE) {
            episodeRangeList.scrollToPosition(selectedEpisodePage);
        }
        // Scrolls to the playing item only when it lies on the shown page.
        if (videoIndex >= start && videoIndex < end) {
            episodeList.scrollToPosition(videoIndex - start);
        }
    }

    /**
     * Saves the progress of the outgoing video before switching; an id not found in videoList is
     * ignored.
     */
    private void playEpisode(FileModel episode) {
        int index = findFileIndex(episode.id);
        if (index < 0) return;
        saveCurrentProgress();
        videoIndex = index;
        playCurrentVideo();
    }

    /**
     * Linear search by id. Empty or null ids never match, and with duplicate ids the first match
     * wins.
     */
    private int findFileIndex(String id) {
        if (TextUtils.isEmpty(id)) return -1;
        for (int i = 0; i < videoList.size(); i++) if (TextUtils.equals(id, videoList.get(i).id)) return i;
        return -1;
    }

    /**
     * Builds the player only when none exists. Media requests use the TvSessionManager headers and
     * USER_AGENT, follow redirects across http and https, and time out connecting after 15 s. The
     * ForwardingPlayer sends next/previous to this activity's playlist, since the player only ever
     * holds the current MediaItem. Saved resize mode, rotation and speed are reapplied because
     * onStop releases the player and onStart builds a new one. Any exception during setup only
     * shows a toast.
     */
    private void buildExoPlayer() {
        if (player != null) return;
        try {
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(USER_AGENT)
                    .setConnectTimeoutMs(15_000)
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(TvSessionManager.getHeaders(this));
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
            ExoPlayer innerPlayer = new ExoPlayer.Builder(this)
                    .setTrackSelector(new DefaultTrackSelector(this))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build();
            player = new ForwardingPlayer(innerPlayer) {
                @Override public void seekToNext() {
                    playNextVideo();
                }
                @Override public void seekToPrevious() {
                    playPreviousVideo();
                }
                @Override public boolean isCommandAvailable(int command) {
                    // 上一集/下一集命令始终可用，由本页面的播放列表处理
                    if (command == Player.COMMAND_SEEK_TO_NEXT || command == Player.COMMAND_SEEK_TO_PREVIOUS) return true;
                    return super.isCommandAvailable(command);
                }
            };
            playerView.setPlayer(player);
            playerView.setResizeMode(RESIZE_MODES[currentResizeModeIndex]);
            playerView.setUserRotationDegrees(currentVideoRotation);
            player.setPlaybackParameters(new PlaybackParameters(PLAYBACK_SPEEDS[currentSpeedIndex]));
            player.addListener(new Player.Listener() {
                // A playback error moves on to the next item under the current play mode. In
                // sequence mode at the last item, this pauses and shows the end-of-list toast.
                // Repeat-one stops at its first error, and the looping modes once every item has
                // failed in a row, so an unplayable file or an offline NAS is not retried forever.
                @Override public void onPlayerError(PlaybackException error) {
                    // Example with three videos in repeat-all: failures count 1, 2, 3, and the
                    // third reaches videoList.size(), so playback stops with a toast instead of
                    // moving on. In sequence mode the counter is never touched.
                    if (currentPlayMode == PLAY_MODE_REPEAT_ONE
                            || currentPlayMode != PLAY_MODE_SEQUENCE && ++failedInARow >= videoList.size()) {
                        failedInARow = 0;
                        SafeToast.show(MediaDetailActivity.this, "无法播放：" + getDisplayName(videoList.get(videoIndex)), Toast.LENGTH_SHORT);
                        return;
                    }
                    playNextVideo();
                }
                // STATE_READY means the current file loaded, which ends the run of failures.
                // STATE_ENDED advances by play mode, which in repeat-one replays the same file.
                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) failedInARow = 0;
                    if (state == Player.STATE_ENDED) playNextVideo();
                }
            });
            playCurrentVideo();
        } catch (Exception exception) {
            SafeToast.show(this, "播放器初始化失败", Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads videoList[videoIndex] into the player. A file with mp4_file set plays the converted
     * copy under /Uploads/ConvertVideo/. Otherwise the URL is baseUrl plus the encoded "/Uploads"
     * + route + files_rel_name; for example, route "/视频/电影/" and name "a.mkv" give the encoded
     * "/Uploads/视频/电影/a.mkv".
     */
    private void playCurrentVideo() {
        if (player == null || videoList.isEmpty()) return;
        // Falls back to the first video when the index has gone out of range.
        if (videoIndex < 0 || videoIndex >= videoList.size()) videoIndex = 0;
        FileModel current = videoList.get(videoIndex);
        String url = !TextUtils.isEmpty(current.mp4_file)
                ? baseUrl + "/Uploads/ConvertVideo/" + StringManage.urlEncodeStandard(current.mp4_file)
                : baseUrl + StringManage.urlEncodeStandard("/Uploads" + current.route + current.files_rel_name);
        try {
            player.setMediaItem(MediaItem.fromUri(url));
            // Seeks only when more than 2 s were saved; a missing or unparsable value reads as 0
            // and playback starts from the top. The seek comes before prepare so loading starts at
            // that position.
            long savedPosition = parseLong(DataHelper.GetData(this, G.SPFile, getPositionKey(current.id)));
            if (savedPosition > 2_000L) player.seekTo(savedPosition);
            player.prepare();
            player.setPlayWhenReady(true);
            // Records this file as the folder's last played one as soon as it starts, not only on
            // stop.
            DataHelper.SetData(this, G.SPFile, getFolderLastFileKey(), current.id);
            // Moves the episode strip to the page of the new index and highlights it.
            refreshEpisodePage(true);
        } catch (Exception exception) {
            SafeToast.show(this, "无法播放：" + getDisplayName(current), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Picks the next index by play mode, first saving progress of the outgoing video. Repeat-all
     * wraps, so index 4 of 5 gives (4+1)%5 = 0. Repeat-one keeps the index and replays. Sequence
     * stops at the last item with a toast and a pause.
     */
    private void playNextVideo() {
        if (videoList.isEmpty()) return;
        saveCurrentProgress();
        switch (currentPlayMode) {
            case PLAY_MODE_RANDOM -> videoIndex = random.nextInt(videoList.size());
            case PLAY_MODE_REPEAT_ALL -> videoIndex = (videoIndex + 1) % videoList.size();
            case PLAY_MODE_REPEAT_ONE -> { }
            default -> {
                if (videoIndex >= videoList.size() - 1) {
                    SafeToast.show(this, "播放列表已结束", Toast.LENGTH_SHORT);
                    player.pause();
                    return;
                }
                videoIndex++;
            }
        }
        playCurrentVideo();
    }

    /**
     * Mirror of playNextVideo. Repeat-all wraps backward, so index 0 of 5 gives (0-1+5)%5 = 4.
     * Sequence at index 0 shows a toast and stays put. Repeat-one replays the current file, except
     * at index 0, where it shows the same first-episode toast.
     */
    private void playPreviousVideo() {
        if (videoList.isEmpty()) return;
        saveCurrentProgress();
        if (currentPlayMode == PLAY_MODE_RANDOM) videoIndex = random.nextInt(videoList.size());
        else if (currentPlayMode == PLAY_MODE_REPEAT_ALL) videoIndex = (videoIndex - 1 + videoList.size()) % videoList.size();
        else if (currentPlayMode != PLAY_MODE_REPEAT_ONE && videoIndex > 0) videoIndex--;
        else if (videoIndex == 0) {
            SafeToast.show(this, "已经是第一集了", Toast.LENGTH_SHORT);
            return;
        }
        playCurrentVideo();
    }

    /**
     * Stores the playback position for the current file and the folder's last file. Positions
     * under 2 s, or within 10 s of a known end, are stored as 0, so a nearly finished file
     * restarts next time. Example: with duration 60000 and position 55000, only 5000 remains,
     * which is under 10000, so 0 is saved; position 30000 saves 30000. An unknown duration (0 or
     * less) keeps any position of 2 s or more.
     */
    private void saveCurrentProgress() {
        if (player == null || videoList.isEmpty() || videoIndex < 0 || videoIndex >= videoList.size()) return;
        FileModel current = videoList.get(videoIndex);
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        String value = Long.toString(position >= 2_000L && (duration <= 0L || duration - position >= 10_000L) ? position : 0L);
        DataHelper.SetData(this, G.SPFile, getPositionKey(current.id), value);
        DataHelper.SetData(this, G.SPFile, getFolderLastFileKey(), current.id);
    }

    /**
     * Moves the same player view out of playerHost into a new full-window layer over the hidden
     * page. It then enables the controller and gives the view focus so DPAD keys reach it.
     */
    private void enterFullscreen() {
        if (fullscreen) return;
        fullscreen = true;
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        detailScroll.setVisibility(View.GONE);
        fullscreenLayer = new FrameLayout(this);
        fullscreenLayer.setBackgroundColor(ContextCompat.getColor(this, R.color.color_detail_player_background));
        fullscreenLayer.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityRoot.addView(fullscreenLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setUseController(true);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        playerView.setClickable(true);
        playerView.requestFocus();
        playerView.showController();
    }

    /**
     * Undoes enterFullscreen in reverse: controller off, view back at index 0 of playerHost, page
     * visible again.
     */
    private void exitFullscreen() {
        if (!fullscreen) return;
        fullscreen = false;
        playerView.hideController();
        playerView.setUseController(false);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setClickable(false);
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        activityRoot.removeView(fullscreenLayer);
        fullscreenLayer = null;
        playerHost.addView(playerView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        detailScroll.setVisibility(View.VISIBLE);
        // Posted so focus moves to the button after the page is shown again and laid out.
        fullscreenButton.post(fullscreenButton::requestFocus);
    }

    /**
     * Builds the menu labels and maps the chosen row back to an action. The episode row exists
     * only for a TV series with videos, and offset shifts every later row by one. Example for a TV
     * series: rows 1–3 give modes 0–2, the resize modes, and row 4 gives mode 3, the speed dialog.
     * The current resize mode is preselected.
     */
    private void showSettingsDialog() {
        List<String> labels = new ArrayList<>();
        if (isEpisodeList && !videoList.isEmpty()) {
            labels.add("选集：" + getEpisodeLabel(videoList.get(videoIndex), videoIndex) + " / 共 " + videoList.size() + " 集");
        }
        labels.add("视频画面：比例缩放");
        labels.add("视频画面：拉伸全屏");
        labels.add("视频画面：裁剪铺满");
        labels.add("播放倍速设置");
        labels.add("音轨选择");
        labels.add("播放模式：" + PLAY_MODES_TEXT[currentPlayMode]);
        labels.add("旋转90度");
        int offset = isEpisodeList && !videoList.isEmpty() ? 1 : 0;
        TvOptionsDialog.show(this, "播放菜单", labels, currentResizeModeIndex + offset, which -> {
            if (offset == 1 && which == 0) {
                showEpisodeSelectionDialog();
                return;
            }
            int mode = which - offset;
            // Modes 0 to 2 line up with RESIZE_MODES, so the index is stored and applied directly.
            if (mode <= 2) {
                currentResizeModeIndex = mode;
                playerView.setResizeMode(RESIZE_MODES[mode]);
            } else if (mode == 3) showSpeedSelectionDialog();
            else if (mode == 4) showAudioTrackSelectionDialog();
            else if (mode == 5) showPlayModeSelectionDialog();
            else if (mode == 6) rotateVideo();
        });
    }

    /**
     * Lists every video with its label and name. Choosing one saves the current progress and plays
     * it, even when it is the video already playing.
     */
    private void showEpisodeSelectionDialog() {
        if (videoList.isEmpty()) return;
        String[] labels = new String[videoList.size()];
        for (int i = 0; i < videoList.size(); i++) {
            labels[i] = getEpisodeLabel(videoList.get(i), i) + "  " + getDisplayName(videoList.get(i));
        }
        TvOptionsDialog.show(this, "选集（共 " + videoList.size() + " 集）", labels, videoIndex, which -> {
            saveCurrentProgress();
            videoIndex = which;
            playCurrentVideo();
        });
    }

    private void showPlayModeSelectionDialog() {
        // The chosen row index is a PLAY_MODE_* value, since both follow PLAY_MODES_TEXT order. It
        // takes effect at the next next/previous or error.
        TvOptionsDialog.show(this, "选择播放模式", PLAY_MODES_TEXT, currentPlayMode, which -> currentPlayMode = which);
    }

    /**
     * The dialog row index doubles as the PLAYBACK_SPEEDS index, so the label array and the speed
     * table must keep the same length and order.
     */
    private void showSpeedSelectionDialog() {
        TvOptionsDialog.show(this, "选择播放倍速", new String[]{"0.5x", "0.75x", "1.0x（正常）", "1.25x", "1.5x", "2.0x"},
                currentSpeedIndex, which -> {
                    currentSpeedIndex = which;
                    player.setPlaybackParameters(new PlaybackParameters(PLAYBACK_SPEEDS[which]));
                });
    }

    /**
     * Collects supported audio tracks from every audio group of the current media. Unlabeled
     * tracks are numbered by position ("音轨 1", "音轨 2"), and the selected one is marked. Choosing a
     * row sets an override for the audio type built from that track's group and index. Before the
     * media has exposed its tracks, the list is empty and only a toast appears.
     */
    private void showAudioTrackSelectionDialog() {
        if (player == null) return;
        List<AudioTrackInfo> tracks = new ArrayList<>();
        int selectedIndex = -1;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                if (!group.isTrackSupported(trackIndex)) continue;
                Format format = group.getTrackFormat(trackIndex);
                String language = TextUtils.isEmpty(format.language) ? "未知语言" : format.language;
                String label = TextUtils.isEmpty(format.label) ? "音轨 " + (tracks.size() + 1) : format.label;
                boolean selected = group.isTrackSelected(trackIndex);
                // Records the list position of the currently selected track so the dialog opens on
                // it; it stays -1 when none is selected.
                if (selected) selectedIndex = tracks.size();
                tracks.add(new AudioTrackInfo(group, trackIndex, label + "（" + language + "）" + (selected ? " [当前]" : "")));
            }
        }
        if (tracks.isEmpty()) {
            SafeToast.show(this, "未检测到可切换的音轨", Toast.LENGTH_SHORT);
            return;
        }
        String[] labels = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) labels[i] = tracks.get(i).name;
        TvOptionsDialog.show(this, "选择音轨", labels, selectedIndex, which -> {
            AudioTrackInfo track = tracks.get(which);
            // setOverrideForType replaces any earlier audio override, so only one audio choice is
            // kept at a time.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setOverrideForType(new TrackSelectionOverride(track.group.getMediaTrackGroup(), track.trackIndex))
                    .build());
        });
    }

    /**
     * Steps 0 → 90 → 180 → 270 → 0 and applies the new angle to the view at once.
     */
    private void rotateVideo() {
        currentVideoRotation = (currentVideoRotation + 90) % 360;
        playerView.setUserRotationDegrees(currentVideoRotation);
    }

    /**
     * Handles keys in priority order. Back closes the overview overlay first, then in fullscreen
     * hides a visible controller or leaves fullscreen. Menu opens the settings only once a player
     * exists. In fullscreen, left and right seek by 15 s and reshow the controller, and the other
     * DPAD keys and Enter go to the player view. Anything else falls through to the default
     * handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && overviewOverlay != null) {
            hideOverviewOverlay();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && fullscreen) {
            // The first Back hides the controller; only a Back with the controller hidden leaves
            // fullscreen.
            if (playerView.isControllerFullyVisible()) playerView.hideController();
            else exitFullscreen();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && player != null) {
            showSettingsDialog();
            return true;
        }
        if (fullscreen && player != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The backward seek is clamped at 0; the forward seek is not clamped here.
            player.seekTo(Math.max(0L, player.getCurrentPosition() - SEEK_INTERVAL_MS));
            playerView.showController();
            return true;
        }
        if (fullscreen && player != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            player.seekTo(player.getCurrentPosition() + SEEK_INTERVAL_MS);
            playerView.showController();
            return true;
        }
        // Left and right are caught above, so only up, down, centre and Enter reach the player
        // view here.
        if (fullscreen && player != null && isPlayerNavigationKey(keyCode)) {
            // 全屏时其余方向键与确认键交给 PlayerView 处理
            return playerView.dispatchKeyEvent(event);
        }
        return super.onKeyDown(keyCode, event);
    }



    // ── 工具方法 ──────────────────────────────────────────────
    private String getEpisodeLabel(FileModel fileModel, int index) {
        // Uses the episode number when present: "S2 E3" for seasons above 1, otherwise "第 3 集" for
        // season 1 or an unknown season. Without a number, a lone video is "正片" and others are
        // numbered by list position, with index 0 giving "第 1 集".
        if (fileModel.episode_number > 0) {
            if (fileModel.season_number > 1) return "S" + fileModel.season_number + " E" + fileModel.episode_number;
            return "第 " + fileModel.episode_number + " 集";
        }
        if (videoList.size() == 1) return "正片";
        return "第 " + (index + 1) + " 集";
    }

    /**
     * Prefers FileNameWithoutExt. Otherwise it strips the last extension from files_name, so
     * "a.b.mkv" becomes "a.b"; a name like ".mkv" is kept whole because the dot must be past index
     * 0.
     */
    private String getDisplayName(FileModel fileModel) {
        if (!TextUtils.isEmpty(fileModel.FileNameWithoutExt)) return fileModel.FileNameWithoutExt;
        String name = TextUtils.isEmpty(fileModel.files_name) ? "未命名视频" : fileModel.files_name;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Compares names with runs of digits treated as numbers and other characters compared
     * case-insensitively. A shorter digit run is smaller, and runs of equal length compare by
     * text, so numbers of any length work without parsing. Example: "第2集" vs "第10集" compares "2"
     * with "10", and the shorter run wins. When one string runs out, the shorter string sorts
     * first, so "E1" comes before "E01".
     */
    private int compareNaturalText(String left, String right) {
        int i = 0, j = 0;
        while (i < left.length() && j < right.length()) {
            char a = left.charAt(i), b = right.charAt(j);
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int startI = i; while (i < left.length() && Character.isDigit(left.charAt(i))) i++;
                int startJ = j; while (j < right.length() && Character.isDigit(right.charAt(j))) j++;
                // "^0+(?!$)" removes leading zeros but keeps the last character, so "007" becomes
                // "7" and "000" becomes "0".
                String numberA = left.substring(startI, i).replaceFirst("^0+(?!$)", "");
                String numberB = right.substring(startJ, j).replaceFirst("^0+(?!$)", "");
                if (numberA.length() != numberB.length()) return Integer.compare(numberA.length(), numberB.length());
                int numberCompare = numberA.compareTo(numberB);
                if (numberCompare != 0) return numberCompare;
            } else {
                int charCompare = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
                if (charCompare != 0) return charCompare;
                i++; j++;
            }
        }
        return Integer.compare(left.length(), right.length());
    }

    /**
     * Per-file key for the saved playback position; files sharing an id share one position.
     */
    private String getPositionKey(String fileId) { return "pos_" + fileId; }
    /**
     * Per-folder key for the last played file id, built from the hex hash of the normalized path,
     * so different spellings of one folder map to the same key.
     */
    private String getFolderLastFileKey() { return "folder_last_file_" + Integer.toHexString(mediaFolderPath.hashCode()); }
    /**
     * Decodes percent-escapes, turns backslashes into slashes, trims, forces a leading and a
     * trailing slash and collapses repeated slashes. Example: 视频\电视剧//A becomes "/视频/电视剧/A/", and
     * null or "" becomes "/".
     */
    private String normalizeFolderPath(String path) {
        String decoded = Uri.decode(path == null ? "" : path).replace('\\', '/').trim();
        if (!decoded.startsWith("/")) decoded = "/" + decoded;
        if (!decoded.endsWith("/")) decoded = decoded + "/";
        return decoded.replaceAll("/{2,}", "/");
    }
    /**
     * Returns 0 for null, empty or non-numeric input, which playCurrentVideo treats as no saved
     * position.
     */
    private long parseLong(String value) { try { return Long.parseLong(value); } catch (Exception e) { return 0L; } }
    /**
     * Long form used by the overview overlay: "7.56" gives "评分 7.6", and a non-numeric rating is
     * shown after the prefix unchanged.
     */
    private String formatRating(String rating) {
        if (TextUtils.isEmpty(rating)) return "";
        try { return String.format("评分 %.1f", Double.parseDouble(rating)); } catch (Exception e) { return "评分 " + rating; }
    }
    /**
     * Short form used by the rating tag: "7.56" gives "7.6", non-numeric text passes through
     * unchanged, and empty input returns "", which hides the tag.
     */
    private String formatRatingValue(String rating) {
        if (TextUtils.isEmpty(rating)) return "";
        try { return String.format("%.1f", Double.parseDouble(rating)); } catch (Exception ignored) { return rating; }
    }
    /**
     * Joins the non-empty values, putting separator only between kept values; ("  ", "2019", null)
     * gives "2019".
     */
    private String joinNotEmpty(String separator, String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                if (builder.length() > 0) builder.append(separator);
                builder.append(value);
            }
        }
        return builder.toString();
    }
    /**
     * Creates a plain TextView with its size given in sp.
     */
    private TextView createText(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Recolours characters start to end-1 of the view's current text. Out-of-range or empty spans
     * are skipped, which covers empty cast and director lines.
     */
    private void setTextColorSpan(TextView view, int start, int end, int colorRes) {
        if (start < 0 || end > view.length() || start >= end) return;
        SpannableString text = new SpannableString(view.getText());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, colorRes)), start, end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    private TextView createSectionTitle(String value) {
        TextView view = createText(value, 23, ContextCompat.getColor(this, R.color.color_detail_text_heading));
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }
    /**
     * Accent pill for the rating, hidden when rating is empty.
     */
    private TextView createRatingTag(String rating) {
        TextView view = createText(rating, DETAIL_RATING_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_detail_text_on_accent));
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(9), 0, dp(9), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(this, R.color.color_detail_accent));
        background.setCornerRadius(dp(6));
        view.setBackground(background);
        view.setVisibility(TextUtils.isEmpty(rating) ? View.GONE : View.VISIBLE);
        return view;
    }
    /**
     * Bold badge for the quality label, hidden when the label is empty; onVideosLoaded can fill
     * and show it later.
     */
    private TextView createQualityTag(String quality) {
        TextView view = createText(quality, DETAIL_RATING_TEXT_SIZE_SP,
                ContextCompat.getColor(this, R.color.color_quality_badge_text));
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), 0, dp(10), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(this, R.color.color_quality_badge));
        background.setCornerRadius(dp(7));
        view.setBackground(background);
        view.setVisibility(TextUtils.isEmpty(quality) ? View.GONE : View.VISIBLE);
        return view;
    }
    /**
     * Focusable "更多" pill whose colours swap on focus: accent background with on-accent text when
     * focused, surface background with accent text otherwise.
     */
    private TextView createMoreButton() {
        TextView view = createText("更多", 15, ContextCompat.getColor(this, R.color.color_detail_accent));
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        view.setPadding(dp(6), 0, dp(6), 0);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(ContextCompat.getColor(this, R.color.color_detail_surface));
        normal.setCornerRadius(dp(18));
        view.setBackground(normal);
        // A new drawable is built on every focus change rather than changing the one set above.
        view.setOnFocusChangeListener((focused, hasFocus) -> {
            GradientDrawable background = new GradientDrawable();
            background.setColor(ContextCompat.getColor(this, hasFocus
                    ? R.color.color_detail_accent : R.color.color_detail_surface));
            background.setCornerRadius(dp(18));
            ((TextView) focused).setTextColor(ContextCompat.getColor(this, hasFocus
                    ? R.color.color_detail_text_on_accent : R.color.color_detail_accent));
            focused.setBackground(background);
        });
        return view;
    }
    /**
     * Adds a full-screen, focusable overlay over the page listing rating, release date, genres,
     * cast, director, runtime and overview, skipping empty fields. The guard keeps a second call
     * from stacking another overlay, and only the Back key in onKeyDown removes it.
     */
    private void showOverviewOverlay(String overview) {
        if (overviewOverlay != null) return;
        overviewOverlay = new FrameLayout(this);
        overviewOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.color_detail_overview_overlay));
        overviewOverlay.setFocusable(true);
        overviewOverlay.setClickable(true);
        overviewOverlay.setClipChildren(true);
        overviewOverlay.setClipToPadding(true);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(70), dp(54), dp(70), dp(54));

        TextView title = createText(mediaFolder.files_name + " · 详细信息", 28,
                ContextCompat.getColor(this, R.color.color_detail_text_heading));
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        panel.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView bodyScroll = new ScrollView(this);
        bodyScroll.setClipChildren(true);
        bodyScroll.setClipToPadding(true);
        String rating = formatRating(mediaFolder.rating);
        String release = TextUtils.isEmpty(mediaFolder.release_date) ? "" : "上映日期：" + mediaFolder.release_date;
        String genres = TextUtils.isEmpty(mediaFolder.genres) ? "" : "类型：" + mediaFolder.genres;
        String cast = TextUtils.isEmpty(mediaFolder.cast) ? "" : "主演：" + mediaFolder.cast;
        String director = TextUtils.isEmpty(mediaFolder.director) ? "" : "导演：" + mediaFolder.director;
        String runtime = TextUtils.isEmpty(mediaFolder.f_runtime) ? "" : "时长：" + mediaFolder.f_runtime + " 分钟";
        // Entries are separated by blank lines; the overview entry is never empty since it always
        // carries its prefix.
        String content = joinNotEmpty("\n\n", rating, release, genres, cast, director, runtime, "简介：" + overview);
        TextView text = createText(content, 21, ContextCompat.getColor(this, R.color.color_detail_text_primary));
        text.setLineSpacing(dp(8), 1f);
        bodyScroll.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyScroll.setFocusable(true);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.topMargin = dp(30);
        panel.addView(bodyScroll, scrollParams);
        TextView close = createText("按遥控器返回键关闭", 15, ContextCompat.getColor(this, R.color.color_detail_text_subtle));
        panel.addView(close, wrapWithTopMargin(24));
        overviewOverlay.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityRoot.addView(overviewOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus goes to the scroller so DPAD up and down scroll the long text.
        bodyScroll.requestFocus();
    }
    /**
     * Does nothing when no overlay is shown. Clearing the field lets Back fall through to the
     * fullscreen and default cases again.
     */
    private void hideOverviewOverlay() {
        if (overviewOverlay == null) return;
        activityRoot.removeView(overviewOverlay);
        overviewOverlay = null;
    }
    /**
     * Starts from the action-button style, then drops the minimum height and tint so the 40 dp
     * layout height and the accent background apply. Focus only changes the border colour.
     */
    private Button createFullscreenButton() {
        Button button = createActionButton("全屏");
        button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(10), 0, dp(10), 0);
        button.setIncludeFontPadding(false); button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); button.setTextColor(ContextCompat.getColor(this, R.color.color_detail_text_on_accent));
        button.setBackgroundTintList(null); button.setBackground(createFullscreenBackground(false));
        button.setOnFocusChangeListener((view, focused) -> view.setBackground(createFullscreenBackground(focused)));
        button.setOnClickListener(view -> enterFullscreen());
        return button;
    }
    /**
     * Accent fill with a 2 dp border that takes the focus colour when focused and the fill colour
     * otherwise, so the border shows only on focus.
     */
    private GradientDrawable createFullscreenBackground(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this, R.color.color_detail_accent));
        drawable.setCornerRadius(dp(DETAIL_CORNER_RADIUS_DP));
        drawable.setStroke(dp(2), ContextCompat.getColor(this, focused ? R.color.color_tv_focus : R.color.color_detail_accent));
        return drawable;
    }
    /**
     * Base button with a surface fill, an accent border and no forced capitals;
     * createFullscreenButton replaces its background.
     */
    private Button createActionButton(String text) {
        Button button = new Button(this);
        button.setText(text); button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        button.setTextColor(ContextCompat.getColor(this, R.color.color_detail_text_primary));
        button.setAllCaps(false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(this, R.color.color_detail_surface)); background.setCornerRadius(dp(8));
        background.setStroke(dp(2), ContextCompat.getColor(this, R.color.color_detail_accent));
        button.setBackground(background); button.setFocusable(true);
        return button;
    }
    /**
     * Full-width, wrap-content params with a top margin given in dp.
     */
    private LinearLayout.LayoutParams wrapWithTopMargin(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp); return params;
    }
    /**
     * Full-width params with a fixed height and top margin, both given in dp.
     */
    private LinearLayout.LayoutParams fixedHeightWithTopMargin(int heightDp, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp));
        params.topMargin = dp(topDp); return params;
    }
    /**
     * Diagonal three-colour gradient from top-left to bottom-right for the page background.
     */
    private GradientDrawable createPageBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ContextCompat.getColor(this, R.color.color_page_gradient_start),
                ContextCompat.getColor(this, R.color.color_page_gradient_middle),
                ContextCompat.getColor(this, R.color.color_page_gradient_end)});
    }
    private GradientDrawable createPanelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this, R.color.color_tv_surface_glass)); drawable.setCornerRadius(dp(22));
        drawable.setStroke(dp(1), ContextCompat.getColor(this, R.color.color_tv_surface_border));
        return drawable;
    }
    /**
     * Converts dp to pixels and truncates; at density 1.5, dp(38) gives 57 and dp(1) gives 1.
     */
    private int dp(int value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }
    /**
     * Lays content out behind the system bars and hides them; a swipe shows the bars briefly, and
     * they hide again.
     */
    private void hideSystemUI() { WindowCompat.setDecorFitsSystemWindows(getWindow(), false); WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()); if (controller != null) { controller.hide(WindowInsetsCompat.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); } }

    // ── 生命周期及内部类型 ──────────────────────────────────────────────
    @Override protected void onStart() { super.onStart(); activityStarted = true; if (player == null && !videoList.isEmpty()) buildExoPlayer(); }
    /**
     * Saves progress and releases the player whenever the activity leaves the screen.
     * activityStarted is cleared first so a late onVideosLoaded does not build a new player.
     * onStart rebuilds it when videos exist, and playback resumes from the saved position.
     */
    @Override protected void onStop() { activityStarted = false; saveCurrentProgress(); releasePlayer(); super.onStop(); }
    /**
     * Cancels outstanding requests tagged with this activity; releasePlayer does nothing if onStop
     * already released the player.
     */
    @Override protected void onDestroy() { TvSessionManager.cancelCallsWithTag(httpClient, this); releasePlayer(); super.onDestroy(); }
    /**
     * Detaches the view before releasing and nulls the field, so a later buildExoPlayer starts
     * fresh.
     */
    private void releasePlayer() { if (player != null) { if (playerView != null) playerView.setPlayer(null); player.release(); player = null; } }

    /**
     * DPAD directions, centre and Enter, used to forward the remaining keys to the player view in
     * fullscreen.
     */
    private boolean isPlayerNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Receives the raw body of a successful response on the OkHttp thread.
     */
    private interface JsonCallback { void onJson(String body); }

    /**
     * Pairs a display label with the group and track index needed to build a
     * TrackSelectionOverride when its row is chosen.
     */
    private static class AudioTrackInfo {
        final Tracks.Group group;
        final int trackIndex;
        final String name;

        AudioTrackInfo(Tracks.Group group, int trackIndex, String name) {
            this.group = group;
            this.trackIndex = trackIndex;
            this.name = name;
        }
    }
}
