/*
 * Photo editing screen. It loads an image, either from a URI restored from saved state or from a
 * FileManager path chosen by position. It shows the image in a GPUImageView through a chain of
 * brightness, contrast, saturation and hue filters, and one seek bar drives whichever filter
 * button is selected. Crop passes the current URI to UCrop and reloads the returned image into a
 * new view under the same filter group. Save renders the filtered bitmap in a background AsyncTask
 * and writes it as a JPEG; on the UI thread it then writes a second copy, registers it and returns
 * RESULT_OK. Per-filter progress, the selected button and the source URI survive recreation
 * through the instance state bundle.
 */
package com.elnoro.smarttools.gps_stamp;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.gps_stamp.utils.GPUImageFilterTools;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class EditActivity extends AppCompatActivity {

    /**
     * One group is shared by every GPUImageView that setBitmap creates, so filter settings carry
     * over when the image is reloaded after a crop.
     */
    private GPUImageFilterGroup mFilter;
    private Bitmap originalBitmap;
    private TextView btnBrightness, btnContrast, btnSaturation, btnHue, btnCrop;
    private SeekBar seekBar;

    private GPUImageView img;
    private GPUImageFilterTools.FilterAdjuster brightnessFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster contrastFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster saturationFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster hueFilterAdjuster;
    private Uri sourceUri;

    /**
     * Last seek bar position for each filter. It is shown again when that filter's button is
     * selected and is kept in onSaveInstanceState. The initial values match the resetValue each
     * button sets.
     */
    private  int  brightnessProgress =50;
    private   int contrastProgress=25;
    private int  saturationProgress =50;
    private int hueProgress  =0;
    /**
     * 0 brightness, 1 contrast, 2 saturation, 3 hue; read after recreation to click the same
     * button again.
     */
    private int selectedButtonTag =0;

    /**
     * Index into FileManager's list, taken from the "pos" extra; it is used only when no source
     * URI was restored.
     */
    private int position;
    private RelativeLayout layRoot;
    private View layProgress;

    /**
     * Display size in pixels, read once in onCreate before any image is placed.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Seek bar value that the refresh button restores; each filter button sets its own default
     * here.
     */
    private int resetValue;


    private void connectViews( ){
        btnBrightness =findViewById(R.id.btnBrightness);
        btnContrast = findViewById(R.id.btnContrast);
        btnSaturation = findViewById(R.id.btnSaturation);
        btnHue= findViewById(R.id.btnHue);
        btnCrop = findViewById(R.id.btnCrop);
        seekBar =  findViewById(R.id.seekBar);
        layRoot= findViewById(R.id.layRoot);
        layProgress=findViewById(R.id.layProgress);


    }

    /**
     * The image is decoded at full size through the content resolver. BitmapFactory returns null
     * for data it cannot decode, while a target that cannot be opened throws
     * FileNotFoundException.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, null);
    }



    /**
     * Besides wiring the buttons, this loads the first image. It must therefore run after
     * connectViews and after mFilter is built, because setBitmap attaches mFilter to the new view.
     */
    private void initListeners() {
        findViewById(R.id.btnBackToCamera).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Timestamp to the second plus .jpg; the same name is used for both copies written
            // during one save.
            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
            // Rotation 0 makes SaveTask write the filtered bitmap unrotated into the Pictures
            // subfolder named by folder_name. This listener runs only after that write succeeded,
            // and it runs on the UI thread.
            saveToPictures(getString(R.string.folder_name), fileName, 0, new GPUImageView.OnPictureSavedListener() {
                @Override
                public void onPictureSaved(Bitmap bitmap) {
                    // A second copy of the same bitmap goes to the folder_name_gps_stamp
                    // subfolder, and this copy is the one registered with FileManager and the
                    // media store.
                    File f= new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), getString(R.string.folder_name_gps_stamp)+"/" + fileName);
                    //create the parent directory if it is missing
                    f.getParentFile().mkdirs();
                    //write the file to device
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(EditActivity.this, "Failed to save the photo", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Reached only when this second copy was written.
                    FileManager.getInstance().addPhoto(f);

                    try {
                        ContentValues values = new ContentValues();

                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DESCRIPTION,getString(R.string.app_name));
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

                        // BUCKET_ID is the hash of the lower-cased album folder path. Any failure of
                        // the insert is ignored, so the activity still returns RESULT_OK.
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, f.getParent().toLowerCase(Locale.US).hashCode());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getParentFile().getName());

                        // The raw _data column stores the absolute path, so the media store entry
                        // points at this file.
                        values.put("_data", f.getAbsolutePath());


                        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } catch (Exception e) {
                    }



                    setResult(RESULT_OK);
                    onBackPressed();
                }
            });
        });
        // Moves the bar back to the current button's default, and the seek bar listener then
        // applies that value to the filter.
        findViewById(R.id.btnRefresh).setOnClickListener(v -> seekBar.setProgress(resetValue));
        try {
           // A URI restored from saved state, which may be a crop result, takes precedence over
           // the position-based file.
           if(sourceUri==null) {
               sourceUri=FileProvider.getUriForFile(this,"com.elnoro.smarttools.provider",new File(FileManager.getInstance().getPath(position)));

           }
             // If opening fails, no image view is added and the user is told. A null bitmap
             // from an undecodable stream is ignored by setBitmap.
             originalBitmap = decodeUri(sourceUri);
            setBitmap(originalBitmap);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the photo", Toast.LENGTH_LONG).show();
        }
        // Each filter button selects itself and clears the other three, so the seek bar listener
        // finds exactly one selected. Setting the bar to the stored progress shows that filter's
        // own value instead of the previous filter's.
        btnBrightness.setOnClickListener(v -> {
            btnBrightness.setSelected(true);
            btnContrast.setSelected(false);
            btnSaturation.setSelected(false);
            btnHue.setSelected(false);
            resetValue=50;
            seekBar.setProgress(brightnessProgress);
            selectedButtonTag=0;

        });
        btnContrast.setOnClickListener(v -> {
            btnBrightness.setSelected(false);
            btnContrast.setSelected(true);
            btnSaturation.setSelected(false);
            btnHue.setSelected(false);
            resetValue=25;
            seekBar.setProgress(contrastProgress);
            selectedButtonTag=1;
        });
        btnSaturation.setOnClickListener(v -> {
            btnBrightness.setSelected(false);
            btnContrast.setSelected(false);
            btnSaturation.setSelected(true);
            btnHue.setSelected(false);
            resetValue=50;
            seekBar.setProgress(saturationProgress);
            selectedButtonTag=2;

        });
        btnHue.setOnClickListener(v -> {
            btnBrightness.setSelected(false);
            btnContrast.setSelected(false);
            btnSaturation.setSelected(false);
            btnHue.setSelected(true);
            resetValue= 0;
            seekBar.setProgress(hueProgress);
            selectedButtonTag=3;

        });

        // The crop output goes to a fixed file in the external storage root and is overwritten on
        // every crop. UCrop delivers the result to onActivityResult with UCrop.REQUEST_CROP.
        btnCrop.setOnClickListener(v -> {
            Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg"));
            UCrop.Options options = new UCrop.Options();

            options.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            options.setToolbarColor(ContextCompat.getColor(getApplicationContext(),R.color.colorAccent));
            options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),R.color.colorAccent));



            UCrop.of(sourceUri, destinationUri)
                    .withOptions(options)
                    .start(EditActivity.this);
        });
    }

    /**
     * The image view is replaced rather than reused. A new GPUImageView is inserted at index 0, so
     * it sits beneath the layout's other children, and it is sized to fit and centered. A null
     * bitmap is ignored and any current view stays.
     */
    private void setBitmap(Bitmap bitmap) {
        if(bitmap==null) return;

        // fit the image to the screen keeping its aspect ratio, centered
        float bw = bitmap.getWidth() / 2;
        float bh = bitmap.getHeight() / 2;

        // The half sizes only feed ratios. Portrait example: screen 1080x1920 and bitmap 4000x3000
        // give bw 2000 and bh 1500, so width is 1080, height is 1080/2000*1500 = 810 and y is
        // (1920-810)/2 = 555. In landscape the height is fixed to the screen and the width scales
        // instead. x or y is clamped to 0 when the scaled side is larger than the screen.
        float neww = 0, newH = 0;
        float x = 0, y = 0;
        if (screenWidth > screenHeight) {
            newH = screenHeight;
            neww = screenHeight / bh * bw;
            x = (screenWidth - neww) / 2;
            if (x < 0) {
                x = 0;
            }
            y = 0;
        } else {
            neww = screenWidth;
            newH = screenWidth / bw * bh;
            x = 0;
            y = (screenHeight - newH) / 2;
            if (y < 0) {
                y = 0;
            }
        }

        if (this.img != null) {
            this.layRoot.removeView(this.img);
        }

        // The casts drop any fractional pixels of the scaled size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) neww, (int) newH);
        this.img = new GPUImageView(this);
        this.layRoot.addView(this.img, 0, params);
        this.img.setX(x);
        this.img.setY(y);
        this.img.setImage(bitmap);
        this.img.setFilter(mFilter);

    }
    /**
     * Reads the default display's metrics. setBitmap depends on these values, so onCreate calls
     * this before initListeners.
     */
    public void initScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed crop leaves the current image and URI as they were.
        if (resultCode == RESULT_OK) {
            // result of the UCrop activity
            if (requestCode == UCrop.REQUEST_CROP) {
                Uri resultUri = UCrop.getOutput(data);

                try {
                    originalBitmap= decodeUri(resultUri);
                    setBitmap(originalBitmap);
                    // Updated only after a successful decode, so later crops start from the
                    // cropped image and onSaveInstanceState keeps it.
                    sourceUri = resultUri;
                } catch (FileNotFoundException e) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // Falls back to the first image when the intent has no extras.
        position=0;
        if (getIntent() != null && getIntent().getExtras()!=null) {

            //get the position of the image selected
            position = getIntent().getIntExtra("pos", 0);
        }

        if (savedInstanceState != null) {

            brightnessProgress = savedInstanceState.getInt("brightnessProgress", brightnessProgress);
            contrastProgress = savedInstanceState.getInt("contrastProgress", contrastProgress);
            saturationProgress = savedInstanceState.getInt("saturationProgress", saturationProgress);
            hueProgress = savedInstanceState.getInt("hueProgress", hueProgress);
            selectedButtonTag =  savedInstanceState.getInt("selectedButtonTag", selectedButtonTag);
            // Null when no URI was saved, in which case initListeners builds one from the
            // position.
            sourceUri=savedInstanceState. getParcelable("sourceUri");


        }
        initScreenSize();
        connectViews();


        // The order of the list below fixes the processing order: brightness, contrast,
        // saturation, then hue. Each adjuster maps seek bar values onto its filter's parameter.
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(1f);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();

        GPUImageHueFilter hueFilter = new GPUImageHueFilter(0f);

        brightnessFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(brightnessFilter);
        contrastFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(contrastFilter);
        saturationFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(saturationFilter);

        hueFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(hueFilter);

        List<GPUImageFilter> list = new LinkedList<>();

        list.add(brightnessFilter);
        list.add(contrastFilter);
        list.add(saturationFilter);
        list.add(hueFilter);

        mFilter = new GPUImageFilterGroup(list);
        initListeners();


        // The seek bar listener is attached only further down, so progress set by performClick
        // here does not reach the filters. The restored values are therefore pushed into all four
        // adjusters directly, followed by one render.
        if (savedInstanceState != null) {

            switch (selectedButtonTag){
                case 0:
                    btnBrightness.performClick();
                    break;
                case 1:
                    btnContrast.performClick();
                    break;

                case 2:
                    btnSaturation.performClick();
                    break;

                case 3:
                    btnHue.performClick();
                    break;


            }


            brightnessFilterAdjuster.adjust(brightnessProgress);
            contrastFilterAdjuster.adjust(contrastProgress);
            saturationFilterAdjuster.adjust(saturationProgress);
            hueFilterAdjuster.adjust(hueProgress);

            if (this.img != null) {
                this.img.requestRender();
            }

        }else{
            btnBrightness.performClick();
        }


        // Each change goes to the selected filter's adjuster and is stored for that filter, then
        // the view re-renders. fromUser is not checked, so programmatic setProgress calls made
        // after this point also adjust the filters.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (btnBrightness.isSelected()) {
                    brightnessFilterAdjuster.adjust(progress);
                    brightnessProgress = progress;
                } else if (btnContrast.isSelected()) {
                    contrastFilterAdjuster.adjust(progress);
                    contrastProgress = progress;
                } else if (btnSaturation.isSelected()) {
                    saturationFilterAdjuster.adjust(progress);
                    saturationProgress = progress;
                } else if (btnHue.isSelected()) {
                    hueFilterAdjuster.adjust(progress);
                    hueProgress = progress;
                }

                if (img != null) {
                    img.requestRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // These keys must match the ones read back in onCreate.
        outState.putInt("brightnessProgress", brightnessProgress);
        outState.putInt("contrastProgress", contrastProgress);
        outState.putInt("saturationProgress", saturationProgress);
        outState.putInt("hueProgress", hueProgress);
        outState.putInt("selectedButtonTag",selectedButtonTag);
        if (sourceUri != null) {
            outState.putParcelable( "sourceUri",sourceUri);
        }
        super.onSaveInstanceState(outState);
    }



    /**
     * Shows the progress overlay, which SaveTask hides again in onPostExecute. Call this on the UI
     * thread, because SaveTask's Handler binds to the looper of the thread that creates it.
     */
    public void saveToPictures(String folderName, String fileName, int rotation, GPUImageView.OnPictureSavedListener listener) {
        layProgress.setVisibility(View.VISIBLE);
        new SaveTask(folderName, fileName, rotation, listener).execute();
    }

    class SaveTask extends AsyncTask<Void, Void, Void> {

        private final String mFolderName;
        private final String mFileName;
        private final int mWidth;
        private final int mHeight;
        private final int mRotation;
        private final GPUImageView.OnPictureSavedListener mListener;
        private final Handler mHandler;

        /**
         * Delegates with a width and height of 0.
         */
        public SaveTask(final String folderName, final String fileName, final int rotation, final GPUImageView.OnPictureSavedListener listener) {
            this(folderName, fileName, 0, 0, rotation, listener);
        }

        public SaveTask(final String folderName, final String fileName,
                        final int width, final int height, final int rotation, final GPUImageView.OnPictureSavedListener listener) {
            mFolderName = folderName;
            mFileName = fileName;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            mListener = listener;
            mHandler = new Handler();
        }

        /**
         * Writes the image as a quality-100 JPEG into the named subfolder of the public Pictures
         * directory, creating the folder if needed.
         */
        private void saveImage(final String folderName, final String fileName, final Bitmap image) {


            File f= new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), folderName+"/" + fileName);

            //create the parent directory if it is missing
            f.getParentFile().mkdirs();
            //write the file to device
            try (FileOutputStream out = new FileOutputStream(f)) {
                image.compress(Bitmap.CompressFormat.JPEG,100, out);
            } catch (IOException e) {
                // onPictureSaved is never called when writing fails; the activity stays open and
                // says so.
                mHandler.post(() -> Toast.makeText(EditActivity.this, "Failed to save the photo", Toast.LENGTH_LONG).show());
                return;
            }
            if (mListener != null) {
                // The Handler was created on the UI thread, where the click started the task,
                // so onPictureSaved runs there.
                mHandler.post(() -> mListener.onPictureSaved(image));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Bitmap result;
            try {
                // Renders the view's current image through its current filter off the UI thread.
                // Any exception, including a failed render, ends in a toast and no listener call.
                result = img.getGPUImage().getBitmapWithFilterApplied();
                if (mRotation != 0) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(mRotation);
                    // With filter set to true the resampling is smoothed; a 90 or 270 degree
                    // rotation swaps the width and height of the new bitmap.
                    Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    saveImage(mFolderName, mFileName, rotated);
                } else {
                    saveImage(mFolderName, mFileName, result);
                }
            } catch (Exception e) {
                mHandler.post(() -> Toast.makeText(EditActivity.this, "Failed to save the photo", Toast.LENGTH_LONG).show());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, whether or not the save succeeded, so
            // the overlay is always hidden.
            layProgress.setVisibility(View.GONE);

        }
    }



}
