/*
 * Turns the player's video surface by a user-set angle and shrinks it on quarter turns so the
 * turned frame fits the original bounds. The angle is stored by setUserRotationDegrees and applied
 * by applyVideoRotation, which is posted both after each new angle and after every layout change
 * of the surface, so size changes reapply it.
 */
package com.pelvomex.yidengtv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.media3.ui.PlayerView;

public class RotatablePlayerView extends PlayerView {

    private int userRotationDegrees = 0;

    public RotatablePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View videoSurfaceView = getVideoSurfaceView();
        if (videoSurfaceView != null) {
            videoSurfaceView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                        oldLeft, oldTop, oldRight, oldBottom) ->
                    v.post(this::applyVideoRotation));
        }
    }

    public void setUserRotationDegrees(int degrees) {
        // Negative input is folded into range: -90 becomes ((-90 % 360) + 360) % 360 = 270.
        userRotationDegrees = ((degrees % 360) + 360) % 360;
        post(this::applyVideoRotation);
    }

    private void applyVideoRotation() {
        View videoSurfaceView = getVideoSurfaceView();
        if (videoSurfaceView == null) {
            return;
        }

        int width = videoSurfaceView.getWidth();
        int height = videoSurfaceView.getHeight();
        // Before the first layout the size is zero; the layout listener retries once it is known.
        if (width == 0 || height == 0) {
            return;
        }

        float scale = 1f;
        if (userRotationDegrees % 180 != 0) {
            // A 1920x1080 surface at 90 degrees gets min(1.78, 0.5625) = 0.5625, so the turned
            // frame is 1080 tall and fits.
            scale = Math.min((float) width / height, (float) height / width);
        }

        videoSurfaceView.setPivotX(width / 2f);
        videoSurfaceView.setPivotY(height / 2f);
        videoSurfaceView.setRotation(userRotationDegrees);
        videoSurfaceView.setScaleX(scale);
        videoSurfaceView.setScaleY(scale);
    }
}
