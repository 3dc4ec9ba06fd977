/*
 * Runs the main TV browsing screen: it builds its whole layout in code, fetches the category list
 * from the NAS, and shows a folder's subfolders followed by its paged files, or keyword search
 * results, in one six-column grid. Each request goes through OkHttp off the main thread. The
 * callback packs the HTTP code and body into an ApiResultResponse and posts it to a main-thread
 * Handler, which sends it to handleApiResponse. A request key made from path, keyword and sort
 * index is attached to each content request, so replies to an outdated request are dropped. Two
 * consecutive NAS failures, or a 401/403, send the user back to LoginActivity. An hourly version
 * check can offer an update, which is downloaded with DownloadManager and handed to the system
 * installer.
 */
package com.pelvomex.yidengtv;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvomex.yidengtv.adapter.FilesAdapter;
import com.pelvomex.yidengtv.adapter.FolderListAdapter;
import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.model.FileModel;
import com.pelvomex.yidengtv.model.FloderListModel;
import com.pelvomex.yidengtv.model.VersionModel;
import com.pelvomex.yidengtv.request.AndroidVersionReqeust;
import com.pelvomex.yidengtv.request.FilesManageReqeust;
import com.pelvomex.yidengtv.request.FloderListRequest;
import com.pelvomex.yidengtv.response.ApiResultResponse;
import com.pelvomex.yidengtv.response.JsonDataResponse;
import com.pelvomex.yidengtv.response.JsonDetailResponse;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.HomeContentSort;
import com.pelvomex.yidengtv.utils.SafeToast;
import com.pelvomex.yidengtv.utils.TvClippedFrameLayout;
import com.pelvomex.yidengtv.utils.TvOptionsDialog;
import com.pelvomex.yidengtv.utils.TvSessionManager;
import com.pelvomex.yidengtv.utils.TvUpdateDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds all browsing state in fields that only the UI thread changes, except the few volatile or
 * atomic flags that network callback threads also touch.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request type codes travel in ApiResultResponse.Type and choose the branch in
     * handleApiResponse; API_NOTICE is instead the Handler message code that carries every result.
     */
    private static final int API_FLODER_LIST = 1;
    private static final int API_FILES_MANAGE = 2;
    private static final int API_CHECK_VERSION = 3;
    private static final int API_NOTICE = 100;
    private static final int API_DIRECTORY_FOLDER_LIST = 5;
    /**
     * Normal page size for file requests; hasMoreFiles stays true only while a page comes back at
     * least this full.
     */
    private static final int FILE_PAGE_SIZE = 40;
    /**
     * Root of all browsing; normalizeFolderPath also returns it for a null or empty path.
     */
    private static final String VIDEO_ROOT_PATH = "/视频/";
    private static final String TAG = "YiDengTV_Main";

    private EditText etSearch;
    private RecyclerView rvType, rvFiles;
    private Context mContext;
    private ApiUrlManage mApiUrlManage;
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;
    private FolderListAdapter mFolderListAdapter;
    private FilesAdapter mFilesAdapter;
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadReceiver;
    
    /**
     * One-based index of the next file page; the scroll listener raises it before requesting, and
     * a failed request sets it back to the failed page minus one.
     */
    private int pageIndex = 1;
    private List<FloderListModel> floderList = new ArrayList<>();
    /**
     * Backing list of the grid adapter, rebuilt by refreshContentItems from the two lists below,
     * folders first.
     */
    private List<FileModel> fileList = new ArrayList<>();
    private final List<FileModel> currentFolderItems = new ArrayList<>();
    private final List<FileModel> currentFileItems = new ArrayList<>();
    /**
     * Root of the chosen category; the back key climbs folders only while the current path stays
     * below it.
     */
    private String selectedCategoryPath = VIDEO_ROOT_PATH;
    private String currentPath = VIDEO_ROOT_PATH;
    private String currentKeyword = "";
    /**
     * Key of the current content view; folder and file responses whose RequestKey differs are
     * ignored.
     */
    private String activeContentRequestKey = VIDEO_ROOT_PATH;
    /**
     * Keeps at most one file-page request in flight; loadFiles returns early while it is set.
     */
    private boolean isLoadingFiles;
    // 家庭 NAS 内网地址会随路由器或热点变化，连续失败时重新发现服务器
    private volatile boolean isRecoveringNasAddress;
    private boolean hasMoreFiles = true;
    /**
     * Sort option index; it goes into request keys, so changing it makes replies to earlier sorts
     * stale.
     */
    private int currentSortIndex = 0;
    /**
     * Id of the update download in progress, or -1 when none; the poller and the broadcast
     * receiver each set it to -1 once they handle completion, so the other one skips it.
     */
    private long downloadId = -1;
    private boolean downloadReceiverRegistered;
    
    /**
     * Once true, the periodic version check stops rescheduling itself.
     */
    private boolean haveNewVersion = false;
    /**
     * Volatile because the OkHttp callback thread clears it while checkVersion reads it on the
     * main thread.
     */
    private volatile boolean versionCheckInFlight;
    /**
     * Counts NAS content failures in a row; it is incremented from callback threads and reset on
     * any 2xx response.
     */
    private final AtomicInteger consecutiveNasFailures = new AtomicInteger(0);
    private static final long VERSION_CHECK_INTERVAL_MS = 60L * 60L * 1000L;

    /**
     * Checks for a new version, then reposts itself an hour later; it stops for good once a newer
     * version has been found.
     */
    private final Runnable versionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!haveNewVersion) {
                checkVersion();
                if (mHandler != null) mHandler.postDelayed(this, VERSION_CHECK_INTERVAL_MS);
            }
        }
    };

    /**
     * Fixed name shared by downloadApk and installApk, so both resolve the same file in the app's
     * download directory.
     */
    private static final String APK_FILE_NAME = "YiDengTV_update.apk";

    /**
     * Order matters: views must exist before initAdapters attaches to them, the URL manager and
     * client must exist before loadTypes sends, and initHandler must run before initTimer posts to
     * mHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        // The NAS host saved earlier in preferences becomes the base for every API URL.
        String hostIp = DataHelper.GetData(this, G.SPFile, G.HostIp);
        mApiUrlManage = new ApiUrlManage(hostIp);
        mOkHttpClient = TvSessionManager.createHttpClient(this);
        Log.d(G.TAG, "TESTs");
        initViews();
        initHandler();
        initAdapters();
        loadTypes();
        initTimer();
        registerDownloadReceiver();
        
        // Hides the status bar with the insets controller on Android 11 and above, and with the
        // older system UI flag below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Builds a vertical hierarchy: a top bar with logo, version, clock and search box, a
     * horizontal category strip, and the file grid inside a TvClippedFrameLayout that takes the
     * remaining height.
     */
    private void initViews() {
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setClipChildren(true);
        rootLayout.setClipToPadding(true);
        rootLayout.setBackground(createPageBackground());

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dpToPx(40), dpToPx(18), dpToPx(40), dpToPx(10));
        topBar.setClipChildren(false);
        topBar.setClipToPadding(false);
        int topBarHeight = dpToPx(84);

        // 标志居左
        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.mipmap.logo);
        logoView.setContentDescription("易等TV");
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topBar.addView(logoView, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(40)));

        TextView versionTextView = new TextView(this);
        versionTextView.setText("v" + getVersionName(this));
        versionTextView.setTextColor(ContextCompat.getColor(this, R.color.color_text_disabled));
        versionTextView.setTextSize(12);
        versionTextView.setPadding(dpToPx(10), 0, 0, 0);
        versionTextView.setGravity(Gravity.BOTTOM);
        topBar.addView(versionTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 平衡空间
        View spacer = new View(this);
        // A zero-width view with weight 1 takes the free space, pushing the clock and search box
        // to the right edge.
        topBar.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1));

        TextClock textClock = new TextClock(this);
        // Clearing the 12-hour format and setting "HH:mm" makes the clock show 24-hour time
        // whatever the device setting.
        textClock.setFormat12Hour(null);
        textClock.setFormat24Hour("HH:mm");
        textClock.setTextColor(ContextCompat.getColor(this, R.color.color_detail_text_secondary));
        textClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textClock.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clockParams.setMargins(0, 0, dpToPx(20), 0);
        topBar.addView(textClock, clockParams);

        final LinearLayout searchBox = new LinearLayout(this);
        searchBox.setBackground(createSearchBackground(false));
        searchBox.setPadding(dpToPx(18), 0, dpToPx(18), 0);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(dpToPx(300), dpToPx(48));

        etSearch = new EditText(this);
        etSearch.setHint("搜索影片");
        etSearch.setTextSize(16);
        etSearch.setHintTextColor(ContextCompat.getColor(this, R.color.color_detail_text_subtle));
        etSearch.setTextColor(ContextCompat.getColor(this, R.color.color_detail_text_primary));
        etSearch.setPadding(0, 0, 0, 0);
        etSearch.setIncludeFontPadding(false);
        etSearch.setBackground(null);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.setSingleLine(true);
        etSearch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        searchBox.addView(etSearch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Focus restyles the search box: highlighted background, swapped text and hint colours, a
        // 4% scale-up over 180 ms and raised elevation, all reversed on blur.
        etSearch.setOnFocusChangeListener((v, hasFocus) -> {
            searchBox.setBackground(createSearchBackground(hasFocus));
            etSearch.setTextColor(ContextCompat.getColor(this,
                    hasFocus ? R.color.color_tv_focus_text : R.color.color_detail_text_primary));
            etSearch.setHintTextColor(ContextCompat.getColor(this,
                    hasFocus ? R.color.color_text_dark_gray : R.color.color_detail_text_subtle));
            searchBox.animate().scaleX(hasFocus ? 1.04f : 1f).scaleY(hasFocus ? 1.04f : 1f).setDuration(180).start();
            searchBox.setElevation(hasFocus ? dpToPx(12) : 0);
        });
        topBar.addView(searchBox, searchParams);
        rootLayout.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBarHeight));

        // 类型分区
        LinearLayout typeWrap = new LinearLayout(this);
        typeWrap.setGravity(Gravity.CENTER_VERTICAL);
        typeWrap.setPadding(dpToPx(35), dpToPx(6), dpToPx(40), dpToPx(6));
        typeWrap.setClipChildren(true);
        typeWrap.setClipToPadding(true);

        rvType = new RecyclerView(this);
        rvType.setLayoutManager(new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        rvType.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rvType.setPadding(dpToPx(8), dpToPx(6), dpToPx(16), dpToPx(6));
        rvType.setClipToPadding(false);
        rvType.setClipChildren(false);
        
        typeWrap.addView(rvType, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
        rootLayout.addView(typeWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(72)));

        rvFiles = new RecyclerView(this);
        rvFiles.setPadding(dpToPx(40), dpToPx(24), dpToPx(40), dpToPx(24));
        rvFiles.setClipToPadding(false);
        rvFiles.setClipChildren(true);
        // Six columns; initAdapters hard-codes the same 6 for card width, spacing and last-row
        // detection, so all of them must change together.
        rvFiles.setLayoutManager(new GridLayoutManager(this, 6));
        // FOCUS_BEFORE_DESCENDANTS lets the grid itself take focus, which the search action uses
        // to move focus off the text field.
        rvFiles.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        rvFiles.setHasFixedSize(true);
        // 增加缓存
        rvFiles.setItemViewCacheSize(15);
        TvClippedFrameLayout filesContainer = new TvClippedFrameLayout(this);
        filesContainer.addView(rvFiles, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 makes the grid fill whatever the top bar and category strip
        // leave.
        rootLayout.addView(filesContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(rootLayout);

        // A search action, or Enter from a hardware key, starts a fresh search: the key uses an
        // empty path so results are not tied to a folder, and both item lists are cleared so only
        // search results appear.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                pageIndex = 1;
                currentKeyword = etSearch.getText().toString().trim();
                activeContentRequestKey = createContentRequestKey("", currentKeyword);
                currentFolderItems.clear();
                currentFileItems.clear();
                hasMoreFiles = true;
                // Cleared so an in-flight page from the previous view cannot block the new search;
                // that page's reply carries the old key and is dropped.
                isLoadingFiles = false;
                refreshContentItems();
                loadFiles("", currentKeyword);
                rvFiles.requestFocus();
                return true;
            }
            return false;
        });
    }

    /**
     * Binds the category and file adapters, sets card sizes from the screen width, routes clicks
     * to navigation or to the detail, preview and player activities, and pages the grid on scroll.
     */
    private void initAdapters() {
        mFolderListAdapter = new FolderListAdapter(mContext, floderList);
        rvType.setAdapter(mFolderListAdapter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 为了适应凸起效果，增加侧边留白
        int fileItemWidth = (dm.widthPixels - dpToPx(140)) / 6;
        // 凸起间距：网格可用宽度的每列份额减去卡片宽度
        final int fileGridSpacing = (dm.widthPixels - rvFiles.getPaddingLeft()
                - rvFiles.getPaddingRight()) / 6 - fileItemWidth;

        rvFiles.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Gives every item a bottom gap except those in the last row; with 14 items
                // lastRowStart is (13 / 6) * 6 = 12, so positions 12 and 13 get none, and with 0
                // items it is 0.
                int position = parent.getChildAdapterPosition(view);
                int itemCount = state.getItemCount();
                int spanCount = 6;
                int lastRowStart = ((itemCount - 1) / spanCount) * spanCount;
                outRect.set(0, 0, 0, position == RecyclerView.NO_POSITION || position >= lastRowStart
                        ? 0 : Math.max(0, fileGridSpacing));
            }
        });

        // 只在行与行之间留出凸起动画空间，最后一行不留
        mFilesAdapter = new FilesAdapter(mContext, fileList, fileItemWidth);
        rvFiles.setAdapter(mFilesAdapter);

        // Picking a category clears the search text and opens its normalized path; loadDirectory
        // also clears currentKeyword, which setText alone does not.
        mFolderListAdapter.setOnItemClickListener((position, model) -> {
            etSearch.setText("");
            selectedCategoryPath = normalizeFolderPath(model.path);
            loadDirectory(selectedCategoryPath);
        });

        // Folders below the movie or TV root open the detail screen, and other folders are browsed
        // into. Images open the preview, movie files open the detail screen, and other videos open
        // the player with an index into the shared list.
        mFilesAdapter.setOnItemClickListener((position, model) -> {
            if (model.isFolder) {
                if (isMediaDetailFolder(model.folderPath)) {
                    Intent intent = new Intent(MainActivity.this, MediaDetailActivity.class);
                    intent.putExtra("media_folder", model);
                    startActivity(intent);
                } else {
                    etSearch.setText("");
                    loadDirectory(model.folderPath);
                }
            } else {
                if ("图片".equals(model.type)) {
                    // The index is -1 when the clicked item is not among the current files, and
                    // then nothing is started.
                    int idx = prepareSharedMediaList(model, "图片");
                    if (idx >= 0) {
                        Intent intent = new Intent(MainActivity.this, ImagePreviewActivity.class);
                        intent.putExtra("image_index", idx);
                        startActivity(intent);
                    }
                } else if ("视频".equals(model.type)) {
                    if (isMovieFile(model)) {
                        Intent intent = new Intent(MainActivity.this, MediaDetailActivity.class);
                        intent.putExtra("media_folder", model);
                        startActivity(intent);
                        return;
                    }
                    int idx = prepareSharedMediaList(model, "视频");
                    if (idx >= 0) {
                        Intent intent = new Intent(MainActivity.this, VideoPlayActivity.class);
                        intent.putExtra("video_index", idx);
                        // Marked as an episode list only while browsing under the TV root without
                        // a search, so search hits are never treated as episodes.
                        intent.putExtra("is_episode_list", isTelevisionPath(currentPath)
                                && TextUtils.isEmpty(currentKeyword));
                        startActivity(intent);
                    }
                }
            }
        });

        rvFiles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Requests the next page only when the grid cannot scroll further down, the user
                // scrolled downward, no page is loading and the last page was full.
                if (!rv.canScrollVertically(1) && dy > 0 && !isLoadingFiles && hasMoreFiles) {
                    pageIndex++;
                    // While searching, the path is empty and the keyword is sent; otherwise the
                    // current folder is paged.
                    loadFiles(TextUtils.isEmpty(currentKeyword) ? currentPath : "", currentKeyword);
                }
            }
        });
    }

    /**
     * Runs on the main thread through mHandler. It checks the HTTP status first, then parses the
     * JSON body by request type; any exception during parsing is logged and the result is dropped.
     */
    private void handleApiResponse(ApiResultResponse result) {
        Gson gson = new Gson();
        try {
            // A 401 or 403 means the session is no longer valid, so recovery is forced without
            // waiting for the failure counter.
            if ("401".equals(result.Status) || "403".equals(result.Status)) {
                recoverNasAddress("TV访问会话已失效，正在重新查找易等 NAS…", true);
                return;
            }

            // A non-numeric status becomes 0 and is handled as a failure.
            int httpCode = parseHttpStatus(result.Status);
            if (httpCode < 200 || httpCode >= 300) {
                if (result.Type == API_FILES_MANAGE) {
                    isLoadingFiles = false;
                    // The failed page is asked for again on the next scroll.
                    if (TextUtils.equals(result.RequestKey, activeContentRequestKey)) pageIndex = result.RequestPageIndex - 1;
                }
                // Only folder and file requests count toward recovery; recordNasRequestFailure
                // ignores version checks.
                recordNasRequestFailure(result.Type);
                return;
            }
            consecutiveNasFailures.set(0);
            
            // Replaces the category list and opens the first category; an empty list leaves the
            // grid as it was.
            if (result.Type == API_FLODER_LIST) {
                Type type = new TypeToken<JsonDataResponse<FloderListModel>>() {}.getType();
                JsonDataResponse<FloderListModel> response = gson.fromJson(result.Json, type);
                if (G.SUCCESS_CODE.equals(response.getStatus())) {
                    floderList.clear();
                    floderList.addAll(response.getList());
                    mFolderListAdapter.setData(floderList);
                    if (!floderList.isEmpty()) {
                        selectedCategoryPath = normalizeFolderPath(floderList.get(0).path);
                        loadDirectory(selectedCategoryPath);
                    }
                }
            } else if (result.Type == API_DIRECTORY_FOLDER_LIST) {
                if (!TextUtils.equals(result.RequestKey, activeContentRequestKey)) return;
                Type type = new TypeToken<JsonDataResponse<FloderListModel>>() {}.getType();
                JsonDataResponse<FloderListModel> response = gson.fromJson(result.Json, type);
                // Cleared even when the status is not a success, so a failed listing shows no
                // subfolders instead of old ones.
                currentFolderItems.clear();
                if (G.SUCCESS_CODE.equals(response.getStatus()) && response.getList() != null) {
                    for (FloderListModel f : response.getList()) {
                        currentFolderItems.add(convertFolderToContentItem(f));
                    }
                }
                refreshContentItems();
            } else if (result.Type == API_FILES_MANAGE) {
                // Cleared before the key check, so a finished request of any key frees loadFiles
                // again.
                isLoadingFiles = false;
                if (!TextUtils.equals(result.RequestKey, activeContentRequestKey)) return;
                Type type = new TypeToken<JsonDataResponse<FileModel>>() {}.getType();
                JsonDataResponse<FileModel> response = gson.fromJson(result.Json, type);
                List<FileModel> pageItems = response.getList() == null ? new ArrayList<>()
                        : response.getList();
                // Example: with a page size of 40, a full page of 40 keeps paging open and a page
                // of 17 ends it; a non-success status also ends it.
                hasMoreFiles = G.SUCCESS_CODE.equals(response.getStatus())
                        && pageItems.size() >= result.RequestPageSize;
                // Page 1 replaces the file list even on a non-success status, leaving it empty;
                // later pages are appended only on success.
                if (result.RequestPageIndex == 1) {
                    currentFileItems.clear();
                    currentFileItems.addAll(pageItems);
                } else if (G.SUCCESS_CODE.equals(response.getStatus())) {
                    currentFileItems.addAll(pageItems);
                }
                refreshContentItems();
            } else if (result.Type == API_CHECK_VERSION) {
                Type type = new TypeToken<JsonDetailResponse<VersionModel>>() {}.getType();
                JsonDetailResponse<VersionModel> response = gson.fromJson(result.Json, type);
                if (G.SUCCESS_CODE.equals(response.getStatus())) {
                    VersionModel vm = response.obj;
                    // Both versions are compared as decimals, for example local "1.5" against
                    // server 1.6, which shows the update dialog; a versionName that is not a plain
                    // number throws and ends in the catch below.
                    double current = Double.parseDouble(getVersionName(mContext));
                    if (vm.Version > current) {
                        haveNewVersion = true;
                        showUpdateDialog(vm);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "JSON 解析错误: " + e.getMessage());
        }
    }

    /**
     * Lists the video root with a 1000-item page and no sort; it carries no request key, so its
     * reply is never filtered as stale.
     */
    private void loadTypes() {
        FloderListRequest request = new FloderListRequest();
        request.Act = "GetListForTV";
        request.Path = VIDEO_ROOT_PATH;
        request.PageSize = 1000;
        sendRequest(mApiUrlManage.FloderList(), request, API_FLODER_LIST);
    }

    /**
     * Resets paging and search for the new folder, empties the grid at once, and then asks for
     * subfolders and the first file page under a new request key that both requests share.
     */
    private void loadDirectory(String path) {
        String normalizedPath = normalizeFolderPath(path);
        currentPath = normalizedPath;
        currentKeyword = "";
        activeContentRequestKey = createContentRequestKey(normalizedPath, "");
        pageIndex = 1;
        hasMoreFiles = true;
        isLoadingFiles = false;
        currentFolderItems.clear();
        currentFileItems.clear();
        refreshContentItems();
        loadSubFolders(currentPath);
        loadFiles(currentPath, "");
    }

    /**
     * Subfolders come in one request of up to 1000 entries with the current sort, tagged as page 1
     * of the active key.
     */
    private void loadSubFolders(String path) {
        FloderListRequest request = new FloderListRequest();
        request.Act = "GetListForTV";
        request.Path = path;
        request.PageSize = 1000;
        request.OrderByType = HomeContentSort.serverField(currentSortIndex);
        request.OrderByTypeIndex = HomeContentSort.serverDirection(currentSortIndex);
        sendRequest(mApiUrlManage.FloderList(), request, API_DIRECTORY_FOLDER_LIST,
                activeContentRequestKey, 1);
    }

    /**
     * Skips the call while a page is loading or paging has ended. Browsing under the TV root
     * without a keyword asks for up to 1000 files at once, and everything else uses the normal
     * page size.
     */
    private void loadFiles(String path, String kw) {
        if (isLoadingFiles || !hasMoreFiles) return;
        isLoadingFiles = true;
        int requestPageSize = TextUtils.isEmpty(kw) && isTelevisionPath(path)
                ? 1000 : FILE_PAGE_SIZE;
        FilesManageReqeust request = new FilesManageReqeust();
        request.Act = "GetListForTV";
        request.PageIndex = pageIndex;
        request.PageSize = requestPageSize;
        request.OrderByType = HomeContentSort.serverField(currentSortIndex);
        request.OrderByTypeIndex = HomeContentSort.serverDirection(currentSortIndex);
        if (!TextUtils.isEmpty(kw)) {
            request.Kw = kw;
            request.Path = "";
        } else {
            // Uri.encode also encodes the slashes; normalizeFolderPath decodes paths first, so
            // encoded and plain forms compare equal.
            request.Path = Uri.encode(path);
        }
        // Page index and size are recorded when the request is sent, so the reply is judged by the
        // values it was asked with and not by fields that may have changed since.
        sendRequest(mApiUrlManage.FilesManage(), request, API_FILES_MANAGE,
                activeContentRequestKey, pageIndex, requestPageSize);
    }

    /**
     * Wraps a folder row as a FileModel with isFolder set and type 文件夹, so folders share the grid
     * adapter and click listener with files; the id gets a folder_ prefix and the folder path is
     * normalized for the path checks used on click.
     */
    private FileModel convertFolderToContentItem(FloderListModel folder) {
        FileModel model = new FileModel();
        model.id = "folder_" + folder.id;
        model.files_name = folder.name;
        model.FileNameWithoutExt = folder.name;
        model.type = "文件夹";
        model.isFolder = true;
        model.folderPath = normalizeFolderPath(folder.path);
        model.upload_time = folder.create_time;
        model.overview = folder.overview;
        model.release_date = folder.release_date;
        model.rating = folder.rating;
        model.backdrop_path = folder.backdrop_path;
        model.poster_path = folder.poster_path;
        model.genres = folder.genres;
        model.cast = folder.cast;
        model.director = folder.director;
        model.f_runtime = folder.runtime;
        model.quality = folder.quality;
        model.resolution = folder.resolution;
        model.video_width = folder.video_width;
        model.video_height = folder.video_height;
        return model;
    }

    /**
     * Rebuilds the grid as folders followed by files; every change to either list calls this so
     * the adapter never shows a partial mix.
     */
    private void refreshContentItems() {
        fileList.clear();
        fileList.addAll(currentFolderItems);
        fileList.addAll(currentFileItems);
        mFilesAdapter.setData(fileList);
    }

    /**
     * Opened with the menu key; the chosen option jumps the grid back to the top and reloads the
     * current view with the new order.
     */
    private void showHomeSortDialog() {
        TvOptionsDialog.show(this, "影片排序", HomeContentSort.LABELS, currentSortIndex,
                selectedIndex -> {
                    currentSortIndex = HomeContentSort.normalizeIndex(selectedIndex);
                    if (!fileList.isEmpty()) rvFiles.scrollToPosition(0);
                    rvFiles.requestFocus();
                    reloadContentForSort();
                });
    }

    private void reloadContentForSort() {
        // 排序变化时丢弃旧页异步回调，避免旧排序结果覆盖新请求
        TvSessionManager.cancelCallsWithTag(mOkHttpClient, this);
        // Unlike loadDirectory, the item lists are not cleared here, so the old grid stays visible
        // until the new folder listing and first file page replace it.
        pageIndex = 1;
        hasMoreFiles = true;
        isLoadingFiles = false;
        // Rebuilt with the new sort index, so any reply that the cancel step did not stop carries
        // an old key and is ignored.
        activeContentRequestKey = createContentRequestKey(currentPath, currentKeyword);
        if (TextUtils.isEmpty(currentKeyword)) {
            loadSubFolders(currentPath);
            loadFiles(currentPath, "");
        } else {
            loadFiles("", currentKeyword);
        }
    }

    /**
     * Collects only files of the given type from the current file list, matching the selection by
     * identity or by a non-empty equal id. Example: files [video A, image B, video C] with C
     * chosen and type 视频 give [A, C] and return 1. The list goes to G.shareFileList and the
     * activity is started with this index only.
     */
    private int prepareSharedMediaList(FileModel selectedItem, String mediaType) {
        List<FileModel> mediaItems = new ArrayList<>();
        int selectedPosition = -1;
        for (FileModel item : currentFileItems) {
            // 只收集同类型的媒体，并记录所选项在列表中的位置
            if (!mediaType.equals(item.type)) continue;
            if (item == selectedItem || (!TextUtils.isEmpty(item.id)
                    && item.id.equals(selectedItem.id))) {
                selectedPosition = mediaItems.size();
            }
            mediaItems.add(item);
        }
        G.shareFileList = mediaItems;
        return selectedPosition;
    }

    private boolean isTelevisionPath(String path) {
        // TV content is recognized only by its normalized path prefix.
        return normalizeFolderPath(path).startsWith("/视频/电视剧/");
    }

    /**
     * A video counts as a movie when the folder being browsed or the file's own route lies under
     * the movie root, which also covers search hits with a movie route.
     */
    private boolean isMovieFile(FileModel model) {
        return model != null && !model.isFolder && "视频".equals(model.type)
                && (normalizeFolderPath(currentPath).startsWith("/视频/电影/")
                || normalizeFolderPath(model.route).startsWith("/视频/电影/"));
    }

    /**
     * True only strictly below the movie or TV root: "/视频/电影/" is false and "/视频/电影/X/" is true;
     * && binds tighter than ||, so each root is checked as its own pair.
     */
    private boolean isMediaDetailFolder(String path) {
        String folderPath = normalizeFolderPath(path);
        return folderPath.startsWith("/视频/电影/") && !folderPath.equals("/视频/电影/")
                || folderPath.startsWith("/视频/电视剧/") && !folderPath.equals("/视频/电视剧/");
    }

    /**
     * Example: "%2F视频%2F%2F电影" decodes to "/视频//电影", gains a trailing slash and collapses to
     * "/视频/电影/"; a backslash form such as "视频\电视剧" becomes "/视频/电视剧/".
     */
    private String normalizeFolderPath(String path) {
        if (TextUtils.isEmpty(path)) return VIDEO_ROOT_PATH;
        // 路径可能已 URL 编码：先解码，再统一分隔符与首尾斜杠
        String normalized = Uri.decode(path).replace('\\', '/').trim();
        if (!normalized.startsWith("/")) normalized = "/" + normalized;
        if (!normalized.endsWith("/")) normalized += "/";
        return normalized.replaceAll("/{2,}", "/");
    }

    /**
     * Example keys: "/视频/电影/|SORT:0" when browsing and "SEARCH:abc|SORT:2" when searching, so a
     * change of folder, keyword or sort makes a different key.
     */
    private String createContentRequestKey(String path, String keyword) {
        String scope = TextUtils.isEmpty(keyword) ? normalizeFolderPath(path)
                : "SEARCH:" + keyword;
        return scope + "|SORT:" + currentSortIndex;
    }

    /**
     * Example: "/视频/电视剧/A/" drops its tail slash and cuts at the last slash, giving "/视频/电视剧/";
     * "/视频/" gives index 0 and so "/".
     */
    private String getParentFolderPath(String path) {
        String normalized = normalizeFolderPath(path);
        String withoutTail = normalized.substring(0, normalized.length() - 1);
        int index = withoutTail.lastIndexOf('/');
        if (index <= 0) return "/";
        return withoutTail.substring(0, index + 1);
    }

    /**
     * Skipped once an update is known or while a check is in flight; the flag is cleared by the
     * network callbacks, or here when building the request throws.
     */
    private void checkVersion() {
        if (haveNewVersion || versionCheckInFlight) return;
        versionCheckInFlight = true;
        try {
            AndroidVersionReqeust request = new AndroidVersionReqeust();
            request.Act = "GetNowVersion";
            request.Version = Double.parseDouble(getVersionName(mContext));
            sendRequest(mApiUrlManage.CheckAndroidVersion(), request, API_CHECK_VERSION);
        } catch (Exception e) {
            versionCheckInFlight = false;
            e.printStackTrace();
        }
    }

    /**
     * Untracked form used for categories and version checks: no request key, page 0 and page size
     * 0.
     */
    private void sendRequest(String url, Object pojo, int type) {
        sendRequest(url, pojo, type, null, 0, 0);
    }

    private void sendRequest(String url, Object pojo, int type, String requestKey, int requestPageIndex) {
        sendRequest(url, pojo, type, requestKey, requestPageIndex, 0);
    }

    /**
     * Posts the object as JSON with this activity as the call tag, the same object passed to
     * cancelCallsWithTag on sort change and destroy. Callbacks run off the main thread, and
     * results reach the UI only through mHandler or runOnUiThread.
     */
    private void sendRequest(String url, Object pojo, int type, String requestKey,
                             int requestPageIndex, int requestPageSize) {
        RequestBody body = RequestBody.create(new Gson().toJson(pojo), MediaType.get("application/json"));
        Request r = new Request.Builder()
                .url(url)
                .post(body)
                .tag(MainActivity.this)
                .build();
        mOkHttpClient.newCall(r).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared before the cancel check so even a cancelled version check does not block
                // later ones.
                if (type == API_CHECK_VERSION) versionCheckInFlight = false;
                // A cancelled call neither rolls back paging nor counts as a NAS failure.
                if (call.isCanceled()) return;
                Log.w(TAG, "NAS请求失败，准备检查地址是否发生变化: " + e.getMessage());
                if (type == API_FILES_MANAGE && !isFinishing()) {
                    // Paging fields belong to the UI thread, so the rollback is posted there; the
                    // page index is restored only if the failed request still matches the active
                    // key.
                    runOnUiThread(() -> {
                        isLoadingFiles = false;
                        if (TextUtils.equals(requestKey, activeContentRequestKey)) pageIndex = requestPageIndex - 1;
                    });
                }
                recordNasRequestFailure(type);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (type == API_CHECK_VERSION) versionCheckInFlight = false;
                // Replies to cancelled calls or a finishing activity are closed and dropped
                // without reaching the handler.
                if (call.isCanceled() || isFinishing()) {
                    response.close();
                    return;
                }
                try (Response closeableResponse = response) {
                    ResponseBody body = closeableResponse.body();
                    // A reply without a body counts as a NAS failure and is not posted.
                    if (body == null) {
                        recordNasRequestFailure(type);
                        return;
                    }
                    ApiResultResponse result = new ApiResultResponse();
                    result.Type = type;
                    result.RequestKey = requestKey;
                    result.RequestPageIndex = requestPageIndex;
                    result.RequestPageSize = requestPageSize;
                    // The HTTP code is stored as text and parsed back in handleApiResponse, which
                    // decides success there.
                    result.Status = String.valueOf(closeableResponse.code());
                    // The body is read here on the callback thread, so the handler only deals with
                    // a finished string.
                    result.Json = body.string();
                    mHandler.obtainMessage(API_NOTICE, result).sendToTarget();
                }
            }
        });
    }

    /**
     * Ignores version checks, so only folder and file requests count. Example: the first failure
     * brings the counter to 1 and returns; the second reaches 2 and starts address recovery. Any
     * 2xx response resets the count.
     */
    private void recordNasRequestFailure(int type) {
        if (type != API_FLODER_LIST && type != API_FILES_MANAGE && type != API_DIRECTORY_FOLDER_LIST) return;
        if (consecutiveNasFailures.incrementAndGet() < 2) return;
        recoverNasAddress("NAS内网地址可能已改变，正在重新查找…", false);
    }

    /**
     * Without force, it acts only after two failures in a row. The work runs on the UI thread,
     * where the flag and the finishing check allow one recovery: the session is cleared, a toast
     * is shown, LoginActivity opens with CLEAR_TOP and SINGLE_TOP, and this activity finishes.
     */
    private void recoverNasAddress(String message, boolean force) {
        if (!force && consecutiveNasFailures.get() < 2) return;
        runOnUiThread(() -> {
            if (isRecoveringNasAddress || isFinishing()) return;
            isRecoveringNasAddress = true;
            TvSessionManager.clear(this);
            SafeToast.show(this, message, Toast.LENGTH_LONG);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Any parse failure, such as a null or non-numeric status, gives 0, which the caller treats as
     * a failed request.
     */
    private int parseHttpStatus(String status) {
        try {
            return Integer.parseInt(status);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Confirming the dialog downloads the package from the NAS host URL joined with the
     * server-given relative path.
     */
    private void showUpdateDialog(VersionModel vm) {
        if (isFinishing()) return;
        TvUpdateDialog.show(this, String.valueOf(vm.Version), vm.ReleaseNotes, () -> {
            downloadApk(mApiUrlManage.GetHostUrl() + "/" + vm.Url);
        });
    }

    /**
     * Enqueues the download into the app's external download directory under the fixed name,
     * deleting any earlier file first. Completion is noticed both by polling and by the broadcast
     * receiver. Errors such as a missing service or directory end in a toast.
     */
    private void downloadApk(String url) {
        try {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                throw new IllegalStateException("系统下载服务不可用");
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                throw new IllegalStateException("无法访问更新目录");
            }
            File file = new File(downloadDir, APK_FILE_NAME);
            if (file.exists()) file.delete();
            
            request.setDestinationUri(Uri.fromFile(file));
            request.setTitle("YiDengTV 更新中...");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadId = downloadManager.enqueue(request);
            SafeToast.show(this, "开始后台下载...", Toast.LENGTH_SHORT);
            startDownloadPolling();
        } catch (Exception e) {
            SafeToast.show(this, "下载服务启动失败: " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Checks the download once per second. It stops when downloadId is -1 (handled elsewhere), on
     * success (installs), on failure (toast) or when the status cannot be read; a missing row or
     * null cursor keeps it polling.
     */
    private void startDownloadPolling() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (downloadId == -1) return;
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                try (Cursor c = downloadManager.query(query)) {
                    if (c != null && c.moveToFirst()) {
                        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (statusIndex < 0) {
                            throw new IllegalStateException("下载状态不可用");
                        }
                        int status = c.getInt(statusIndex);
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            downloadId = -1;
                            installApk();
                            return;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            downloadId = -1;
                            SafeToast.show(MainActivity.this, "下载失败", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "读取更新下载状态失败", e);
                    downloadId = -1;
                    SafeToast.show(MainActivity.this, "读取下载状态失败，请重试", Toast.LENGTH_LONG);
                    return;
                }
                mHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Installs the downloaded package only if the file exists and parses as a package with this
     * app's name. From Android 7 it is shared through FileProvider with a read grant, and earlier
     * with a plain file Uri. Any runtime error ends in a toast.
     */
    private void installApk() {
        try {
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                throw new IllegalStateException("无法访问更新目录");
            }
            File apkFile = new File(downloadDir, APK_FILE_NAME);
            if (!apkFile.exists()) {
                throw new IllegalStateException("更新文件不存在");
            }
            // 更新包必须与当前应用同一包名，系统安装器会再校验签名是否一致
            PackageInfo archiveInfo = getPackageManager()
                    .getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                // A file that fails the package check is deleted so it is not offered again.
                apkFile.delete();
                throw new IllegalStateException("更新文件无效");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "启动APK安装器失败", e);
            // Falls back to a fixed text when the exception has no message, so the toast always
            // says why.
            String message = TextUtils.isEmpty(e.getMessage())
                    ? "系统安装器不可用" : e.getMessage();
            SafeToast.show(this, "无法打开更新安装程序：" + message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers once for download-complete broadcasts, not exported, so only system delivery to
     * this app reaches it; the flag lets onDestroy unregister it once.
     */
    private void registerDownloadReceiver() {
        if (downloadReceiverRegistered) return;
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Installs only for the update download started here, and resets the id first so
                // the poller stops on its next tick.
                if (id == downloadId) {
                    downloadId = -1;
                    installApk();
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ContextCompat.registerReceiver(this, downloadReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        downloadReceiverRegistered = true;
    }

    /**
     * Bound to the main looper, so handleApiResponse and every adapter update it triggers run on
     * the UI thread; messages other than API_NOTICE are ignored.
     */
    private void initHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == API_NOTICE) {
                    handleApiResponse((ApiResultResponse) msg.obj);
                }
            }
        };
    }

    /**
     * Posts the first version check at once; the runnable schedules the rest itself.
     */
    private void initTimer() {
        mHandler.post(versionCheckRunnable);
    }

    /**
     * The result is truncated to whole pixels; for example 40 dp at density 2.0 gives 80 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // 顶部搜索框背景，聚焦时高亮
    private GradientDrawable createSearchBackground(boolean focused) {
        // The focused state uses the focus colour for both fill and a 3 dp stroke; unfocused uses
        // the glass surface with a 1 dp border.
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(this,
                focused ? R.color.color_tv_focus : R.color.color_tv_surface_glass));
        background.setCornerRadius(dpToPx(24));
        background.setStroke(dpToPx(focused ? 3 : 1), ContextCompat.getColor(this,
                focused ? R.color.color_tv_focus : R.color.color_tv_surface_border));
        return background;
    }

    // 首页渐变背景
    private GradientDrawable createPageBackground() {
        // Three-stop gradient running from top-left to bottom-right behind the whole page.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ContextCompat.getColor(this, R.color.color_page_gradient_start),
                ContextCompat.getColor(this, R.color.color_page_gradient_middle),
                ContextCompat.getColor(this, R.color.color_page_gradient_end)
        });
    }

    /**
     * Returns "1.0" if the package info cannot be read; callers parse the result as a decimal.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    /**
     * Cancels this activity's calls first, then removes all pending Handler work, including queued
     * API results and download polling, before unregistering the receiver.
     */
    @Override
    protected void onDestroy() {
        TvSessionManager.cancelCallsWithTag(mOkHttpClient, MainActivity.this);
        if (mHandler != null) {
            mHandler.removeCallbacks(versionCheckRunnable);
            mHandler.removeCallbacksAndMessages(null);
        }
        if (downloadReceiverRegistered && downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver was already removed by the system.
            }
            downloadReceiverRegistered = false;
            downloadReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Menu opens the sort dialog on the first press only, ignoring key repeats. Back first ends a
     * search and returns to the category root, then climbs one folder while below that root.
     * Example: root "/视频/电视剧/" and current "/视频/电视剧/A/B/" go to "/视频/电视剧/A/"; at the root itself
     * the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            showHomeSortDialog();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!TextUtils.isEmpty(currentKeyword)) {
                etSearch.setText("");
                loadDirectory(selectedCategoryPath);
                return true;
            }
            String rootPath = normalizeFolderPath(selectedCategoryPath);
            String path = normalizeFolderPath(currentPath);
            if (path.startsWith(rootPath) && !path.equals(rootPath)) {
                loadDirectory(getParentFolderPath(path));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
