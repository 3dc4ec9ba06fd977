/*
 * Builds and shows a modal option list for remote-control navigation entirely in code: a rounded
 * panel holding a one-line title and a scrollable column of focusable text items. Each item
 * restyles, scales and lifts as it gains or loses focus. The show listener styles the dialog
 * window, plays an entry animation and moves focus to the selected item or else the first one. A
 * click plays a short exit animation, dismisses the dialog and only then reports the chosen index.
 * The dialog, the panel, the item array and a one-element flag are shared between these listeners
 * through lambda capture.
 */
package com.pelvomex.yidengtv.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvomex.yidengtv.R;

import java.util.Arrays;
import java.util.List;

public final class TvOptionsDialog {

    private static final int PANEL_RADIUS_DP = 24;
    private static final int ITEM_RADIUS_DP = 24;
    /**
     * The height estimate in show hard-codes 58dp per row, which is this 50dp plus the 8dp bottom
     * margin. Changing either value without that number changes how many rows fit before the list
     * scrolls.
     */
    private static final int ITEM_HEIGHT_DP = 50;

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private TvOptionsDialog() {
    }

    /**
     * Receives the position in the options list, and is called only after the dialog has been
     * dismissed.
     */
    public interface OnOptionSelected {
        void onSelected(int index);
    }

    public static void show(Activity activity, String title,
                            String[] options, int selectedIndex,
                            OnOptionSelected listener) {
        // Arrays.asList wraps the array without copying it, so both overloads share the checks and
        // the building below.
        show(activity, title, Arrays.asList(options), selectedIndex, listener);
    }

