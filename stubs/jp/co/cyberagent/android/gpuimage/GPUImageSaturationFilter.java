// Stand-in for GPUImage's GPUImageSaturationFilter: 0 is grey, 1 leaves the colours as they are.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float saturation;

    public GPUImageSaturationFilter() {
        this(1);
    }

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        ColorMatrix saturate = new ColorMatrix();
        saturate.setSaturation(saturation);
        colour.postConcat(saturate);
    }
}
