// Part of the GPUImage stand-in: what its two views share, a FrameLayout showing the GPUImage
// stand-in's frames through a filter.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.widget.FrameLayout;

abstract class GPUImageFrameView extends FrameLayout {
    final GPUImage gpuImage;

    GPUImageFrameView(Context context) {
        super(context);
        gpuImage = new GPUImage(this);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public void onPause() {
        gpuImage.onPause();
    }
}
