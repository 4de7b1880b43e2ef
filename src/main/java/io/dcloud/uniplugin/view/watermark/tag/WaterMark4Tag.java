package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.widget.TextView;

import io.dcloud.uniplugin.view.watermark.WaterMarkData;

import java.util.Map;

/** A tag watermark: a short "text" at "left", "top". */
public class WaterMark4Tag extends TextView {

    public WaterMark4Tag(Context context) {
        super(context);
    }

    public void updateData(Map<String, Object> data) {
        WaterMarkData.text(this, data.get("text"), 14);
        WaterMarkData.place(this, data);
    }
}
