/*
 * Lists folder names in a RecyclerView and builds each row in code: a focusable LinearLayout
 * holding one TextView, which reaches the ViewHolder through the view's tag. Each row's look comes
 * from two inputs, the adapter's selected index and the row's focus from a remote or D-pad. Focus
 * wins over selection. A click reports the row and then moves the selection, rebinding only the
 * old and new rows. A focus change restyles only the row that gained or lost focus.
 */
package com.pelvomex.yidengtv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvomex.yidengtv.R;
import com.pelvomex.yidengtv.model.FloderListModel;

import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {

    Context mContext;
    private List<FloderListModel> mList;
    private OnItemClickListener mListener;

    /**
     * Starts at 0, so the first row shows as selected. An index outside the list matches no row,
     * so no row is highlighted. Callers that write it directly must notify the adapter themselves.
     */
    public int mSelectedTypeIndex = 0;

    public interface OnItemClickListener {
        void onItemClick(int position, FloderListModel item);
    }

    /**
     * The list is kept by reference. It may be null, since getItemCount then returns 0.
     */
    public FolderListAdapter(Context mContext, List<FloderListModel> list) {
        this.mContext = mContext;
        this.mList = list;
    }

    /**
     * The selected index is not reset, so the highlight stays on the same position in the new
     * list.
     */
    public void setData(List<FloderListModel> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1. 使用 Java 代码动态构建 View
        View view = createItemView(parent.getContext());
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FloderListModel item = mList.get(position);
        holder.tvName.setText(item.name);

        // 设置高亮或正常样式
        updateItemStyle(holder, position == mSelectedTypeIndex, false);

        holder.itemView.setOnClickListener(v -> {
            // The live position is read at click time rather than the bound one, because rows may
            // have moved since binding. It is NO_POSITION while the holder is being removed.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                if (mListener != null) {
                    // The listener runs before the selection moves, so during the callback
                    // mSelectedTypeIndex still holds the previous index.
                    mListener.onItemClick(adapterPosition, mList.get(adapterPosition));
                }
                if (mSelectedTypeIndex != adapterPosition) {
                    int lastPosition = mSelectedTypeIndex;
                    mSelectedTypeIndex = adapterPosition;
                    // Moving from 0 to 3 rebinds only rows 0 and 3: row 0 loses its highlight and
                    // row 3 gains it.
                    notifyItemChanged(lastPosition);
                    notifyItemChanged(mSelectedTypeIndex);
                }
            }
        });

        // 焦点监听：遥控器选中效果
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // When focus leaves, the row falls back to the selected or plain style, depending on
            // the live position.
            updateItemStyle(holder, holder.getBindingAdapterPosition() == mSelectedTypeIndex, hasFocus);
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * 核心：动态更新样式
     */
    private void updateItemStyle(ViewHolder holder, boolean isSelected, boolean hasFocus) {
        // The focus branch ignores isSelected, so a focused row looks the same whether or not it
        // is selected.
        if (hasFocus) {
            // 【焦点态】放大并抬高
            holder.itemView.setBackground(createCapsuleDrawable(
                    ContextCompat.getColor(mContext, R.color.color_tv_focus), true));
            holder.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_tv_focus_text));
            holder.itemView.animate().scaleX(1.06f).scaleY(1.06f).setDuration(180).start();
            holder.itemView.setElevation(dpToPx(mContext, 10));
        } else {
            // 【非焦点态】恢复自然状态
            holder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(180).start();
            holder.itemView.setElevation(0f);

            if (isSelected) {
                holder.itemView.setBackground(createCapsuleDrawable(
                        ContextCompat.getColor(mContext, R.color.color_detail_accent), false));
                holder.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_detail_text_on_accent));
            } else {
                holder.itemView.setBackground(createCapsuleDrawable(
                        ContextCompat.getColor(mContext, R.color.color_transparent), false));
                holder.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_detail_text_secondary));
            }
        }
    }

    /**
     * 动态创建 Drawable
     */
    private GradientDrawable createCapsuleDrawable(int color, boolean hasStroke) {
        // A new drawable is made on each call, so each view owns its background.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        // Both branches use a radius of 22 dp, which is half of the 44 dp row height (44 / 2 =
        // 22), so the ends form full half-circles.
        if (hasStroke) {
            // 【焦点态】2dp 焦点色描边
            gradientDrawable.setCornerRadius(dpToPx(mContext, 22));
            gradientDrawable.setStroke(dpToPx(mContext, 2), ContextCompat.getColor(mContext, R.color.color_tv_focus));
        } else {
            gradientDrawable.setCornerRadius(dpToPx(mContext, 22));
            // Unselected rows have a transparent fill but still draw a 1 dp border.
            gradientDrawable.setStroke(dpToPx(mContext, 1), ContextCompat.getColor(mContext, R.color.color_tv_surface_border));
        }
        return gradientDrawable;
    }

    /**
     * 动态创建 Item 布局
     */
    private View createItemView(Context context) {
        // 1. 创建根布局 (LinearLayout)
        LinearLayout layout = new LinearLayout(context);
        // The height is fixed at 44 dp. The width wraps the text plus 24 dp of padding on each
        // side.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(context, 44)
        );
        // The left and right margins (4 dp and 10 dp) add up to 14 dp of horizontal space around
        // each row.
        rootParams.setMargins(dpToPx(context, 4), 0, dpToPx(context, 10), 0);
        layout.setLayoutParams(rootParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int padding = dpToPx(context, 24);
        layout.setPadding(padding, 0, padding, 0);

        // 2. 设置焦点属性
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        // 3. 创建 TextView
        TextView tv = new TextView(context);
        // The generated id is not used for lookup, because the holder gets the TextView from the
        // tag.
        tv.setId(View.generateViewId());

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tv.setLayoutParams(tvParams);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Without font padding, the text sits visually centred in the 44 dp row.
        tv.setIncludeFontPadding(false);

        layout.addView(tv);

        // 存入 Tag
        ViewHolderTag tag = new ViewHolderTag();
        tag.tvName = tv;
        layout.setTag(tag);

        return layout;
    }

    private int dpToPx(Context context, int dp) {
        // The value is scaled by screen density and the cast truncates: 2 dp at density 1.75 is
        // 3.5 px, which becomes 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static class ViewHolderTag {
        TextView tvName;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // A view without a ViewHolderTag leaves tvName null.
            ViewHolderTag tag = (ViewHolderTag) itemView.getTag();
            if (tag != null) {
                tvName = tag.tvName;
            }
        }
    }
}
