/*
 * Shows SecondCategory names using the item_second_category layout, with one selected position
 * drawn with a tag background and white text. All other rows have no background and the primary
 * text colour. A click reports the row to the listener, records it as selected, and rebinds the
 * whole list.
 */
package com.pelvomex.yidengtv.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvomex.yidengtv.R;
import com.pelvomex.yidengtv.model.SecondCategory;

import java.util.List;

public class SecondCategoryAdapter extends RecyclerView.Adapter<SecondCategoryAdapter.ViewHolder> {

    private List<SecondCategory> mList;
    private OnItemClickListener mListener;
    private int mSelectedPos = 0; // 默认选中第一个

    public interface OnItemClickListener {
        void onItemClick(int position, SecondCategory item);
    }

    /**
     * The list is held by reference and must not be null, because getItemCount calls size() on it.
     */
    public SecondCategoryAdapter(List<SecondCategory> list) {
        this.mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_second_category, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        SecondCategory item = mList.get(position);
        holder.tvName.setText(item.getName());

        // 设置选中样式
        if (position == mSelectedPos) {
            holder.tvName.setBackgroundResource(R.drawable.bg_selected_tag); // 背景
            holder.tvName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
        } else {
            // Resource 0 clears the background, which a recycled view may still carry from being
            // selected.
            holder.tvName.setBackgroundResource(0); // 背景
            holder.tvName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.color_text_primary));
        }


        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // The position and item are captured at bind time. The listener runs before the
                // selection is updated.
                mListener.onItemClick(position, item);
            }
            // 更新选中状态
            mSelectedPos = position;
            // A full rebind is needed because the old selected index is not kept, so there is no
            // single row to refresh.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated layout must contain a TextView with id tv_name.
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
