/*
 * Builds the update prompt in code: a rounded panel with a title, scrollable notes and one
 * focusable button. The panel is the content of a plain Dialog with a transparent window.
 * applyButtonStyle() repaints the button each time its focus changes. dp() turns every size into
 * pixels for the current screen density. Focus goes to the button as soon as the dialog shows, so
 * a remote's OK key triggers the update at once.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvomex.yidengtv.R;

/**
 * The new-version prompt, built in code like TvOptionsDialog. The update button dismisses it and
 * runs onUpdate; back cancels it without running anything.
 */
public final class TvUpdateDialog {

    private TvUpdateDialog() {
    }

    public static void show(Activity activity, String version, String releaseNotes,
                            Runnable onUpdate) {
        // Nothing is shown for a missing or closing activity, because a dialog cannot attach to a
        // window that is going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back dismisses the dialog. onUpdate runs only from the button.
        dialog.setCancelable(true);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 32), dp(activity, 26), dp(activity, 32), dp(activity, 26));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(activity, R.color.color_tv_surface_glass));
        background.setCornerRadius(dp(activity, 24));
        background.setStroke(dp(activity, 1), ContextCompat.getColor(activity, R.color.color_tv_surface_border));
        panel.setBackground(background);

        TextView titleText = new TextView(activity);
        titleText.setText("发现新版本 v" + version);
        titleText.setTextColor(ContextCompat.getColor(activity, R.color.color_detail_text_heading));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        panel.addView(titleText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView notesText = new TextView(activity);
        // If the release notes are null or empty, a fixed default text is shown instead.
        notesText.setText(TextUtils.isEmpty(releaseNotes) ? "修复问题，提升稳定性" : releaseNotes);
        notesText.setTextColor(ContextCompat.getColor(activity, R.color.color_detail_text_secondary));
        notesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        notesText.setLineSpacing(dp(activity, 4), 1f);
        // Long notes scroll inside the panel, which keeps the update button on screen below them.
        ScrollView notesScroll = new ScrollView(activity);
        notesScroll.addView(notesText);
        LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notesParams.topMargin = dp(activity, 16);
        notesParams.bottomMargin = dp(activity, 22);
        panel.addView(notesScroll, notesParams);

        TextView updateButton = new TextView(activity);
        updateButton.setText("立即更新");
        updateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        updateButton.setGravity(Gravity.CENTER);
        // The button needs focus, in touch mode as well, or D-pad navigation cannot reach it.
        updateButton.setFocusable(true);
        updateButton.setFocusableInTouchMode(true);
        applyButtonStyle(updateButton, false);
        // The style depends on focus, so it is reapplied each time focus changes.
        updateButton.setOnFocusChangeListener((v, hasFocus) -> applyButtonStyle((TextView) v, hasFocus));
        updateButton.setOnClickListener(v -> {
            // The dialog is dismissed before onUpdate runs, so the callback can open other UI
            // without this dialog staying on top.
            dialog.dismiss();
            if (onUpdate != null) onUpdate.run();
        });
        panel.addView(updateButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));

        // The panel is a fixed 560 dp wide and as tall as its content needs.
        dialog.setContentView(panel, new ViewGroup.LayoutParams(
                dp(activity, 560), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (window != null) {
            // Without a transparent window background, the dialog's default frame would show
            // around the panel's rounded corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Focus is requested only once the dialog is showing, because the views have no window
        // before then.
        dialog.setOnShowListener(d -> updateButton.requestFocus());
        dialog.show();
    }

    /**
     * A new drawable is built on every call, so the focused and unfocused looks never share a
     * mutable background.
     */
    private static void applyButtonStyle(TextView button, boolean focused) {
        Context context = button.getContext();
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context,
                focused ? R.color.color_tv_focus : R.color.color_detail_accent));
        background.setCornerRadius(dp(context, 24));
        button.setBackground(background);
        button.setTextColor(ContextCompat.getColor(context,
                focused ? R.color.color_tv_focus_text : R.color.color_detail_text_on_accent));
    }

    /**
     * The result is truncated, not rounded. At density 2.0, dp(…, 24) gives 48 px. At density 1.5,
     * dp(…, 1) gives 1.5, which becomes 1.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }
}
