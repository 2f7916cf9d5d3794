// Stand-in for GPUImage's GPUImageFilterGroup: applies its filters in the order given.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;

import java.util.List;

/**
 * A null list throws here once drawn; GPUImage's own group takes null as empty.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        for (GPUImageFilter filter : filters)
            filter.draw(colour, place, width, height);
    }

    @Override
    protected void onDrawn(Bitmap frame) {
        for (GPUImageFilter filter : filters)
            filter.onDrawn(frame);
    }
}
