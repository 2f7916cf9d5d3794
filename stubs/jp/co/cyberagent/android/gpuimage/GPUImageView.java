// Stand-in for GPUImage's GPUImageView (a GLSurfaceView in the library): a FrameLayout showing
// the GPUImage stand-in's frames; saveToPictures hands the saved Bitmap to its listener.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImageView extends GPUImageFrameView {

    public GPUImageView(Context context) {
        super(context);
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.setSource(bitmap);
    }

    public void requestRender() {
        gpuImage.requestRender();
    }

    // Writes the filtered frame, turned by rotation, to Pictures/folderName/fileName.
    public void saveToPictures(String folderName, String fileName, int rotation, OnPictureSavedListener listener) {
        gpuImage.save(folderName, fileName, rotation, (picture, file) -> listener.onPictureSaved(picture));
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(Bitmap bitmap);
    }
}
