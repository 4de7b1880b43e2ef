package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.view.watermark.WaterMarkData;

import java.util.List;
import java.util.Map;

/** The table watermark: "rows", each a list of cells, at "left", "top". There is one on a page. */
public class WaterMark4Table extends LinearLayout {

    private static WaterMark4Table instance;

    private WaterMark4Table(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public static WaterMark4Table newInstance(Context context) {
        if (instance == null || instance.getContext() != context) {
            instance = new WaterMark4Table(context);
        }
        return instance;
    }

    public String getWaterMarkName() {
        return "table";
    }

    public void updateData(Map<String, Object> data) {
        removeAllViews();
        Object rows = data.get("rows");
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                LinearLayout line = new LinearLayout(getContext());
                for (Object cell : row instanceof List ? (List<?>) row : List.of(row)) {
                    line.addView(WaterMarkData.text(new TextView(getContext()), cell, 12));
                }
                addView(line);
            }
        }
        WaterMarkData.place(this, data);
    }
}
