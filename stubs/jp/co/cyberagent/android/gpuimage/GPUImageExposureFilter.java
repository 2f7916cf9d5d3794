// Stand-in for GPUImage's GPUImageExposureFilter: multiplies the colours by 2^exposure.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        float factor = (float) Math.pow(2, exposure);
        ColorMatrix scale = new ColorMatrix();
        scale.setScale(factor, factor, factor, 1);
        colour.postConcat(scale);
    }
}
