// Stand-in for GPUImage's GPUImageHueFilter: turns the hue by the given degrees, keeping the
// lightness (the hue rotation of SVG's feColorMatrix).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

/**
 * Turns the hue with an Android ColorMatrix, unlike GPUImage, whose filter rotates hue in YIQ
 * space in a GL shader.
 */
public class GPUImageHueFilter extends GPUImageFilter {
    private float hue;

    public GPUImageHueFilter(float hue) {
        this.hue = hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        float c = (float) Math.cos(Math.toRadians(hue));
        float s = (float) Math.sin(Math.toRadians(hue));
        colour.postConcat(new ColorMatrix(new float[]{
                .213f + c * .787f - s * .213f, .715f - c * .715f - s * .715f, .072f - c * .072f + s * .928f, 0, 0,
                .213f - c * .213f + s * .143f, .715f + c * .285f + s * .140f, .072f - c * .072f - s * .283f, 0, 0,
                .213f - c * .213f - s * .787f, .715f - c * .715f + s * .715f, .072f + c * .928f + s * .072f, 0, 0,
                0, 0, 0, 1, 0}));
    }
}
