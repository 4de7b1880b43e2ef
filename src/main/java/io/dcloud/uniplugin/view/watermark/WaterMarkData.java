package io.dcloud.uniplugin.view.watermark;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

/** What the four watermark views share: their place over the preview and how their text reads. */
public class WaterMarkData {

    /** A number of the page's data, or 0 when it is missing. */
    public static float number(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : 0;
    }

    /** Puts the view at "left", "top" (pixels over the preview). */
    public static void place(View view, Map<String, Object> data) {
        view.setX(number(data, "left"));
        view.setY(number(data, "top"));
    }

    /** White text on a dark, half-transparent band, so that it reads on any camera picture. */
    public static TextView text(TextView view, Object text, float sizeSp) {
        view.setText(text == null ? "" : String.valueOf(text));
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setBackgroundColor(0x99000000);
        view.setPadding(8, 4, 8, 4);
        return view;
    }
}
