/*
 * Maps a 0..100 slider position onto the value range of whichever GPUImage filter the adjuster was
 * built with, testing the filter's type in turn; a filter of any other type is left unchanged.
 */
package com.elnoro.smarttools.gps_stamp.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class GPUImageFilterTools {

    /**
     * Sets a filter's value from a slider's 0..100. Slider 0 gives exposure 0 (up to 5 at 100);
     * brightness -1..1, contrast 0..4, saturation 0..2 and hue 0..360 leave the picture as it is at
     * the edit screen's defaults 50, 25, 50 and 0.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(range(percentage, 0, 5));
            } else if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1, 1));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0, 4));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0, 2));
            } else if (filter instanceof GPUImageHueFilter) {
                ((GPUImageHueFilter) filter).setHue(range(percentage, 0, 360));
            }
        }

        private static float range(int percentage, float start, float end) {
            // Linear map: contrast at 25 gives 0 + 4 * 25 / 100 = 1, and brightness at 50 gives -1
            // + 2 * 0.5 = 0.
            return start + (end - start) * percentage / 100f;
        }
    }
}
