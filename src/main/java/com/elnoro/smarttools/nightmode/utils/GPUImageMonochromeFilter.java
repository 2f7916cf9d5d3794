package com.elnoro.smarttools.nightmode.utils;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * GPUImage's monochrome filter, for the GPUImage stand-in: the picture's lightness tinted by color
 * as an overlay (dark towards black, mid-lightness in the colour, light towards white), mixed
 * with the picture by intensity (0 leaves it as it is). The stand-in works with one colour matrix,
 * so the overlay is the straight line through those three points: 2 * lightness + colour - 1,
 * cut to 0..1.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    private static final float[] LIGHTNESS = {0.2125f, 0.7154f, 0.0721f};

    private float intensity;
    private float[] color = {1f, 1f, 1f, 1f};

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        float[] tint = new float[20];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                tint[row * 5 + column] = intensity * 2 * LIGHTNESS[column] + (row == column ? 1 - intensity : 0);
            }
            tint[row * 5 + 4] = intensity * (color[row] - 1) * 255;
        }
        tint[18] = 1;
        colour.postConcat(new ColorMatrix(tint));
    }
}
