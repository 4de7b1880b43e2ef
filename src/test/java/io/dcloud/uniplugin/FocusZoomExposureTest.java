package io.dcloud.uniplugin;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.ShadowDeviceCamera;
import host.Host;

import static io.dcloud.uniplugin.PreviewTest.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tap to focus, zoom and exposure. */
@RunWith(RobolectricTestRunner.class)
public class FocusZoomExposureTest {
    private Host host;
    private View focusBox;

    @Before
    public void setUp() {
        host = new Host();
        host.surface(true);
        focusBox = host.camera.getHostView().findViewById(R.id.mClickFocusView);
    }

    private long count(String text) {
        return host.events.stream().filter(e -> e.contains(text)).count();
    }

    @Test
    public void tapFocusesThereShowsTheBoxAndHidesItAfterThreeSeconds() throws Exception {
        host.tap(540, 800);
        assertTrue(host.lastEvent().contains("code=200, message=手动对焦成功"));
        assertEquals("auto", parameters().getFocusMode());
        assertEquals("Rect(-166, -80 - -6, 80)", parameters().getFocusAreas().get(0).rect.toString());
        assertEquals(View.VISIBLE, focusBox.getVisibility());
        assertEquals(540 - 120, focusBox.getX(), 0);
        host.tap(10, 10);
        assertEquals(1, count("手动对焦成功")); // within 100 ms: ignored
        host.waitMs(3000);
        assertEquals(View.GONE, focusBox.getVisibility());
        host.tap(10, 10);
        assertEquals(0, focusBox.getX(), 0); // the box stays inside the view
        assertEquals(2, count("手动对焦成功"));
    }

    @Test
    public void failedFocusIsRetriedOnceAndTapsWaitForIt() throws Exception {
        ShadowDeviceCamera.failingFocusAttempts = 1;
        host.tap(540, 800);
        host.waitMs(150);
        host.tap(540, 800); // still focusing: ignored
        host.waitMs(100);
        assertEquals("onReceiveInfo {code=200, message=对焦重试成功！目标已清晰}", host.lastEvent());
        ShadowDeviceCamera.failingFocusAttempts = 2;
        host.tap(540, 800);
        host.waitMs(300);
        assertTrue(host.lastEvent().startsWith("onReceiveInfo {code=400, message=对焦失败"));
        assertEquals(2, count("对焦"));
        // a tap whose camera is reopened (flash) before the focus ends does not block the next one
        host.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 800, 0));
        host.camera.openFlash(null);
        host.waitMs(150);
        host.tap(540, 800);
        assertEquals(3, count("对焦"));
    }

    @Test
    public void pinchAndMethodsZoomWithinTheCamerasRange() {
        host.camera.setZoomLevel(2);
        host.pinch(200, 400); // spread by 200 px: twice the zoom
        assertEquals(4, parameters().getZoom());
        host.pinch(400, 300); // pinched by 100 px: 0.5 of it
        assertEquals(2, parameters().getZoom());
        host.camera.setZoomLevel(50);
        assertEquals(10, parameters().getZoom());
        host.camera.setZoomLevel(0);
        assertEquals(1, parameters().getZoom());
        host.camera.getZoomLevel();
        assertTrue(host.lastEvent().contains("code=200, message=当前缩放级别：1"));
        host.camera.getMaxZoomLevel();
        assertTrue(host.lastEvent().contains("code=200, message=最大缩放级别：10"));
        host.camera.openFront(); // no zoom there
        host.camera.getMinZoomLevel();
        assertTrue(host.lastEvent().contains("code=400"));
        host.camera.setZoomLevel(3);
        assertTrue(host.lastEvent().contains("code=400, message=当前设备不支持缩放功能"));
    }

    @Test
    public void exposureIsClampedReportedAndReset() {
        host.camera.setExposureCompensation(10);
        assertEquals(6, parameters().getExposureCompensation());
        host.camera.getExposureInfo();
        assertTrue(host.lastEvent().contains("当前曝光补偿: 6"));
        host.camera.resetExposureToOptimal();
        assertEquals(0, parameters().getExposureCompensation());
        assertEquals("auto", parameters().getSceneMode());
        host.camera.stopPreviewByUser();
        host.camera.setExposureCompensation(1);
        host.camera.getExposureInfo();
        host.camera.resetExposureToOptimal();
        assertEquals(3, count("code=400, message=相机未初始化"));
    }
}
