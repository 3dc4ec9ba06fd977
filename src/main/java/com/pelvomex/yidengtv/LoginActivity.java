/*
 * Connects a TV client to a NAS. It first runs automatic LAN discovery, and if nothing is found or
 * an attempt fails, it swaps in a manual form for four IPv4 octets and a port. Either path sets
 * fullIp and calls requestTvSession, which POSTs for a session token; once the token is saved,
 * verifyTvAccess POSTs a file-list request. OkHttp callbacks hand each result to a main-thread
 * handler as an API_NOTICE message tagged with the request type, and handleApiResponse chains the
 * two steps. A 2xx file-list reply saves the address, opens MainActivity and finishes, while
 * failures go through handleConnectionFailure.
 */
package com.pelvomex.yidengtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.handler.CrashReportUploader;
import com.pelvomex.yidengtv.request.FilesManageReqeust;
import com.pelvomex.yidengtv.response.ApiResultResponse;
import com.pelvomex.yidengtv.response.TvSessionResponse;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.NasDiscoveryManager;
import com.pelvomex.yidengtv.utils.SafeToast;
import com.pelvomex.yidengtv.utils.TvSessionManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginActivity extends Activity {
    /**
     * The four octet boxes accept up to three digits each and the port box up to five, all
     * numeric-only, and they are read only when the confirm button is clicked.
     */
    private EditText etIp1, etIp2, etIp3, etIp4, etPort;
    private Button btnConfirm;
    Context mContext;
    /**
     * Bound to the main looper, so handleApiResponse and the posted failure runnables run on the
     * UI thread even though OkHttp delivers results on its own threads.
     */
    private Handler mHandler;
    private NasDiscoveryManager discoveryManager;
    private OkHttpClient mOkHttpClient;

    private LinearLayout discoveryPanel, manualForm;
    private TextView tvDiscoveryStatus, tvManualTitle;
    String fullIp,HostPort;
    /**
     * Chooses how handleConnectionFailure reacts: it is true while discovery drives the attempt
     * and false once the manual form is shown or confirm is clicked.
     */
    private boolean isAutomaticConnecting;
    /**
     * Guards the success branch so that a second 2xx reply cannot save, toast and start
     * MainActivity twice; it is reset each time automatic discovery starts.
     */
    private boolean hasEnteredMainPage;

    /**
     * API_NOTICE is the Message.what for every network result, while the request kind travels
     * separately in ApiResultResponse.Type as API_FILES_MANAGE or API_TV_SESSION.
     */
    private static final int API_NOTICE = 100;
    private static final int API_FILES_MANAGE = 2;
    private static final int API_TV_SESSION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The handler and HTTP client exist before any request can be sent. The layout must be
        // built before setupAutoJump and initListeners, which attach to its views, and discovery
        // starts last because its callbacks update those views.
        initHandler();
        mOkHttpClient = TvSessionManager.createHttpClient(this);

        setContentView(createLayout());
        setupAutoJump();
        initListeners();

        discoveryManager = new NasDiscoveryManager(this);
        startAutomaticDiscovery();
    }

    private void initHandler() {
        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
               // Messages with any other what value are ignored.
               if(msg.what==API_NOTICE){
                   ApiResultResponse result = (ApiResultResponse) msg.obj;
                   handleApiResponse(result);
               }

            }


        };
    }
    //处理回调
    private void handleApiResponse(ApiResultResponse result){
        // Any exception, including a Gson parse failure or a null result, lands in the catch below
        // and is reported as malformed data.
        try {
            // In the session step the HTTP code is not checked, only the JSON Status and the
            // token. A non-JSON error page throws and is caught, and a reply that parses to null
            // takes the failure branch.
            if (result.Type == API_TV_SESSION) {
                TvSessionResponse data = new Gson().fromJson(result.Json, TvSessionResponse.class);
                if (data == null || !G.SUCCESS_CODE.equals(data.Status) || TextUtils.isEmpty(data.TvSession)) {
                    // A null parse falls back to a fixed message, and a parsed failure uses the
                    // server's Message. If that Message is empty too, the generic same-LAN hint is
                    // shown.
                    String message = data == null ? "无法创建TV临时会话" : data.Message;
                    handleConnectionFailure(TextUtils.isEmpty(message)
                            ? "仅允许连接同一局域网内的NAS" : message);
                    return;
                }
                // The second request goes out only after the token is saved, so verifyTvAccess
                // always follows a successful session reply.
                TvSessionManager.save(this, data.TvSession);
                verifyTvAccess();
            } else if (result.Type == API_FILES_MANAGE) {
                // Unparseable codes become 0 and fall into the failure branch. For example, 200 or
                // 204 succeed, 401 and 403 get the authorization message, and 500 gets the
                // service-unavailable message.
                int status = parseHttpStatus(result.Status);
                if (status >= 200 && status < 300) {
                    if (!hasEnteredMainPage) {
                        hasEnteredMainPage = true;
                        // Persists host:port under G.HostIp, the same key startAutomaticDiscovery
                        // reads on the next launch.
                        DataHelper.SetData(mContext, G.SPFile, G.HostIp, fullIp);
                        CrashReportUploader.requestUpload(mContext);
                        SafeToast.show(this, "连接成功", Toast.LENGTH_SHORT);
                        // finish removes this screen, so pressing back from MainActivity does not
                        // return to the connection flow.
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                } else {
                    // The session saved in the previous step is cleared before the failure is
                    // reported.
                    TvSessionManager.clear(this);
                    handleConnectionFailure(status == 401 || status == 403
                            ? "TV访问授权失败，请确认电视和NAS处于同一局域网" : "NAS服务暂时无法访问，请检查服务状态");
                }

            }

        } catch (Exception e) {
            Log.e(G.TAG, "JSON 解析错误: " + e.getMessage());
            handleConnectionFailure("NAS返回的数据格式不正确");
        }

    }

    /**
     * Builds the whole screen in code: a logo at the top-left, the discovery panel and the manual
     * form both centered in the same place, and a footer at the bottom. Only one panel is meant to
     * show at a time; the form starts GONE, and startAutomaticDiscovery and showManualInput switch
     * between them.
     */
    private RelativeLayout createLayout() {
        RelativeLayout root = new RelativeLayout(this);
        root.setBackground(createPageBackground());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout logoLayout = new LinearLayout(this);
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Sizes pass through dpToPx or dp2px, so at density 2.0 the 40dp left padding becomes
        // 80px.
        logoLayout.setPadding(dpToPx(40), dpToPx(30), 0, 0);

        ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.logo);

        int w = dpToPx(104);
        int h = dpToPx(45);
        logoLayout.addView(iv, new LinearLayout.LayoutParams(w, h));

        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        logoLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logoLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(logoLayout, logoLp);

        discoveryPanel = new LinearLayout(this);
        discoveryPanel.setOrientation(LinearLayout.VERTICAL);
        discoveryPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        discoveryPanel.setPadding(dp2px(48), dp2px(38), dp2px(48), dp2px(38));
        discoveryPanel.setBackground(createGlassPanelDrawable());
        discoveryPanel.setElevation(dp2px(16));
        RelativeLayout.LayoutParams discoveryLp = new RelativeLayout.LayoutParams(dp2px(520), ViewGroup.LayoutParams.WRAP_CONTENT);
        discoveryLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView discoveryTitle = new TextView(this);
        discoveryTitle.setText("正在查找易等 NAS");
        discoveryTitle.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        discoveryTitle.setTextSize(28);
        discoveryTitle.setGravity(Gravity.CENTER);
        discoveryPanel.addView(discoveryTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.color_brand_primary)));
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(dp2px(44), dp2px(44));
        progressLp.topMargin = dp2px(24);
        progressLp.bottomMargin = dp2px(20);
        discoveryPanel.addView(progress, progressLp);

        tvDiscoveryStatus = new TextView(this);
        tvDiscoveryStatus.setText("正在准备局域网扫描…");
        tvDiscoveryStatus.setTextColor(ContextCompat.getColor(this, R.color.color_text_muted));
        tvDiscoveryStatus.setTextSize(16);
        tvDiscoveryStatus.setGravity(Gravity.CENTER);
        discoveryPanel.addView(tvDiscoveryStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        root.addView(discoveryPanel, discoveryLp);

        manualForm = new LinearLayout(this);
        manualForm.setOrientation(LinearLayout.VERTICAL);
        manualForm.setVisibility(View.GONE);
        manualForm.setPadding(dp2px(42), dp2px(34), dp2px(42), dp2px(38));
        manualForm.setBackground(createGlassPanelDrawable());
        manualForm.setElevation(dp2px(16));

        RelativeLayout.LayoutParams formLp = new RelativeLayout.LayoutParams(
                dp2px(540), ViewGroup.LayoutParams.WRAP_CONTENT
        );
        formLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        tvManualTitle = new TextView(this);
        tvManualTitle.setText("请输入服务器的IP地址");
        tvManualTitle.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        tvManualTitle.setTextSize(24);
        tvManualTitle.setGravity(Gravity.CENTER);
        tvManualTitle.setPadding(0, 0, 0, dp2px(26));
        manualForm.addView(tvManualTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout ipLayout = new LinearLayout(this);
        ipLayout.setOrientation(LinearLayout.HORIZONTAL);
        ipLayout.setGravity(Gravity.CENTER);

        etIp1 = createIpBox();
        etIp2 = createIpBox();
        etIp3 = createIpBox();
        etIp4 = createIpBox();

        etPort = new EditText(this);
        etPort.setBackground(createIpBoxDrawable());
        etPort.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        etPort.setTextSize(22);
        etPort.setGravity(Gravity.CENTER);
        etPort.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etPort.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        etPort.setFocusable(true);
        etPort.setFocusableInTouchMode(true);
        etPort.setSelectAllOnFocus(true);
        etPort.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // A width of 0 with weights splits the row's leftover width. Each octet box has weight 1
        // and the port 1.5, so the port gets 1.5/5.5 of the space the separators do not take.
        LinearLayout.LayoutParams portLp = new LinearLayout.LayoutParams(0, dp2px(50));
        portLp.weight = 1.5f;
        portLp.setMargins(dp2px(2), 0, dp2px(2), 0);
        etPort.setLayoutParams(portLp);

        // IDs are generated because the next-focus links below refer to views by ID; without them,
        // remote-control focus could not be routed.
        etIp1.setId(View.generateViewId());
        etIp2.setId(View.generateViewId());
        etIp3.setId(View.generateViewId());
        etIp4.setId(View.generateViewId());
        etPort.setId(View.generateViewId());

        ipLayout.addView(etIp1);
        ipLayout.addView(createDot());
        ipLayout.addView(etIp2);
        ipLayout.addView(createDot());
        ipLayout.addView(etIp3);
        ipLayout.addView(createDot());
        ipLayout.addView(etIp4);
        ipLayout.addView(createColon());
        ipLayout.addView(etPort);

        LinearLayout.LayoutParams ipRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ipRowLp.bottomMargin = dp2px(26);
        manualForm.addView(ipLayout, ipRowLp);

        btnConfirm = new Button(this);
        btnConfirm.setId(View.generateViewId());
        btnConfirm.setText("确 认");
        // The first matching state wins, so the focused text color is listed before the empty
        // catch-all state.
        btnConfirm.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{
                        ContextCompat.getColor(this, R.color.color_tv_focus_text),
                        ContextCompat.getColor(this, R.color.color_text_primary)
                }
        ));
        btnConfirm.setTextSize(18);
        btnConfirm.setBackground(createButtonDrawable());
        btnConfirm.setFocusable(true);
        btnConfirm.setFocusableInTouchMode(true);

        manualForm.addView(btnConfirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp2px(52)
        ));

        // On a remote, pressing down from any box jumps straight to confirm, and pressing up from
        // confirm returns to the port box.
        etIp1.setNextFocusDownId(btnConfirm.getId());
        etIp2.setNextFocusDownId(btnConfirm.getId());
        etIp3.setNextFocusDownId(btnConfirm.getId());
        etIp4.setNextFocusDownId(btnConfirm.getId());
        etPort.setNextFocusDownId(btnConfirm.getId());
        btnConfirm.setNextFocusUpId(etPort.getId());

        // Left and right move through the boxes in address order, ending at the port.
        etIp1.setNextFocusRightId(etIp2.getId());
        etIp2.setNextFocusLeftId(etIp1.getId());
        etIp2.setNextFocusRightId(etIp3.getId());
        etIp3.setNextFocusLeftId(etIp2.getId());
        etIp3.setNextFocusRightId(etIp4.getId());
        etIp4.setNextFocusLeftId(etIp3.getId());
        etIp4.setNextFocusRightId(etPort.getId());
        etPort.setNextFocusLeftId(etIp4.getId());

        root.addView(manualForm, formLp);

        TextView tvCopyright = new TextView(this);
        tvCopyright.setText("Copyright ©2016 Example Corp All Rights Reserved");
        tvCopyright.setTextColor(ContextCompat.getColor(this, R.color.color_text_disabled));
        tvCopyright.setTextSize(12);
        tvCopyright.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams copyRightLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        copyRightLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        copyRightLp.bottomMargin = dp2px(20);
        root.addView(tvCopyright, copyRightLp);

        return root;
    }

    private TextView createColon() {
        TextView tv = new TextView(this);
        tv.setText(":");
        tv.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp2px(2), 0, dp2px(2), 0);
        return tv;
    }

    /**
     * Converts density-independent pixels using the display density and truncates. At density 1.5,
     * 45dp gives 67.5 and returns 67.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Same conversion as dpToPx, but takes a float.
     */
    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Each box holds at most three digits, which is also the length at which addAutoJumpWatcher
     * moves focus on; IME_ACTION_NEXT lets the soft keyboard advance as well.
     */
    private EditText createIpBox() {
        EditText et = new EditText(this);
        et.setBackground(createIpBoxDrawable());
        et.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        et.setTextSize(22);
        et.setGravity(Gravity.CENTER);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.setSelectAllOnFocus(true);
        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp2px(50));
        lp.weight = 1;
        lp.setMargins(dp2px(2), 0, dp2px(2), 0);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * A focused box gets a 3dp focus-colored border instead of the 1dp normal border. The focused
     * state is added first because StateListDrawable uses the first matching entry.
     */
    private StateListDrawable createIpBoxDrawable() {
        StateListDrawable drawable = new StateListDrawable();

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(ContextCompat.getColor(this, R.color.color_input_background));
        focused.setCornerRadius(dp2px(12));
        focused.setStroke(dp2px(3), ContextCompat.getColor(this, R.color.color_tv_focus));

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(ContextCompat.getColor(this, R.color.color_input_background));
        normal.setCornerRadius(dp2px(12));
        normal.setStroke(dp2px(1), ContextCompat.getColor(this, R.color.color_tv_surface_border));

        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    private TextView createDot() {
        TextView dot = new TextView(this);
        dot.setText("•");
        dot.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        dot.setTextSize(20);
        dot.setGravity(Gravity.CENTER);
        dot.setPadding(dp2px(2), 0, dp2px(2), 0);
        return dot;
    }

    /**
     * A view that is both focused and pressed matches the focused entry first, and the empty state
     * set is the fallback for everything else.
     */
    private StateListDrawable createButtonDrawable() {
        StateListDrawable drawable = new StateListDrawable();

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(ContextCompat.getColor(this, R.color.color_tv_focus));
        focused.setCornerRadius(dp2px(12));
        focused.setStroke(dp2px(2), ContextCompat.getColor(this, R.color.color_tv_focus));

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(ContextCompat.getColor(this, R.color.color_brand_primary));
        pressed.setCornerRadius(dp2px(12));

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(ContextCompat.getColor(this, R.color.color_brand_primary));
        normal.setCornerRadius(dp2px(12));

        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Shared rounded background for both panels, with a 1dp border.
     */
    private GradientDrawable createGlassPanelDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this, R.color.color_tv_surface_glass));
        drawable.setCornerRadius(dp2px(24));
        drawable.setStroke(dp2px(1), ContextCompat.getColor(this, R.color.color_tv_surface_border));
        return drawable;
    }

    private GradientDrawable createPageBackground() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ContextCompat.getColor(this, R.color.color_page_gradient_start),
                        ContextCompat.getColor(this, R.color.color_page_gradient_middle),
                        ContextCompat.getColor(this, R.color.color_page_gradient_end)
                }
        );
    }

    private void fillLocalIp() {
        try {
            String localIp = getLocalIpAddress();
            if (localIp != null && !localIp.isEmpty()) {
                String[] parts = localIp.split("\\.");
                if (parts.length >= 3) {
                    // setText fires the auto-jump watchers, so a three-digit octet such as 192
                    // moves focus. The requestFocus after these calls puts focus on the fourth box
                    // regardless.
                    etIp1.setText(parts[0]);
                    etIp2.setText(parts[1]);
                    etIp3.setText(parts[2]);
                    etIp4.requestFocus();
                    etPort.setText(String.valueOf(NasDiscoveryManager.NAS_PORT));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires createLayout to have run, since it attaches listeners to the boxes created there.
     */
    private void setupAutoJump() {
        addAutoJumpWatcher(etIp1, etIp2);
        addAutoJumpWatcher(etIp2, etIp3);
        addAutoJumpWatcher(etIp3, etIp4);
        addAutoJumpWatcher(etIp4, etPort);

        // Done or Go on the port box acts like pressing confirm, so validation runs through the
        // same click handler.
        etPort.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                btnConfirm.performClick();
                return true;
            }
            return false;
        });
    }

    private void addAutoJumpWatcher(EditText current, EditText next) {
        current.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Fires when a box reaches its three-character limit; shorter octets such as 10
                // need a manual focus move.
                if (s.length() == 3) {
                    next.requestFocus();
                }
            }
        });
    }

    /**
     * Returns the first IPv4 address, in the order the platform lists interfaces and addresses, on
     * an interface that is up and not loopback. Returns null if no address qualifies or the
     * listing throws SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> enNis = NetworkInterface.getNetworkInterfaces();
            while (enNis.hasMoreElements()) {
                NetworkInterface ni = enNis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the form only on click. An empty field stops the attempt with a toast before any
     * parsing, so parseInt never sees an empty string.
     */
    private void initListeners() {
        btnConfirm.setOnClickListener(v -> {
            String ip1 = etIp1.getText().toString();
            String ip2 = etIp2.getText().toString();
            String ip3 = etIp3.getText().toString();
            String ip4 = etIp4.getText().toString();
            HostPort = etPort.getText().toString();

            if (ip1.isEmpty() || ip2.isEmpty() || ip3.isEmpty()
                    || ip4.isEmpty() || HostPort.isEmpty()) {
                SafeToast.show(this, "请补全IP地址和端口", Toast.LENGTH_SHORT);
                return;
            }
            // The box is numeric and capped at five digits, so the value fits an int; the range
            // check then rejects values such as 0 or 70000.
            int port = Integer.parseInt(HostPort);
            if (port < 1 || port > 65535) {
                SafeToast.show(this, "端口应为1到65535之间的数字", Toast.LENGTH_SHORT);
                return;
            }

            fullIp = ip1 + "." + ip2 + "." + ip3 + "." + ip4 + ":" + HostPort;
            // Marks this as a manual attempt, so a failure re-enables the button instead of
            // switching panels. The button stays disabled until then, which blocks repeated
            // submissions.
            isAutomaticConnecting = false;
            btnConfirm.setEnabled(false);
            btnConfirm.setText("连接中…");
            requestTvSession();
        });
    }

    /**
     * Resets both flags, shows the discovery panel, and passes NasDiscoveryManager the address
     * saved after the last successful connection. The three callbacks either report progress,
     * start the session request, or fall back to the manual form.
     */
    private void startAutomaticDiscovery() {
        isAutomaticConnecting = true;
        hasEnteredMainPage = false;
        discoveryPanel.setVisibility(View.VISIBLE);
        manualForm.setVisibility(View.GONE);
        String savedIp = DataHelper.GetData(mContext, G.SPFile, G.HostIp);
        discoveryManager.start(savedIp, new NasDiscoveryManager.Callback() {
            @Override
            public void onStatusChanged(String status) {
                tvDiscoveryStatus.setText(status);
            }

            @Override
            public void onNasFound(String ipAndPort) {
                // A found address arrives in the same host:port form that the manual form builds.
                fullIp = ipAndPort;
                tvDiscoveryStatus.setText("已发现 " + ipAndPort + "，正在验证访问权限…");
                requestTvSession();
            }

            @Override
            public void onNasNotFound() {
                showManualInput("未发现易等 NAS，请手动输入服务器地址");
            }
        });
    }

    /**
     * Clearing isAutomaticConnecting here means later failures keep the form up and only reset the
     * button.
     */
    private void showManualInput(String title) {
        isAutomaticConnecting = false;
        discoveryPanel.setVisibility(View.GONE);
        manualForm.setVisibility(View.VISIBLE);
        tvManualTitle.setText(title);
        btnConfirm.setEnabled(true);
        btnConfirm.setText("确 认");
        fillLocalIp();
    }

    /**
     * Shared failure path for network errors, bad replies and rejected sessions. It calls
     * TvSessionManager.clear, then either switches from discovery to the manual form or restores
     * the confirm button, and in both cases shows the message as a long toast.
     */
    private void handleConnectionFailure(String message) {
        TvSessionManager.clear(this);
        if (isAutomaticConnecting) {
            showManualInput("自动连接失败，请手动输入服务器地址");
        } else {
            btnConfirm.setEnabled(true);
            btnConfirm.setText("确 认");
        }
        SafeToast.show(this, message, Toast.LENGTH_LONG);
    }

    /**
     * Returns 0 for null or non-numeric input, so callers treat it as a failure.
     */
    private int parseHttpStatus(String status) {
        try {
            return Integer.parseInt(status);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Does nothing when no address has been set.
     */
    private void requestTvSession() {
        if (TextUtils.isEmpty(fullIp)) {
            return;
        }
        TvSessionManager.clear(this);
        // new Object() serializes to {}, so the session call carries an empty JSON body; its reply
        // comes back typed as API_TV_SESSION.
        sendRequest(new ApiUrlManage(fullIp).TvSession(), new Object(), API_TV_SESSION);
    }

    /**
     * Second step of the handshake: it asks for the first page of up to 50 entries under a
     * URI-encoded folder path. The reply arrives as API_FILES_MANAGE, and only its HTTP code is
     * used.
     */
    private void verifyTvAccess() {
        FilesManageReqeust requestData = new FilesManageReqeust();
        requestData.Act = "GetListForTV";
        requestData.Path = Uri.encode("/视频/");
        requestData.PageSize = 50;
        requestData.PageIndex = 1;
        sendRequest(new ApiUrlManage(fullIp).FilesManage(), requestData, API_FILES_MANAGE);
    }

    /**
     * Posts requestData as JSON via Gson and tags the call with this activity so onDestroy can
     * cancel it through TvSessionManager.cancelCallsWithTag. OkHttp callbacks run off the UI
     * thread, so results are passed on through mHandler.
     */
    private void sendRequest(String url, Object requestData, int apiType) {

        MediaType jsonType = MediaType.get("application/json");
        RequestBody requestBody = RequestBody.create(new Gson().toJson(requestData), jsonType);

        // 构建请求
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(this)
                .build();

        // 发送请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A cancelled call, or one that finishes while the screen is closing, ends
                    // here without touching the UI.
                    if (call.isCanceled() || isFinishing()) {
                        return;
                    }
                    String errorMsg = e.getMessage();
                    Log.d(G.TAG, "网络请求失败: " + errorMsg);

                    // isFinishing is checked again on the UI thread, because the activity may
                    // start finishing between post and run.
                    mHandler.post(() -> {
                        if (!isFinishing()) {
                            handleConnectionFailure("连接失败，请检查网络");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The response must be closed on this early return, because the
                    // try-with-resources below is skipped.
                    if (call.isCanceled() || isFinishing()) {
                        response.close();
                        return;
                    }
                    try (Response res = response) {
                        if (res.body() != null) {
                            // The body is read here on the network thread; string() consumes it,
                            // so only the text is passed on.
                            String json = res.body().string();
                            //通知UI线程
                            ApiResultResponse resultResponse=new ApiResultResponse();
                            resultResponse.Type = apiType;
                            // The code is stored as text and parsed back by parseHttpStatus.
                            resultResponse.Status = String.valueOf(response.code());
                            resultResponse.Json =json;
                            Message msg = mHandler.obtainMessage(API_NOTICE, resultResponse);
                            mHandler.sendMessage(msg);
                        }
                    }

                }


            });

    }

    /**
     * Stops discovery, cancels this screen's tagged calls and drops queued handler messages before
     * calling super, so no pending result reaches handleApiResponse after destruction.
     */
    @Override
    protected void onDestroy() {
        if (discoveryManager != null) {
            discoveryManager.cancel();
        }
        TvSessionManager.cancelCallsWithTag(mOkHttpClient, this);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


}
