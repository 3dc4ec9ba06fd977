/*
 * Shows one focusable text chip per episode file, built in code, and marks the chip of the entry
 * that is playing. setData replaces the items, the playing id and the index offset, then rebinds
 * every chip. Each bind labels the chip through getEpisodeText and paints it through
 * createBackground. On focus change a chip repaints and scales up, and a click passes the
 * FileModel at the chip's current position to the listener.
 */
package com.pelvomex.yidengtv.adapter;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvomex.yidengtv.R;
import com.pelvomex.yidengtv.model.FileModel;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private static final int ITEM_HEIGHT_DP = 44;
    private static final int ITEM_MIN_WIDTH_DP = 72;
    private static final int ITEM_HORIZONTAL_PADDING_DP = 18;
    private static final int ITEM_RIGHT_MARGIN_DP = 10;
    private static final int ITEM_TEXT_SIZE_SP = 16;

    private final List<FileModel> items = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Never null, because setData turns a null id into an empty string before storing it.
     */
    private String playingFileId = "";
    /**
     * Offset added to each adapter position to give the label index, so a slice that starts at 20
     * numbers its rows from 21.
     */
    private int firstGlobalIndex;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<FileModel> files, String playingFileId, int firstGlobalIndex) {
        items.clear();
        if (files != null) items.addAll(files);
        this.playingFileId = playingFileId == null ? "" : playingFileId;
        this.firstGlobalIndex = firstGlobalIndex;
        // A full rebind is needed because the playing mark and every label can change together.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView button = new TextView(parent.getContext());
        int horizontalPadding = dp(button, ITEM_HORIZONTAL_PADDING_DP);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(button, ITEM_HEIGHT_DP)
        );
        params.rightMargin = dp(button, ITEM_RIGHT_MARGIN_DP);
        button.setLayoutParams(params);
        button.setMinWidth(dp(button, ITEM_MIN_WIDTH_DP));
        button.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ITEM_TEXT_SIZE_SP);
        button.setTextColor(ContextCompat.getColor(button.getContext(), R.color.color_detail_text_primary));
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileModel item = items.get(position);
        holder.button.setText(getEpisodeText(item, firstGlobalIndex + position));
        // Computed on every bind, and the focus listener below captures it. The listener is
        // therefore replaced on each bind, so a recycled chip never keeps the playing state of an
        // earlier item.
        boolean playing = TextUtils.equals(playingFileId, item.id);
        holder.button.setBackground(createBackground(holder.button,
                ContextCompat.getColor(holder.button.getContext(),
                        playing ? R.color.color_detail_accent : R.color.color_detail_surface),
                false));
        holder.button.setOnFocusChangeListener((view, hasFocus) -> {
            int normalColor = ContextCompat.getColor(view.getContext(),
                    playing ? R.color.color_detail_accent : R.color.color_detail_surface);
            view.setBackground(createBackground(view, normalColor, hasFocus));
            view.animate()
                    .scaleX(hasFocus ? 1.08f : 1f)
                    .scaleY(hasFocus ? 1.08f : 1f)
                    .setDuration(120)
                    .start();
        });
        holder.button.setOnClickListener(view -> {
            // The position is read when the click happens, not captured at bind time, so it stays
            // correct after inserts or removals. It is NO_POSITION while the holder is detached,
            // and then the click is ignored.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(items.get(adapterPosition));
            }
        });
    }

    /**
     * A positive episode number wins, with a season prefix only above season 1: season 2, episode
     * 3 gives "S2 E3", while season 1 gives "3". Without one, a list of one item gets a fixed label;
     * otherwise the 1-based global index is used: slice start 20 at position 3 gives "24".
     */
    private String getEpisodeText(FileModel item, int absoluteIndex) {
        if (item.episode_number > 0) {
            return item.season_number > 1 ? "S" + item.season_number + " E" + item.episode_number : String.valueOf(item.episode_number);
        }
        // The fixed label is used only when the single item is also the first of the whole list.
        if (items.size() == 1 && firstGlobalIndex == 0) {
            return "正片";
        }
        return String.valueOf(absoluteIndex + 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Treats the chip as selected when its fill equals the accent color. A focused chip that is
     * not selected gets the focus fill, while a selected chip keeps the accent fill even when
     * focused. The stroke is 3dp in the focus color when focused, and otherwise 1dp in accent or
     * border. The method also sets the text color as a side effect: on-accent text whenever
     * selected, focus text when only focused, and primary text otherwise.
     */
    private static GradientDrawable createBackground(View view, int fillColor, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        int accentColor = ContextCompat.getColor(view.getContext(), R.color.color_detail_accent);
        // The accent fill marks the episode that is currently playing
        boolean selected = fillColor == accentColor;
        drawable.setColor(focused && !selected ? ContextCompat.getColor(view.getContext(), R.color.color_tv_focus) : fillColor);
        drawable.setCornerRadius(dp(view, 10));
        drawable.setStroke(dp(view, focused ? 3 : 1), ContextCompat.getColor(view.getContext(),
                focused ? R.color.color_tv_focus :
                selected ? R.color.color_detail_accent : R.color.color_tv_surface_border));
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(),
                    selected ? R.color.color_detail_text_on_accent :
                    focused ? R.color.color_tv_focus_text : R.color.color_detail_text_primary));
        }
        return drawable;
    }

    private static int dp(View view, int value) {
        // The cast truncates toward zero, so 44dp at density 1.5 gives 66px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView button;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // This cast only works because onCreateViewHolder always passes a TextView.
            button = (TextView) itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FileModel item);
    }
}
