/*
 * Splits an episode count into pages of ten and shows one fixed-size chip per page, labelled with
 * its 1-based episode range. setEpisodeCount stores the count, derives the number of pages and
 * clamps the preferred page into range. A click moves the selection, rebinds the old and new
 * chips, and reports the new page index to the listener.
 */
package com.pelvomex.yidengtv.adapter;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvomex.yidengtv.R;

public class EpisodeRangeAdapter extends RecyclerView.Adapter<EpisodeRangeAdapter.ViewHolder> {
    private static final int EPISODES_PER_RANGE = 10;
    private static final int ITEM_WIDTH_DP = 96;
    private static final int ITEM_HEIGHT_DP = 40;
    private static final int ITEM_RIGHT_MARGIN_DP = 10;
    private static final int TEXT_SIZE_SP = 15;
    private static final int BORDER_WIDTH_DP = 1;
    private static final int FOCUSED_BORDER_WIDTH_DP = 3;
    private static final int ITEM_CORNER_RADIUS_DP = 7;

    private int episodeCount;
    /**
     * Cached page count that getItemCount returns, for example 3 for 25 episodes and 0 for no
     * episodes.
     */
    private int itemCount;
    private int selectedPage;
    private OnRangeClickListener listener;

    public void setOnRangeClickListener(OnRangeClickListener listener) {
        this.listener = listener;
    }

    public void setEpisodeCount(int episodeCount, int preferredPage) {
        this.episodeCount = episodeCount;
        // Number of ranges, rounded up so a partial last range is included
        this.itemCount = (episodeCount + EPISODES_PER_RANGE - 1) / EPISODES_PER_RANGE;
        // Keeps the selection inside the existing pages. With 25 episodes there are 3 pages, so a
        // preferred page of 5 becomes 2 and -1 becomes 0. With no episodes the selection stays 0.
        this.selectedPage = Math.max(0, Math.min(preferredPage, Math.max(0, itemCount - 1)));
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView button = new TextView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(dp(button, ITEM_WIDTH_DP), dp(button, ITEM_HEIGHT_DP));
        params.rightMargin = dp(button, ITEM_RIGHT_MARGIN_DP);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        button.setFocusable(true);
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The last range is cut at the episode count. With 25 episodes, position 2 gives start 21
        // and end min(25, 30) = 25, so the label reads "21-25".
        int start = position * EPISODES_PER_RANGE + 1;
        int end = Math.min(episodeCount, position * EPISODES_PER_RANGE + EPISODES_PER_RANGE);
        holder.text.setText(start + "-" + end);
        bindStyle(holder.text, position == selectedPage, false);
        // The position captured at bind stays valid here because every change of selection rebinds
        // the chips it affects.
        holder.text.setOnFocusChangeListener((view, hasFocus) -> bindStyle((TextView) view, position == selectedPage, hasFocus));
        holder.text.setOnClickListener(view -> {
            int previousPage = selectedPage;
            // The binding position is read at click time. The check below skips refreshing the old
            // chip when that earlier value was negative.
            selectedPage = holder.getBindingAdapterPosition();
            if (previousPage >= 0) notifyItemChanged(previousPage);
            notifyItemChanged(selectedPage);
            if (listener != null) listener.onRangeClick(selectedPage);
        });
    }

    /**
     * Focus takes priority over selection for the fill, the stroke and the text color. A chip that
     * is neither focused nor selected gets a stroke of the same color as its fill, so it shows no
     * visible border.
     */
    private void bindStyle(TextView text, boolean selected, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(text.getContext(),
                focused ? R.color.color_tv_focus :
                selected ? R.color.color_detail_surface : R.color.color_detail_player_background));
        drawable.setCornerRadius(dp(text, ITEM_CORNER_RADIUS_DP));
        drawable.setStroke(dp(text, focused ? FOCUSED_BORDER_WIDTH_DP : BORDER_WIDTH_DP), ContextCompat.getColor(text.getContext(),
                focused ? R.color.color_tv_focus :
                selected ? R.color.color_tv_surface_border : R.color.color_detail_player_background));
        text.setTextColor(ContextCompat.getColor(text.getContext(),
                focused ? R.color.color_tv_focus_text :
                selected ? R.color.color_detail_text_heading : R.color.color_detail_text_secondary));
        text.setBackground(drawable);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    private static int dp(View view, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            text = (TextView) itemView;
        }
    }

    public interface OnRangeClickListener {
        void onRangeClick(int page);
    }
}
