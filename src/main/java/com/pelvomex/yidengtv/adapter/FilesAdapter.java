/*
 * Shows FileModel entries, files or folders, as poster cards whose views are built in code. The
 * constructor fixes Glide options sized to the card width and reads the stored host address that
 * prefixes image paths. createItemView builds a card with a poster, a quality badge, a title and a
 * year/rating row, and hands the child views to the ViewHolder through the view tag.
 * onBindViewHolder fills those views from the model and falls back to icons when there is no
 * image. useDetailPalette switches colors, padding, title size and title alignment.
 */
package com.pelvomex.yidengtv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.pelvomex.yidengtv.R;
import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.model.FileModel;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.HomeContentSort;
import com.pelvomex.yidengtv.utils.MediaQualityUtils;
import com.pelvomex.yidengtv.utils.StringManage;
import com.pelvomex.yidengtv.utils.TvSessionManager;

import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {

    /**
     * Stored exactly as passed, without a copy, and may be null, in which case the adapter shows
     * no items.
     */
    public List<FileModel> mList;
    private OnItemClickListener mListener;
    /**
     * Built once in the constructor, so this instance never sees a host address stored later.
     */
    private final String imageBaseUrl;
    private final RequestOptions posterRequestOptions;
    /**
     * Fixed card width in pixels. The poster height and the Glide decode size are both derived
     * from it.
     */
    private final int itemWidthPx;
    private final boolean useDetailPalette;

    private static final int CARD_CORNER_RADIUS_DP = 14;

    public FilesAdapter(Context context, List<FileModel> mList, int itemWidthPx) {
        this(context, mList, itemWidthPx, false);
    }

    public FilesAdapter(Context context, List<FileModel> mList, int itemWidthPx, boolean useDetailPalette) {
        this.mList = mList;
        this.itemWidthPx = itemWidthPx;
        this.useDetailPalette = useDetailPalette;
        int cornerRadiusPx = dpToPx(context, CARD_CORNER_RADIUS_DP);
        // The decode target is the card width minus 8dp on each side, at a 2:3 ratio. For a 200px
        // card at density 2 this gives 168px wide and 252px tall.
        int imageWidthPx = itemWidthPx - dpToPx(context, 8) * 2;
        // The image is center-cropped before its corners are rounded, so the rounding applies to
        // the visible area. RGB_565 uses half the memory per pixel of ARGB_8888, and caching ALL
        // keeps both the source and the transformed result on disk.
        this.posterRequestOptions = new RequestOptions()
                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(cornerRadiusPx)))
                .format(DecodeFormat.PREFER_RGB_565)
                .override(imageWidthPx, (int) (imageWidthPx * 1.5f))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_gallery);
        // The host is read from stored preferences once, when the adapter is constructed.
        String hostIPAddress = DataHelper.GetData(context, G.SPFile, G.HostIp);
        this.imageBaseUrl = new ApiUrlManage(hostIPAddress).GetHostUrl();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<FileModel> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = createItemView(parent.getContext());
        ViewHolder holder = new ViewHolder(view);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Set once at creation because it does not depend on the bound item. Cancelling first
        // stops a running scale from fighting the new one when focus moves quickly. The 18dp
        // elevation raises the focused card above its neighbors.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate().cancel();
            v.animate()
                    .scaleX(hasFocus ? 1.07f : 1f)
                    .scaleY(hasFocus ? 1.07f : 1f)
                    .setDuration(180)
                    .start();
            v.setElevation(hasFocus ? dpToPx(v.getContext(), 18) : 0f);
        });
        view.setOnClickListener(v -> {
            // The position is read at click time and ignored when it is NO_POSITION.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && mListener != null) {
                mListener.onItemClick(adapterPosition, mList.get(adapterPosition));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileModel model = mList.get(position);
        String fileName = model.files_name;
        // A non-empty FileNameWithoutExt wins. Otherwise only the last extension is removed, and
        // only when the dot is not the first character. So "a.b.mkv" becomes "a.b", while
        // ".hidden" stays whole.
        if (model.FileNameWithoutExt != null && !model.FileNameWithoutExt.isEmpty()) {
            fileName = model.FileNameWithoutExt;
        } else if (fileName != null && fileName.lastIndexOf(".") > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        holder.tvTitle.setText(fileName);
        String quality = MediaQualityUtils.getQualityLabel(model);
        holder.tvQuality.setText(quality);
        // The badge is removed from layout when there is no quality label.
        holder.tvQuality.setVisibility(TextUtils.isEmpty(quality) ? View.GONE : View.VISIBLE);
        String release = TextUtils.isEmpty(model.release_date) ? "" : model.release_date;
        // Keeps the first four characters, so "2021-05-03" shows "2021". Shorter values are shown
        // whole, and a missing date shows nothing.
        String year = release.length() > 4 ? release.substring(0, 4) : release;
        holder.tvYear.setText(year);
        String rating = HomeContentSort.displayRating(model);
        // The rating always stays visible and shows a fixed placeholder when there is no rating.
        holder.tvRating.setVisibility(View.VISIBLE);
        holder.tvRating.setText(TextUtils.isEmpty(rating) ? "暂无评分" : "评分 " + rating);
        String img = model.files_img;
        // poster_path takes priority over files_img.
        if (StringManage.isNotNullAndEmty(model.poster_path)) {
            img = model.poster_path;
        }
        if (StringManage.isNotNullAndEmty(img)) {
            // The path is appended directly to the base URL, with no separator added.
            String imgUrl = imageBaseUrl + img;
            Glide.with(holder.itemView.getContext())
                    .load(TvSessionManager.createGlideUrl(holder.itemView.getContext(), imgUrl))
                    .apply(posterRequestOptions)
                    .into(holder.ivPoster);
        } else {
            // Clearing cancels any pending load on a recycled view, so an earlier poster cannot
            // arrive after the fallback icon is set.
            Glide.with(holder.itemView.getContext()).clear(holder.ivPoster);
            holder.ivPoster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.ivPoster.setImageResource(model.isFolder ? R.drawable.ic_tv_folder : android.R.drawable.ic_menu_gallery);
        }
        if (StringManage.isNotNullAndEmty(img)) {
            // Restores cropping, because a recycled view may still have CENTER_INSIDE from a
            // fallback bind.
            holder.ivPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    private View createItemView(Context context) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        // The poster is 1.5 times the inner width. A 180px card at density 1 with 6dp padding
        // gives (180 - 12) * 1.5 = 252px.
        int padding = dpToPx(context, useDetailPalette ? 8 : 6);
        int posterHeightPx = (int) ((itemWidthPx - padding * 2) * 1.5f);
        item.setLayoutParams(new LinearLayout.LayoutParams(itemWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setPadding(padding, padding, padding, padding);
        // The state list swaps between the focused and plain borders on its own, without code in
        // the focus listener.
        item.setBackground(createCardStateBackground(context));

        RelativeLayout posterLayout = new RelativeLayout(context);
        posterLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                posterHeightPx
        ));
        item.addView(posterLayout);

        ImageView ivPoster = new ImageView(context);
        ivPoster.setId(View.generateViewId());
        ivPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivPoster.setContentDescription("海报图片");
        ivPoster.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        posterLayout.addView(ivPoster);

        TextView tvQuality = new TextView(context);
        tvQuality.setTextColor(ContextCompat.getColor(context, R.color.color_quality_badge_text));
        tvQuality.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvQuality.setTypeface(tvQuality.getTypeface(), android.graphics.Typeface.BOLD);
        tvQuality.setGravity(Gravity.CENTER);
        tvQuality.setIncludeFontPadding(false);
        tvQuality.setPadding(dpToPx(context, 8), dpToPx(context, 4), dpToPx(context, 8), dpToPx(context, 4));
        tvQuality.setBackground(createQualityBadgeBackground(context));
        RelativeLayout.LayoutParams qualityParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        qualityParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        qualityParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        qualityParams.setMargins(dpToPx(context, 8), dpToPx(context, 8), 0, 0);
        // Added after the poster in the same RelativeLayout, so the badge draws on top of the
        // image in its top-start corner.
        posterLayout.addView(tvQuality, qualityParams);

        TextView tvTitle = new TextView(context);
        tvTitle.setId(View.generateViewId());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(context, 7);
        tvTitle.setLayoutParams(titleParams);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setMaxLines(1);
        tvTitle.setTextColor(ContextCompat.getColor(context, useDetailPalette ? R.color.color_detail_text_primary : R.color.color_text_primary));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, useDetailPalette ? 14 : 15);
        tvTitle.setGravity(useDetailPalette ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        item.addView(tvTitle);

        LinearLayout metaLayout = new LinearLayout(context);
        metaLayout.setOrientation(LinearLayout.HORIZONTAL);
        metaLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.topMargin = dpToPx(context, 3);
        metaLayout.setLayoutParams(metaParams);

        TextView tvYear = new TextView(context);
        tvYear.setTextColor(ContextCompat.getColor(context,
                useDetailPalette ? R.color.color_detail_text_subtle : R.color.color_detail_text_secondary));
        tvYear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvYear.setSingleLine(true);
        // Zero width with weight 1 lets the year take the leftover space, which pushes the rating
        // to the end of the row.
        LinearLayout.LayoutParams yearParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        metaLayout.addView(tvYear, yearParams);

        TextView tvRating = new TextView(context);
        tvRating.setId(View.generateViewId());
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvRating.setLayoutParams(ratingParams);
        tvRating.setTextColor(ContextCompat.getColor(context,
                useDetailPalette ? R.color.color_detail_accent : R.color.color_yellow));
        tvRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvRating.setTypeface(tvRating.getTypeface(), android.graphics.Typeface.BOLD);
        tvRating.setSingleLine(true);
        // The minimum width keeps the rating column steady across cards, whatever the rating text
        // length.
        tvRating.setMinWidth(dpToPx(context, 58));
        tvRating.setGravity(Gravity.END);
        metaLayout.addView(tvRating);

        item.addView(metaLayout);

        // Child views are handed to the ViewHolder through the tag
        ViewHolderTag tag = new ViewHolderTag();
        tag.ivPoster = ivPoster;
        tag.tvTitle = tvTitle;
        tag.tvYear = tvYear;
        tag.tvRating = tvRating;
        tag.tvQuality = tvQuality;
        item.setTag(tag);
        return item;
    }

    private int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    private GradientDrawable createCardBackground(Context context, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        // With the detail palette the fill and the unfocused border are transparent, so only a
        // focused card shows a frame.
        drawable.setColor(ContextCompat.getColor(context, useDetailPalette ? R.color.color_transparent : R.color.color_detail_surface));
        drawable.setStroke(
                dpToPx(context, focused ? 3 : 1),
                ContextCompat.getColor(context, focused ? R.color.color_tv_focus :
                        (useDetailPalette ? R.color.color_transparent : R.color.color_tv_surface_border))
        );
        drawable.setCornerRadius(dpToPx(context, CARD_CORNER_RADIUS_DP));
        return drawable;
    }

    private StateListDrawable createCardStateBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        // Order matters, because StateListDrawable uses the first state that matches. The empty
        // state set matches everything, so if it came first the focused look would never appear.
        drawable.addState(new int[]{android.R.attr.state_focused}, createCardBackground(context, true));
        drawable.addState(new int[]{}, createCardBackground(context, false));
        return drawable;
    }

    private GradientDrawable createQualityBadgeBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(context, R.color.color_quality_badge));
        drawable.setCornerRadius(dpToPx(context, 6));
        return drawable;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvYear;
        TextView tvRating;
        TextView tvQuality;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Only views from createItemView carry this tag. For any other view the fields stay
            // null.
            ViewHolderTag tag = (ViewHolderTag) itemView.getTag();
            if (tag != null) {
                ivPoster = tag.ivPoster;
                tvTitle = tag.tvTitle;
                tvYear = tag.tvYear;
                tvRating = tag.tvRating;
                tvQuality = tag.tvQuality;
            }
        }
    }

    private static class ViewHolderTag {
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvYear;
        TextView tvRating;
        TextView tvQuality;
    }

    /**
     * Receives the adapter position at click time together with the item at that position.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, FileModel item);
    }
}
