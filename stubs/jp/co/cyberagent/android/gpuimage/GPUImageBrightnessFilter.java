// Stand-in for GPUImage's GPUImageBrightnessFilter: adds brightness (-1..1 of full scale) to the
// colours.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float brightness;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        float add = brightness * 255;
        colour.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, add,
                0, 1, 0, 0, add,
                0, 0, 1, 0, add,
                0, 0, 0, 1, 0}));
    }
}
