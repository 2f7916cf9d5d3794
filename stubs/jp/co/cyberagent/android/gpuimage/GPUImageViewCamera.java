// Stand-in for GPUImageViewCamera, a camera view of a GPUImage fork: like the GPUImageView
// stand-in, but saveToPictures hands the saved File to its listener.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import java.io.File;

public class GPUImageViewCamera extends GPUImageFrameView {

    public GPUImageViewCamera(Context context) {
        super(context);
    }

    // Writes the filtered frame, turned by rotation, to Pictures/folderName/fileName.
    public void saveToPictures(String folderName, String fileName, int rotation, OnPictureSavedListener listener) {
        gpuImage.save(folderName, fileName, rotation, (picture, file) -> listener.onPictureSaved(file));
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }
}
