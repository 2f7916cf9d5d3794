// Stand-in for GPUImage's GPUImage (jp.co.cyberagent.android.gpuimage, a GL renderer with native
// code): draws the picture or the camera's latest preview frame through the filter into an
// ImageView, and saves it. Where the camera gives no frames (Robolectric's), a mid-grey frame.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImage {
    private static final int MID_GREY = 0xFF808080;

    // The camera's preview runs only into a target; this one lies under the screen.
    private final TextureView previewTarget;
    private final ImageView screen;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap source;
    private boolean paused;

    GPUImage(ViewGroup parent) {
        ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewTarget = new TextureView(parent.getContext());
        parent.addView(previewTarget, fill);
        screen = new ImageView(parent.getContext());
        screen.setScaleType(ImageView.ScaleType.CENTER_CROP);
        parent.addView(screen, fill);
    }

    // Starts the preview; each frame is turned by degrees (clockwise), then flipped as asked.
    public void setUpCamera(final Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final Matrix turn = new Matrix();
        turn.postRotate(degrees);
        turn.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        boolean sideways = degrees % 180 != 0;
        Bitmap grey = Bitmap.createBitmap(sideways ? size.height : size.width, sideways ? size.width : size.height, Bitmap.Config.ARGB_8888);
        grey.eraseColor(MID_GREY);
        paused = false;
        setSource(grey);
        camera.setPreviewCallback((data, c) -> {
            if (paused)
                return;
            Bitmap frame = fromNv21(data, size.width, size.height);
            setSource(Bitmap.createBitmap(frame, 0, 0, size.width, size.height, turn, true));
        });
        if (previewTarget.isAvailable()) {
            startPreview(camera, previewTarget.getSurfaceTexture());
            return;
        }
        previewTarget.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                startPreview(camera, texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    // The camera may be released before its target is there.
    private static void startPreview(Camera camera, SurfaceTexture target) {
        try {
            camera.setPreviewTexture(target);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("GPUImage", "no preview", e);
        }
    }

    // The preview's frames come as NV21: a plane of lightness, then V and U for each 2x2 pixels.
    private static Bitmap fromNv21(byte[] data, int width, int height) {
        int[] colours = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int light = data[y * width + x] & 0xFF;
                int vu = width * height + y / 2 * width + (x & ~1);
                int v = (data[vu] & 0xFF) - 128;
                int u = (data[vu + 1] & 0xFF) - 128;
                colours[y * width + x] = 0xFF000000 | channel(light + 1.402f * v) << 16
                        | channel(light - 0.344f * u - 0.714f * v) << 8 | channel(light + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(colours, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    // Without a picture or camera, a mid-grey frame of the view's size.
    public Bitmap getBitmapWithFilterApplied() {
        Bitmap frame = source;
        if (frame == null) {
            frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            frame.eraseColor(MID_GREY);
        }
        int width = frame.getWidth(), height = frame.getHeight();
        ColorMatrix colour = new ColorMatrix();
        Matrix place = new Matrix();
        filter.draw(colour, place, width, height);
        // Each pixel of the result is taken from where the placing puts it, then coloured.
        float[] c = colour.getArray();
        Matrix back = new Matrix();
        place.invert(back);
        float[] m = new float[9];
        back.getValues(m);
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        frame.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = (int) Math.floor(m[0] * (x + 0.5f) + m[1] * (y + 0.5f) + m[2]);
                int sy = (int) Math.floor(m[3] * (x + 0.5f) + m[4] * (y + 0.5f) + m[5]);
                if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                    out[y * width + x] = 0xFF000000;
                    continue;
                }
                int p = in[sy * width + sx];
                float r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF, a = p >>> 24;
                out[y * width + x] = channel(c[15] * r + c[16] * g + c[17] * b + c[18] * a + c[19]) << 24
                        | channel(c[0] * r + c[1] * g + c[2] * b + c[3] * a + c[4]) << 16
                        | channel(c[5] * r + c[6] * g + c[7] * b + c[8] * a + c[9]) << 8
                        | channel(c[10] * r + c[11] * g + c[12] * b + c[13] * a + c[14]);
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    void setSource(Bitmap source) {
        this.source = source;
        requestRender();
    }

    void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        requestRender();
    }

    void requestRender() {
        if (source == null)
            return;
        Bitmap frame = getBitmapWithFilterApplied();
        screen.setImageBitmap(frame);
        filter.onDrawn(frame);
    }

    // Frames that still come after a pause are not shown.
    void onPause() {
        paused = true;
    }

    interface Saved {
        void saved(Bitmap picture, File file);
    }

    // Off the main thread: the filtered frame, turned by rotation degrees when not 0, is written as
    // JPEG to Pictures/folderName/fileName; then, on the main thread, done gets it and the file.
    void save(String folderName, String fileName, int rotation, Saved done) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap picture = getBitmapWithFilterApplied();
            if (rotation != 0) {
                Matrix turn = new Matrix();
                turn.postRotate(rotation);
                picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true);
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName + "/" + fileName);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                Log.e("GPUImage", "cannot write " + file, e);
                return;
            }
            Bitmap saved = picture;
            main.post(() -> done.saved(saved, file));
        }).start();
    }
}
