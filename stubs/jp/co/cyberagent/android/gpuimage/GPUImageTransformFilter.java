// Stand-in for GPUImage's GPUImageTransformFilter: the callers give 4x4 scale matrices; their x and
// y scale the frame about its centre.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float scaleX = 1;
    private float scaleY = 1;

    public void setTransform3D(float[] transform3D) {
        scaleX = transform3D[0];
        scaleY = transform3D[5];
    }

    @Override
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
        place.postScale(scaleX, scaleY, width / 2f, height / 2f);
    }
}
