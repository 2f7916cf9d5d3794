// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves for
// androidx: the viewer's picture view, showing the whole picture centred, without pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
