// Stand-in for GPUImageMovieWriter, the video writer filter of GPUImage forks: while recording,
// each shown frame goes through the device's MediaRecorder into an MPEG-4 file (no sound).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private MediaRecorder recorder;
    private Surface input;

    // degrees: how far players turn the video when they show it.
    public void startRecording(String outputPath, int width, int height, int degrees) {
        recorder = new MediaRecorder();
        try {
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(width * height * 4);
            recorder.setOrientationHint(degrees);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            input = recorder.getSurface();
        } catch (IOException | RuntimeException e) {
            Log.e("GPUImageMovieWriter", "cannot record " + outputPath, e);
            stopRecording();
        }
    }

    public void stopRecording() {
        if (recorder == null)
            return;
        input = null;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e("GPUImageMovieWriter", "recording not finished", e);
        }
        recorder.release();
        recorder = null;
    }

    // The frame fills the video, its middle kept.
    @Override
    protected void onDrawn(Bitmap frame) {
        if (input == null || !input.isValid())
            return;
        Canvas canvas = Build.VERSION.SDK_INT >= 23 ? input.lockHardwareCanvas() : input.lockCanvas(null);
        float scale = Math.max(canvas.getWidth() / (float) frame.getWidth(), canvas.getHeight() / (float) frame.getHeight());
        Matrix place = new Matrix();
        place.setScale(scale, scale);
        place.postTranslate((canvas.getWidth() - frame.getWidth() * scale) / 2, (canvas.getHeight() - frame.getHeight() * scale) / 2);
        canvas.drawBitmap(frame, place, null);
        input.unlockCanvasAndPost(canvas);
    }
}
