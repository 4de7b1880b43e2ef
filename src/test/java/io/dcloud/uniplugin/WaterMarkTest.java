/*
 * Sets each kind of watermark on the camera component and inspects the views it puts into the
 * mWaterMarkRootView container, found by the tags imgN, tagN, table and project. List props keep
 * one view per index across updates, so a changed item is moved or given new text in the same view
 * object. An empty list or null removes all the views of that kind, and an empty map removes the
 * table or the project. The last test places the watermarks apart, taps each one, and reads its
 * type and index from the click event.
 */
package io.dcloud.uniplugin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The four kinds of watermark over the preview, and taps on them. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {
    private Host host;
    private ViewGroup root;

    @Before
    public void setUp() {
        host = new Host();
        host.surface(true);
        root = host.camera.getHostView().findViewById(R.id.mWaterMarkRootView);
    }

    /**
     * Builds one item: its shown value under key, plus a left and a top; Map.of gives an immutable
     * map that refuses null values.
     */
    private static Map<String, Object> at(String key, Object value, int left, int top) {
        return Map.of(key, value, "left", left, "top", top);
    }

    @Test
    public void imagesAreAddedUpdatedInPlaceAndRemoved() {
        host.camera.setImageWaterMark(List.of(at("path", "example/logo.png", 10, 20), at("path", "example/logo.png", 300, 20)));
        WaterMark4Image second = root.findViewWithTag("img1");
        assertEquals(2, root.getChildCount());
        assertNotNull(second.getDrawable());
        host.camera.setImageWaterMark(List.of(at("path", "example/logo.png", 10, 20), at("path", "example/logo.png", 500, 40),
                at("path", "example/logo.png", 10, 400)));
        assertEquals(3, root.getChildCount());
        // Index 1 keeps its view and only moves, so X becomes the new left, 500.
        assertSame(second, root.findViewWithTag("img1"));
        assertEquals(500, second.getX(), 0);
        // An empty list removes every image, and null below does the same.
        host.camera.setImageWaterMark(List.of());
        assertEquals(0, root.getChildCount());
        host.camera.setImageWaterMark(List.of(at("path", "example/logo.png", 10, 20)));
        host.camera.setImageWaterMark(null);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void tagsAreAddedUpdatedInPlaceAndRemoved() {
        host.camera.setTagWaterMark(List.of(at("text", "A", 0, 0), at("text", "B", 0, 80), at("text", "C", 0, 160)));
        TextView third = root.findViewWithTag("tag2");
        assertEquals("C", third.getText().toString());
        // Index 2 keeps its TextView and gets the new text C2, and D adds a fourth view.
        host.camera.setTagWaterMark(List.of(at("text", "A", 0, 0), at("text", "B", 0, 80), at("text", "C2", 0, 160), at("text", "D", 0, 240)));
        assertEquals(4, root.getChildCount());
        assertSame(third, root.findViewWithTag("tag2"));
        assertEquals("C2", third.getText().toString());
        host.camera.setTagWaterMark(null);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void tableAndProjectAreShownUpdatedAndRemoved() {
        host.camera.setTableWaterMark(Map.of("rows", List.of(List.of("Item", "Value"), List.of("Depth", "1 m"))));
        host.camera.setTextWaterMark(Map.of("title", "Site 7", "lines", List.of("North gate")));
        WaterMark4Table table = root.findViewWithTag("table");
        WaterMark4Project project = root.findViewWithTag("project");
        assertEquals(2, table.getChildCount());
        // The table holds one child per row, and each row holds one child per cell.
        assertEquals(2, ((ViewGroup) table.getChildAt(1)).getChildCount());
        // The project shows the title as child 0 and the first line as child 1.
        assertEquals("North gate", ((TextView) project.getChildAt(1)).getText().toString());
        host.camera.setTableWaterMark(Map.of("rows", List.of(List.of("Depth", "2 m"))));
        host.camera.setTextWaterMark(Map.of("title", "Site 8"));
        // The updates change both views in place: the root still has two children, and the table
        // is down to one row.
        assertEquals(2, root.getChildCount());
        assertEquals(1, table.getChildCount());
        assertEquals("Site 8", ((TextView) project.getChildAt(0)).getText().toString());
        host.camera.setTableWaterMark(Map.of());
        host.camera.setTextWaterMark(Map.of());
        // Empty maps remove both views.
        assertNull(root.findViewWithTag("table"));
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void tapsOnWatermarksTellTheirTypeAndIndex() {
        host.camera.setTextWaterMark(Map.of("title", "Site 7", "left", 0, "top", 1000));
        host.camera.setImageWaterMark(List.of(at("path", "example/logo.png", 0, 0), at("path", "example/logo.png", 600, 0)));
        host.camera.setTagWaterMark(List.of(at("text", "A", 0, 300), at("text", "B", 0, 500)));
        host.idle();
        // (20, 1020) lies inside the project placed at left 0, top 1000, giving type 1 with index
        // 0.
        host.tap(20, 1020);
        assertEquals("onWaterMarkClick {code=200, index=0, type=1}", host.lastEvent());
        // (620, 20) falls in the second image, at left 600, giving type 2, index 1.
        host.tap(620, 20);
        assertEquals("onWaterMarkClick {code=200, index=1, type=2}", host.lastEvent());
        // (10, 510) falls in the second tag, at top 500, giving type 4, index 1.
        host.tap(10, 510);
        assertEquals("onWaterMarkClick {code=200, index=1, type=4}", host.lastEvent());
        // After taps that each hit a watermark, mClickFocusView is still GONE.
        assertEquals(View.GONE, host.camera.getHostView().findViewById(R.id.mClickFocusView).getVisibility());
    }
}
