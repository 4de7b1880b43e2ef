// Stand-in for a phone's camera device, on Robolectric's ShadowCamera: a back camera (0) and a front
// camera (1) with the parameters a phone reports, a focus that reports its result, and pictures that
// come as real JPEGs of the picture size. Frames and pictures show a scene of four coloured quarters
// (red top left, green top right, blue bottom left, yellow bottom right of the sensor's landscape picture).
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.List;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /** How many focus attempts from now on fail (the lens finds nothing sharp); tests set it. */
    public static int failingFocusAttempts;
    private static ShadowDeviceCamera current;

    @RealObject private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters p = camera.getParameters();
        boolean back = cameraId == 0;
        p.set("preview-size-values", "1280x720,960x540,640x480");
        p.set("picture-size-values", back ? "2560x1440,1280x720,1600x1200,640x480" : "1920x1080,1280x720,640x480");
        p.set("focus-mode-values", back ? "auto,infinity,macro,continuous-video,continuous-picture" : "fixed");
        p.set("focus-mode", back ? "auto" : "fixed");
        p.set("max-num-focus-areas", back ? "1" : "0");
        p.set("max-num-metering-areas", "1");
        if (back) {
            p.set("flash-mode-values", "off,auto,on,torch");
        } else {
            p.remove("flash-mode-values");
            p.remove("flash-mode");
        }
        p.set("whitebalance-values", back ? "auto,incandescent,fluorescent,daylight,cloudy-daylight" : "auto");
        p.set("zoom-supported", back ? "true" : "false");
        p.set("max-zoom", "10");
        p.set("zoom", "0");
        p.set("min-exposure-compensation", "-6");
        p.set("max-exposure-compensation", "6");
        p.set("exposure-compensation-step", "0.333333");
        p.set("scene-mode-values", "auto,night,landscape");
        p.set("antibanding-values", "auto,50hz,60hz,off");
        p.set("effect-values", "none,mono");
        p.set("iso-values", "auto,100,200,400");
        p.set("auto-exposure-lock-supported", "true");
        p.set("auto-whitebalance-lock-supported", "true");
        p.set("video-stabilization-supported", "true");
        camera.setParameters(p);
        current = (ShadowDeviceCamera) org.robolectric.shadow.api.Shadow.extract(camera);
        return camera;
    }

    /** The camera that is open, or null. */
    public static ShadowDeviceCamera current() {
        return current != null && !current.isReleased() ? current : null;
    }

    /** The parameters the camera holds now. */
    public Camera.Parameters parameters() {
        return camera.getParameters();
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        boolean success = failingFocusAttempts <= 0;
        failingFocusAttempts--;
        // a camera released before the focus ends reports nothing
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isReleased()) {
                callback.onAutoFocus(success, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap picture = scene(size.width, size.height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        stopPreview();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            // Only the JPEG callback is called and the raw callback is ignored, while
            // android.hardware.Camera calls a given raw callback, with null data when no raw image
            // is available.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        });
    }

    /** Fills a queued preview buffer with an NV21 frame of the scene and hands it to the preview callback. */
    public void previewFrame() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        List<byte[]> buffers = getAddedCallbackBuffers();
        byte[] frame = buffers.isEmpty() ? new byte[size.width * size.height * 3 / 2] : buffers.get(buffers.size() - 1);
        int[] argb = new int[size.width * size.height];
        scene(size.width, size.height).getPixels(argb, 0, size.width, 0, 0, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int c = argb[y * size.width + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                frame[y * size.width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = size.width * size.height + (y / 2) * size.width + x;
                    frame[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    frame[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        invokePreviewCallback(frame);
    }

    private static Bitmap scene(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            int left = (i % 2) * width / 2, top = (i / 2) * height / 2;
            canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
        }
        return bitmap;
    }

    /** A new phone: no camera open, focus works. */
    public static void reset() {
        current = null;
        failingFocusAttempts = 0;
    }
}
