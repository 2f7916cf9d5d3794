// Stand-in for GPUImage's GPUImageFilter (jp.co.cyberagent.android.gpuimage, a GL renderer with
// native code): a filter that passes each frame on as it is; the filters below change it.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageFilter {

    // Adds this filter's change to the colour and the placing of a width x height frame.
    protected void draw(ColorMatrix colour, Matrix place, int width, int height) {
    }

    // Gets each shown frame once every filter has changed it.
    protected void onDrawn(Bitmap frame) {
    }
}
