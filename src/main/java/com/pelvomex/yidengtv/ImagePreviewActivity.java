/*
 * Shows full-screen pictures from the shared list G.shareFileList, starting at the index passed in
 * the "image_index" extra. D-pad left and right step to the nearest entry of type "图片", and the
 * menu key turns the current picture by a quarter turn. Each URL joins the stored host address
 * with an encoded upload path and is loaded through Glide. currentIndex and currentRotation are
 * shared by the key handlers and loadImage, which resets the angle for every new picture.
 */
package com.pelvomex.yidengtv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.pelvomex.yidengtv.base.G;
import com.pelvomex.yidengtv.model.FileModel;
import com.pelvomex.yidengtv.utils.ApiUrlManage;
import com.pelvomex.yidengtv.utils.DataHelper;
import com.pelvomex.yidengtv.utils.SafeToast;
import com.pelvomex.yidengtv.utils.StringManage;
import com.pelvomex.yidengtv.utils.TvSessionManager;

import java.util.List;

public class ImagePreviewActivity extends AppCompatActivity {

    private ImageView imageView;

    private List<FileModel> imageList;
    private int currentIndex = 0;

    private float currentRotation = 0f;

    private ApiUrlManage mApiUrlManage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is read once here, so every image URL this screen builds uses the address saved
        // at launch.
        final String host_ip = DataHelper.GetData(ImagePreviewActivity.this, G.SPFile, G.HostIp);
        mApiUrlManage = new ApiUrlManage(host_ip);

        // The default is 0 when the extra is missing, and an out-of-range value leaves the view
        // blank because loadImage returns early.
        currentIndex = getIntent().getIntExtra("image_index", 0);

        // A null list makes loadImage and both step methods return at once, with no toast.
        imageList = G.shareFileList;

        imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        imageView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_player_background));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        setContentView(imageView);

        loadImage(currentIndex);
    }

    /**
     * There is no type check here, so the starting index shows whatever entry it points at, and an
     * invalid index or empty list leaves the view and angle unchanged.
     */
    private void loadImage(int index) {
        if (imageList == null || imageList.isEmpty() || index < 0 || index >= imageList.size()) {
            return;
        }

        FileModel fileModel = imageList.get(index);

        // The angle is set directly rather than animated, so a new picture never inherits the
        // previous one's turn.
        currentRotation = 0f;
        imageView.setRotation(currentRotation);

        // The path is "/Uploads" + route + files_rel_name with no separator added, so route must
        // carry its own slashes; only this path is encoded, never the host part.
        String imageUrl = mApiUrlManage.GetHostUrl() +
                StringManage.urlEncodeStandard("/Uploads" + fileModel.route + fileModel.files_rel_name);

        // Glide.with(this) ties the request to this activity's lifecycle.
        Glide.with(this)
                .load(TvSessionManager.createGlideUrl(this, imageUrl))
                .into(imageView);
    }

    private void showPrevImage() {
        if (imageList == null) return;

        // Entries whose type is not "图片" are skipped, so the list may mix file kinds; the toast
        // appears only when no earlier image exists. An index past the end starts at the last one.
        for (int i = Math.min(currentIndex, imageList.size()) - 1; i >= 0; i--) {
            if ("图片".equals(imageList.get(i).type)) {
                currentIndex = i;
                loadImage(currentIndex);
                return;
            }
        }

        SafeToast.show(this, "已经是第一张图片了", Toast.LENGTH_SHORT);
    }

    private void showNextImage() {
        if (imageList == null) return;

        // currentIndex changes only when a later image is found; otherwise it stays put and the
        // toast is shown.
        for (int i = currentIndex + 1; i < imageList.size(); i++) {
            if ("图片".equals(imageList.get(i).type)) {
                currentIndex = i;
                loadImage(currentIndex);
                return;
            }
        }

        SafeToast.show(this, "已经是最后一张图片了", Toast.LENGTH_SHORT);
    }

    private void rotateImage() {
        // The angle cycles 0, 90, 180, 270, then (270 + 90) % 360 = 0, so it stays below 360.
        currentRotation = (currentRotation + 90f) % 360f;
        imageView.animate()
                .rotation(currentRotation)
                .setDuration(250)
                .start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled keys return true so the system does not act on them too, and all other keys fall
        // through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showPrevImage();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showNextImage();
                return true;
            case KeyEvent.KEYCODE_MENU:
                rotateImage();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
