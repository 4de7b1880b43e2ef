package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Photos, the original without watermark, compression and landscape turns. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.surface(true);
    }

    private Bitmap takePhoto() {
        host.camera.takePhoto();
        host.idle();
        assertTrue(host.lastEvent(), host.lastEvent().startsWith("onTakePhotoSuccess {code=200"));
        return BitmapFactory.decodeFile(host.camera.imageSavePath);
    }

    /** The colours of the four quarters of the scene in a photo, top left to bottom right. */
    private static String quarters(Bitmap photo) {
        StringBuilder colours = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int c = photo.getPixel((1 + 2 * (i % 2)) * photo.getWidth() / 4, (1 + 2 * (i / 2)) * photo.getHeight() / 4);
            colours.append(Color.red(c) > 200 ? (Color.green(c) > 200 ? 'Y' : 'R') : Color.green(c) > 200 ? 'G' : 'B');
        }
        return colours.toString();
    }

    private void watermark() {
        host.camera.setImageWaterMark(List.of(Map.of("path", "example/logo.png", "width", 300, "height", 300)));
        host.idle();
    }

    @Test
    public void standardPhotoIsUprightFittedIntoTheViewAndCarriesTheWatermark() {
        watermark();
        Bitmap photo = takePhoto();
        float scale = Math.min(App.saveWidth / 720f, App.saveHeight / 1280f);
        assertEquals(Math.round(720 * scale), photo.getWidth());
        assertEquals(Math.round(1280 * scale), photo.getHeight());
        assertEquals("BRYG", quarters(photo));
        int logo = photo.getPixel(10, 10);
        assertTrue(Math.abs(Color.green(logo) - 0x88) < 12 && Color.red(logo) < 60);
        assertTrue(host.camera.imageSavePath.startsWith(host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()));
    }

    @Test
    public void highQualityKeepsThePicturesSizeAndTheFrontCameraIsMirrored() {
        host.camera.quality("high");
        host.camera.openBack();
        Bitmap photo = takePhoto();
        assertEquals(1440, photo.getWidth());
        assertEquals(2560, photo.getHeight());
        // both qualities mirror the front camera's photo the same way
        host.camera.openFront();
        assertEquals("YGBR", quarters(takePhoto()));
        host.camera.quality("normal");
        host.camera.openFront();
        assertEquals("YGBR", quarters(takePhoto()));
    }

    @Test
    public void originalIsSavedWithoutTheWatermark() {
        host.camera.getOriginalImagePath();
        assertTrue(host.lastEvent().startsWith("onGetOriginalImagePath {code=400"));
        host.camera.setSaveOriginalImage(true);
        watermark();
        Bitmap photo = takePhoto();
        host.camera.getOriginalImagePath();
        assertEquals("onGetOriginalImagePath {code=200, message=" + host.camera.originalImageSavePath + "}", host.lastEvent());
        Bitmap original = BitmapFactory.decodeFile(host.camera.originalImageSavePath);
        assertEquals(photo.getWidth(), original.getWidth());
        assertEquals("BRYG", quarters(original));
        int corner = original.getPixel(10, 10);
        assertTrue(Color.green(corner) < 40 && Color.blue(corner) > 215);
    }

    @Test
    public void compressLevelSetsTheQuality() {
        long full = new File(takePhotoPath()).length();
        host.camera.setCompressLevel(4);
        assertTrue(host.lastEvent().contains("code=200, message=设置压缩等级: 4 (保存质量: 88%)"));
        host.camera.setCompressLevel(11);
        assertTrue(host.lastEvent().contains("code=400"));
        host.camera.getCompressLevel();
        assertEquals("onGetCompressLevel {code=200, message=4}", host.lastEvent());
        host.camera.getCompressionInfo();
        assertTrue(host.lastEvent().contains("压缩等级: 4 (保存质量: 88%)"));
        host.camera.setCompressLevel(10);
        long least = new File(takePhotoPath()).length();
        assertTrue(host.lastEvent().contains("质量: 85%"));
        assertTrue(least < full);
    }

    private String takePhotoPath() {
        takePhoto();
        return host.camera.imageSavePath;
    }

    @Test
    public void albumPhotosGoThroughTheMediaStore() {
        host.camera.isSave2Album(true);
        host.camera.setSaveOriginalImage(true);
        takePhoto();
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
        assertEquals(new File(album, host.camera.imageFileName + ".jpg").getPath(), host.camera.imageSavePath);
        assertTrue(new File(host.camera.imageSavePath).length() > 0);
        File first = new File(host.camera.originalImageSavePath);
        assertEquals(album, first.getParentFile());
        takePhoto();
        // the next photo's original has a file of its own
        assertNotEquals(first.getPath(), host.camera.originalImageSavePath);
        assertTrue(first.length() > 0 && new File(host.camera.originalImageSavePath).length() > 0);
    }

    @Test
    public void failedSaveReports2004() {
        host.camera.saveImage(new byte[]{1, 2, 3});
        assertTrue(host.lastEvent().startsWith("onReceiveInfo {code=2004"));
    }

    @Test
    public void landscapePhotosAndOriginalsTurnWithTheDevice() {
        host.camera.setSaveOriginalImage(true);
        host.turn(90);
        assertEquals("BRYG", quarters(takePhoto())); // isAbleLandscape is off
        host.camera.isAbleLandscape(true);
        String[][] turns = {{"90", "right", "YBGR"}, {"270", "left", "RGBY"}, {"180", "reverse", "GYRB"}, {"0", "normal", "BRYG"}};
        for (String[] turn : turns) {
            host.turn(Integer.parseInt(turn[0]));
            assertEquals(turn[1], host.camera.direction);
            assertEquals(turn[2], quarters(takePhoto()));
            assertEquals(turn[2], quarters(BitmapFactory.decodeFile(host.camera.originalImageSavePath)));
        }
    }

    @Test
    public void orientationSnapsToTheNearestDirection() {
        int[] degrees = {0, 44, 45, 134, 135, 224, 225, 314, 315, 359};
        String[] directions = {"normal", "normal", "right", "right", "reverse", "reverse", "left", "left", "normal", "normal"};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(directions[i], BaseCamera.directionOf(degrees[i]));
        }
    }
}
