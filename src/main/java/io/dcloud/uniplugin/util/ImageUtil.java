package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Drawing the watermark overlay into photos and video frames. */
public class ImageUtil {

    /** Draws the overlay, as it stands over the preview, into the photo itself, scaled to the photo. */
    public static void mergeWaterMark2Photo(Bitmap photo, View waterMarkRoot) {
        if (waterMarkRoot == null || waterMarkRoot.getWidth() == 0 || waterMarkRoot.getHeight() == 0) {
            return;
        }
        Canvas canvas = new Canvas(photo);
        canvas.scale((float) photo.getWidth() / waterMarkRoot.getWidth(),
                (float) photo.getHeight() / waterMarkRoot.getHeight());
        waterMarkRoot.draw(canvas);
    }

    /** The overlay at its own size on a transparent bitmap, for drawing into video frames. */
    public static Bitmap viewToBitmap4Video(View waterMarkRoot) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, waterMarkRoot.getWidth()),
                Math.max(1, waterMarkRoot.getHeight()), Bitmap.Config.ARGB_8888);
        waterMarkRoot.draw(new Canvas(bitmap));
        return bitmap;
    }
}
