// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves for
// androidx: the viewer's picture view, showing the whole picture centred, without pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float tapX, tapY;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    // A tap reports where it fell, as fractions of the view's width and height.
    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        setOnClickListener(v -> listener.onPhotoTap(this, tapX / Math.max(1, getWidth()), tapY / Math.max(1, getHeight())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapX = event.getX();
        tapY = event.getY();
        return super.onTouchEvent(event);
    }

    public interface OnPhotoTapListener {
        void onPhotoTap(ImageView view, float x, float y);
    }
}
