// Stand-in for GPUImage's GPUImageContrastFilter: stretches the colours away from mid-grey by
// contrast (1 leaves them as they are).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageContrastFilter extends GPUImageFilter {
    private float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        float add = 127.5f * (1 - contrast);
        colour.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, add,
                0, contrast, 0, 0, add,
                0, 0, contrast, 0, add,
                0, 0, 0, 1, 0}));
    }
}
