package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.view.watermark.WaterMarkData;

import java.util.List;
import java.util.Map;

/** The text (project) watermark: a "title" and its "lines", at "left", "top". There is one on a page. */
public class WaterMark4Project extends LinearLayout {

    private static WaterMark4Project instance;

    private WaterMark4Project(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public static WaterMark4Project newInstance(Context context) {
        if (instance == null || instance.getContext() != context) {
            instance = new WaterMark4Project(context);
        }
        return instance;
    }

    public String getWaterMarkName() {
        return "project";
    }

    public void updateData(Map<String, Object> data) {
        removeAllViews();
        addView(WaterMarkData.text(new TextView(getContext()), data.get("title"), 16));
        Object lines = data.get("lines");
        if (lines instanceof List) {
            for (Object line : (List<?>) lines) {
                addView(WaterMarkData.text(new TextView(getContext()), line, 12));
            }
        }
        WaterMarkData.place(this, data);
    }
}
