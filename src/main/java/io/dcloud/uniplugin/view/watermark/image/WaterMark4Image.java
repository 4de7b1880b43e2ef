package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.view.watermark.WaterMarkData;

import java.util.Map;

/** An image watermark: the picture at "path", at "left", "top", sized "width" x "height" when given. */
public class WaterMark4Image extends ImageView {

    public WaterMark4Image(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void updateData(Map<String, Object> data) {
        setImageBitmap(BitmapFactory.decodeFile(String.valueOf(data.get("path"))));
        int width = (int) WaterMarkData.number(data, "width");
        int height = (int) WaterMarkData.number(data, "height");
        setLayoutParams(new RelativeLayout.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
        setAdjustViewBounds(true);
        WaterMarkData.place(this, data);
    }
}
