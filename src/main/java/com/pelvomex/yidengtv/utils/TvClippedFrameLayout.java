package com.pelvomex.yidengtv.utils;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * Holds a scrolling list so that a focused card that scales up and lifts is clipped to this
 * container and never draws over the views around it.
 */
public class TvClippedFrameLayout extends FrameLayout {

    public TvClippedFrameLayout(Context context) {
        super(context);
        setClipChildren(true);
        setClipToPadding(true);
        // Elevated children cast shadows outside the normal clip; the outline clip covers those.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
