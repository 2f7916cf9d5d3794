// Stand-in for GPUImage's GPUImageView (a GLSurfaceView in the library): a FrameLayout showing
// the GPUImage stand-in's frames; saveToPictures hands the saved Bitmap to its listener.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

public class GPUImageView extends FrameLayout {
    private final GPUImage gpuImage;

    public GPUImageView(Context context) {
        super(context);
        gpuImage = new GPUImage(this);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.setSource(bitmap);
    }

    public void requestRender() {
        gpuImage.requestRender();
    }

    public void onPause() {
        gpuImage.onPause();
    }

    // Writes the filtered frame, turned by rotation, to Pictures/folderName/fileName.
    public void saveToPictures(String folderName, String fileName, int rotation, OnPictureSavedListener listener) {
        gpuImage.save(folderName, fileName, rotation, (picture, file) -> listener.onPictureSaved(picture));
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(Bitmap bitmap);
    }
}
