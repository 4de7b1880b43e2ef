package io.dcloud.uniplugin;

import android.Manifest;
import android.graphics.PixelFormat;
import android.hardware.Camera;

import net.evbevel.nativeplugin.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import device.ShadowDeviceCamera;
import host.Host;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preview, its controls, the page's lifecycle and the WeChat callback activity. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    static Camera.Parameters parameters() {
        return ShadowDeviceCamera.current().parameters();
    }

    @Test
    public void surfaceStartsPreviewWithTheViewsSizesAndSettings() {
        host.surface(true);
        Camera.Parameters p = parameters();
        assertTrue(host.camera.isPreviewing);
        assertEquals("1280x720", p.get("preview-size"));
        assertEquals("1280x720", p.get("picture-size"));
        assertEquals("continuous-video", p.getFocusMode());
        assertEquals("auto", p.getWhiteBalance());
        assertEquals("off", p.getFlashMode());
        assertEquals(1080 * 1280 / 720, host.surfaceView.getLayoutParams().height);
        assertEquals(1280 * 720 * 12 / 8, ShadowDeviceCamera.current().getAddedCallbackBuffers().get(0).length);
        assertTrue(ShadowDeviceCamera.current().isPreviewing());
    }

    @Test
    public void surfaceSizeIsSnappedAndPicksThePreviewOfItsShape() {
        host.camera.quality("high");
        host.camera.surfaceChanged(host.surfaceView.getHolder(), PixelFormat.RGBA_8888, 1089, 1452);
        assertEquals(1080, App.saveWidth);
        assertEquals("640x480", parameters().get("preview-size"));
        assertEquals("1600x1200", parameters().get("picture-size"));
        host.camera.surfaceChanged(host.surfaceView.getHolder(), PixelFormat.RGBA_8888, 1080, 1925);
        assertEquals(1920, App.saveHeight);
    }

    @Test
    public void refusedPermissionsMeanNoPreview() {
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.surface(true);
        assertNull(ShadowDeviceCamera.current());
        host.camera.takePhoto();
        assertTrue(host.lastEvent().startsWith("onReceiveInfo {code=400"));

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.camera.isNeedRecordModule(1);
        host.surface(false);
        host.surface(true);
        assertNull(ShadowDeviceCamera.current());
    }

    @Test
    public void manualStartAndStopAnswerWhenAlreadySo() {
        host.surface(true);
        host.camera.startPreviewByUser();
        assertTrue(host.lastEvent().contains("当前已是预览状态"));
        host.camera.stopPreviewByUser();
        assertNull(ShadowDeviceCamera.current());
        host.camera.stopPreviewByUser();
        assertTrue(host.lastEvent().contains("当前不是预览状态"));
        host.camera.startPreviewByUser();
        assertTrue(host.camera.isPreviewing);
        assertTrue(ShadowDeviceCamera.current().isPreviewing());
    }

    @Test
    public void switchingCamerasReopensWithFlashOnTheBackOnly() {
        host.surface(true);
        host.camera.openFlash(null);
        assertEquals("on", parameters().getFlashMode());
        host.camera.openFront();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNull(parameters().getFlashMode());
        host.camera.openBack();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("on", parameters().getFlashMode());
        host.camera.openFlash("torch");
        assertEquals("torch", parameters().getFlashMode());
        host.camera.closeFlash();
        assertEquals("off", parameters().getFlashMode());
    }

    @Test
    public void focusModes() {
        host.camera.resetFocusMode();
        assertTrue(host.lastEvent().contains("code=400, message=相机未初始化"));
        host.surface(true);
        host.camera.closeAutoFocus();
        assertEquals("infinity", parameters().getFocusMode());
        host.camera.openAutoFocus();
        assertEquals("continuous-video", parameters().getFocusMode());
        host.camera.resetFocusMode();
        assertEquals("continuous-picture", parameters().getFocusMode());
        host.camera.openFront();
        host.camera.resetFocusMode();
        assertTrue(host.lastEvent().contains("code=400, message=无法设置合适的聚焦模式"));
    }

    @Test
    public void coordinateCheckNeedsTheView() {
        host.surface(true);
        host.camera.testCoordinateMapping();
        assertTrue(host.lastEvent().startsWith("onReceiveInfo {code=200"));
        UniSDKInstance page = new UniSDKInstance(host.activity, "2");
        List<Object> codes = new ArrayList<>();
        page.setEventListener((type, params) -> codes.add(params.get("code")));
        new EvbeVelCamera(page, null, null).testCoordinateMapping();
        assertEquals(List.of(400), codes);
    }

    @Test
    public void lifecycleEventsAndDestroyReleasesEverything() {
        host.surface(true);
        host.camera.onActivityPause();
        assertTrue(host.lastEvent().contains("onActivityPause"));
        assertFalse(host.camera.isPreviewing);
        host.camera.onActivityResume();
        assertTrue(host.lastEvent().contains("onActivityResume"));
        host.camera.setTagWaterMark(java.util.List.of(java.util.Map.of("text", "A")));
        host.camera.onActivityDestroy();
        assertTrue(host.lastEvent().contains("onActivityDestroy"));
        assertNull(ShadowDeviceCamera.current());
        assertEquals(0, ((android.view.ViewGroup) host.camera.getHostView().findViewById(R.id.mWaterMarkRootView)).getChildCount());
        assertNull(host.camera.orientationEventListener);
    }

    @Test
    public void weChatCallbackActivityStarts() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