    public static void show(Activity activity, String title,
                            List<String> options, int selectedIndex,
                            OnOptionSelected listener) {
        // Nothing is shown when the activity is finishing or destroyed, since its window can no
        // longer host a dialog, or when there are no options to list.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || options == null || options.isEmpty()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches close the dialog without calling the listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width is the smaller of 620dp and 72% of the screen width. On a 1920px-wide screen at
        // density 2 that is min(1240, 1382) = 1240px.
        final int dialogWidth = Math.min(dp(activity, 620),
                Math.round(metrics.widthPixels * 0.72f));
        // 58dp per option (50dp item and 8dp margin) plus 134dp for title, paddings and margins,
        // capped at 82% of the screen height. Three options give 308dp, or 616px at density 2;
        // longer lists scroll.
        final int dialogHeight = Math.min(Math.round(metrics.heightPixels * 0.82f),
                dp(activity, 58 * options.size() + 134));
        FrameLayout root = new FrameLayout(activity);
        // Keeps the panel 10dp inside the dialog window on every side.
        root.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        root.setClipChildren(true);
        root.setClipToPadding(true);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 24), dp(activity, 22), dp(activity, 24), dp(activity, 22));
        panel.setClipChildren(true);
        panel.setClipToPadding(true);
        panel.setBackground(createPanelBackground(activity));
        panel.setElevation(dp(activity, 24));
        root.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView titleText = new TextView(activity);
        titleText.setText(title);
        titleText.setTextColor(ContextCompat.getColor(activity, R.color.color_detail_text_heading));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        // The 134dp fixed share in the height estimate is this 42dp title and its 12dp margin,
        // plus 22dp panel padding at top and bottom, 10dp root padding at top and bottom, and 8dp
        // scroll padding at top and bottom.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 42));
        titleParams.bottomMargin = dp(activity, 12);
        panel.addView(titleText, titleParams);

        // The padding and the disabled clipping on the scroll view and the item column let a
        // focused item's 1.02 scale and 10dp elevation draw past its bounds instead of being cut
        // at the edges.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));

        LinearLayout itemContainer = new LinearLayout(activity);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        itemContainer.setClipChildren(false);
        itemContainer.setClipToPadding(false);
        // Items stack at their natural height, so the column can grow past the visible area and
        // the ScrollView scrolls it.
        scrollView.addView(itemContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        TvClippedFrameLayout clippedFrame = new TvClippedFrameLayout(activity);
        clippedFrame.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the list all the panel height left after the title.
        panel.addView(clippedFrame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // An out-of-range selection becomes -1: no item gets the check mark, and the first item
        // takes focus on show.
        if (selectedIndex < 0 || selectedIndex >= options.size()) {
            selectedIndex = -1;
        }
        // Kept so the show listener can focus one of the items.
        TextView[] items = new TextView[options.size()];
        // 防止重复点击触发多次选择
        final boolean[] selectedOnce = new boolean[]{false};
        for (int i = 0; i < options.size(); i++) {
            final int index = i;
            final boolean selectedItem = (index == selectedIndex);
            TextView item = new TextView(activity);
            items[i] = item;
            // The selected option is marked both by a check-mark prefix in its text and by its
            // accent colour.
            item.setText((selectedItem ? "✓  " : "") + options.get(i));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            item.setSingleLine(true);
            item.setEllipsize(TextUtils.TruncateAt.END);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
            // Focusable in touch mode as well, so D-pad navigation and the requestFocus call on
            // show reach the items whatever input mode the device is in.
            item.setFocusable(true);
            item.setFocusableInTouchMode(true);
            applyItemStyle(item, selectedItem, false);

            // Gaining focus repaints the item with the focus colours, scales it to 1.02 over 140ms
            // and lifts it 10dp. Losing focus reverses all three and restores the selected or
            // plain colours.
            item.setOnFocusChangeListener((v, hasFocus) -> {
                applyItemStyle((TextView) v, selectedItem, hasFocus);
                v.animate()
                        .scaleX(hasFocus ? 1.02f : 1f)
                        .scaleY(hasFocus ? 1.02f : 1f)
                        .setDuration(140)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                v.setElevation(hasFocus ? dp(activity, 10) : 0);
            });
            item.setOnClickListener(v -> {
                // Only the first click counts. Any later click during the 110ms exit animation, on
                // this or another item, returns here.
                if (selectedOnce[0]) return;
                selectedOnce[0] = true;
                panel.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                        .setDuration(110)
                        .withEndAction(() -> {
                            // Dismissing first means the listener runs with this dialog already
                            // gone.
                            dialog.dismiss();
                            if (listener != null) listener.onSelected(index);
                        }).start();
            });

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(activity, ITEM_HEIGHT_DP));
            itemParams.leftMargin = dp(activity, 4);
            itemParams.rightMargin = dp(activity, 4);
            itemParams.bottomMargin = dp(activity, 8);
            itemContainer.addView(item, itemParams);
        }

        // The content gets the same explicit size that the show listener reapplies to the window.
        dialog.setContentView(root, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        // selectedIndex may be reassigned above, so it is not effectively final; this copy is what
        // the lambda captures.
        final int initialIndex = selectedIndex;
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves only the rounded panel visible. The
                // activity's system UI flags are copied so the dialog window keeps the same bars
                // hidden or shown.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(dialogWidth, dialogHeight);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                params.dimAmount = 0.72f;
                window.setAttributes(params);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility());
            }
            // The entry animation starts transparent at 92% scale and eases to full size over
            // 190ms.
            panel.setAlpha(0f);
            panel.setScaleX(0.92f);
            panel.setScaleY(0.92f);
            panel.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(190)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            // Focus goes to the selected item, or to the first item when none is selected. Posting
            // defers requestFocus until the item's message queue runs it, after this listener
            // returns.
            int focusIndex = initialIndex < 0 ? 0 : initialIndex;
            items[focusIndex].post(() -> items[focusIndex].requestFocus());
        });
        dialog.show();
    }

    /**
     * Background and stroke colour follow focus first, then selection, then the plain surface. The
     * stroke is 2dp when focused and 1dp otherwise, and the text colour depends on focus alone. A
     * new drawable is built on every call.
     */
    private static void applyItemStyle(TextView item, boolean selected, boolean focused) {
        Context context = item.getContext();
        GradientDrawable item_bg = new GradientDrawable();
        item_bg.setShape(GradientDrawable.RECTANGLE);
        item_bg.setColor(ContextCompat.getColor(context,
                focused ? R.color.color_tv_focus
                        : selected ? R.color.color_detail_accent : R.color.color_detail_surface));
        item_bg.setCornerRadius(dp(context, ITEM_RADIUS_DP));
        item_bg.setStroke(dp(context, focused ? 2 : 1),
                ContextCompat.getColor(context,
                        focused ? R.color.color_tv_focus
                                : selected ? R.color.color_detail_accent : R.color.color_tv_surface_border));
        item.setBackground(item_bg);
        item.setTextColor(ContextCompat.getColor(context, focused
                ? R.color.color_tv_focus_text
                : R.color.color_detail_text_primary));
    }

    /**
     * The panel background uses the glass surface colour, 24dp corners and a 1dp border.
     */
    private static GradientDrawable createPanelBackground(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.color_tv_surface_glass));
        background.setCornerRadius(dp(context, PANEL_RADIUS_DP));
        background.setStroke(dp(context, 1), ContextCompat.getColor(context, R.color.color_tv_surface_border));
        return background;
    }

    /**
     * Converts dp to pixels and truncates the result: 10dp at density 1.5 gives 15px, while 1dp at
     * density 0.75 gives 0.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }
}
