package io.dcloud.uniplugin.util;

import android.hardware.Camera;

import java.util.List;

/** Choice of the camera's preview and picture sizes. */
public class Utils {

    /**
     * The preview size whose aspect ratio is closest to width x height (the camera's landscape
     * sides), and among those the one whose area is closest to it.
     */
    public static Camera.Size getOptimalSizeByBest(Camera.Parameters parameters, int width, int height) {
        return best(parameters.getSupportedPreviewSizes(), (double) width / height, (long) width * height);
    }

    private static Camera.Size best(List<Camera.Size> sizes, double target, long area) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || isBetter(size, best, target, area)) {
                best = size;
            }
        }
        return best;
    }

    private static boolean isBetter(Camera.Size size, Camera.Size best, double target, long area) {
        double ratioDiff = Math.abs((double) size.width / size.height - target);
        double bestRatioDiff = Math.abs((double) best.width / best.height - target);
        if (Math.abs(ratioDiff - bestRatioDiff) > 0.01) {
            return ratioDiff < bestRatioDiff;
        }
        return Math.abs((long) size.width * size.height - area) < Math.abs((long) best.width * best.height - area);
    }

    /**
     * The picture size with the preview's aspect ratio (or the closest one): for quality "high" the
     * largest, otherwise the one whose area is closest to the preview's.
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters parameters, int previewWidth, int previewHeight, String quality) {
        long area = "high".equals(quality) ? Long.MAX_VALUE : (long) previewWidth * previewHeight;
        return best(parameters.getSupportedPictureSizes(), (double) previewWidth / previewHeight, area);
    }
}
