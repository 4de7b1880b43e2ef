/*
 * Base of the camera component, holding the props the page sets, the camera and photo state that
 * subclasses work on, and helpers they share. The orientation listener started in the constructor
 * keeps direction current as the phone turns. getFullPath fixes one file path per photo or video
 * until resetFullPath clears it, and the two preview buffers are sized from the static preview
 * size in App and handed out in turn. backData and WaterMarkClickEvent send results and watermark
 * taps to the page as events.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.uniplugin.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State and helpers shared by the camera component: the props that the page sets, the paths of
 * the photo and video being saved, the preview frame buffers, the device's orientation, and the
 * events sent back to the page.
 */
public abstract class BaseCamera extends UniComponent<FrameLayout> {

    // 水印数据
    protected List<Map<String, Object>> mImageData;
    protected Map<String, Object> mTableData;
    protected List<Map<String, Object>> mTagData;
    protected Map<String, Object> mProjectData;

    // 页面设置的属性
    protected String quality = "normal"; // "high" 保存原始分辨率
    protected boolean isSave2Album = false;
    protected boolean isAbleLandscape = false;
    protected int isNeedRecordModule = 0;
    /**
     * Each default holds until the page sets that prop through its setter below.
     */
    protected boolean isAutoPreview = true;
    protected String imgPreName = "IMG_";

    // 相机状态
    protected int cameraType = 0; // 0 后置，1 前置
    protected boolean autoFocus = true;
    protected String flashMode = "off";
    protected boolean isPreviewing = false;
    protected boolean isRecording = false;
    protected int previewFormat; // 预览格式每像素位数
    protected int frameCount = 0;

    // 照片
    protected boolean isSaveOriginalImage = false;
    protected int compressLevel = 0;
    protected Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
    protected String imageFileName;
    protected String fileSavePath;
    protected String jpgSavePath;
    protected String imageSavePath;
    protected String videoSavePath;

    // 横屏拍照：normal, left, right, reverse
    protected String direction = "normal";
    protected OrientationEventListener orientationEventListener;

    /**
     * Indexed by type: slot 1 the photo path, slot 2 the video path.
     */
    private final String[] fullPaths = new String[3];
    /**
     * Two preview-sized buffers, made lazily; cacheIndex names the one handed out last.
     */
    private byte[][] cacheBuffers;
    private int cacheIndex;

    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        orientationEventListener = new OrientationEventListener(instance.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN comes when the phone lies flat; direction then keeps its
                // last value.
                if (orientation != ORIENTATION_UNKNOWN) {
                    direction = directionOf(orientation);
                }
            }
        };
        // Without an orientation sensor the listener is never enabled and direction stays
        // "normal".
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    /**
     * The device's orientation in degrees (0 upright, 90 turned clockwise, 180 upside down, 270
     * turned counterclockwise) as the direction that saveImage turns the photo by.
     */
    static String directionOf(int orientation) {
        // Each direction covers 90 degrees centred on its quarter turn: 100 and 134 give right,
        // 135 gives reverse, 320 and 10 give normal.
        if (orientation >= 45 && orientation < 135) {
            return "right";
        } else if (orientation >= 135 && orientation < 225) {
            return "reverse";
        } else if (orientation >= 225 && orientation < 315) {
            return "left";
        }
        return "normal";
    }

    @UniComponentProp(name = "frameRate")
    public void frameRate(int frameRate) {
    }

    @UniComponentProp(name = "bitRate")
    public void bitRate(int bitRate) {
    }

    @UniComponentProp(name = "quality")
    public void quality(String quality) {
        this.quality = quality;
    }

    @UniComponentProp(name = "isSave2Album")
    public void isSave2Album(boolean isSave2Album) {
        this.isSave2Album = isSave2Album;
    }

    @UniComponentProp(name = "isAbleLandscape")
    public void isAbleLandscape(boolean isAbleLandscape) {
        this.isAbleLandscape = isAbleLandscape;
    }

    @UniComponentProp(name = "isNeedRecordModule")
    public void isNeedRecordModule(int isNeedRecordModule) {
        this.isNeedRecordModule = isNeedRecordModule;
    }

    @UniComponentProp(name = "isAutoPreview")
    public void isAutoPreview(boolean isAutoPreview) {
        this.isAutoPreview = isAutoPreview;
    }

    @UniComponentProp(name = "imgPreName")
    public void imgPreName(String imgPreName) {
        this.imgPreName = imgPreName;
    }

    /** Sends an event to the page with the result code and message. */
    public void backData(String event, int code, String message) {
        // E.g. backData("x", 200, "ok") fires x with {code=200, message=ok}.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("message", message);
        fireEvent(event, params);
    }

    /**
     * The file of the photo (1) or the video (2) being made: the same path until resetFullPath.
     * Photos go to the album's folder (fileSavePath), videos to the album's or the app's own.
     */
    protected String getFullPath(int type) {
        // The name is made on the first call for a type and returned unchanged after, so
        // everything made for one photo or video writes to the same file.
        if (fullPaths[type] == null) {
            if (type == 1) {
                // fileSavePath is set as a side effect of making the photo path.
                fileSavePath = FileUtil.albumDir().getAbsolutePath();
                // The name is imgPreName, the current milliseconds and .jpg, e.g. IMG_ followed by
                // the digits.
                fullPaths[type] = fileSavePath + File.separator + imgPreName + System.currentTimeMillis() + ".jpg";
            } else {
                // isSave2Album picks the video folder when the path is first made; a later change
                // counts only after resetFullPath.
                File dir = isSave2Album ? FileUtil.albumDir()
                        : mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                // The video folder is created if missing; the photo folder is not made here.
                dir.mkdirs();
                fullPaths[type] = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
            }
        }
        return fullPaths[type];
    }

    protected void resetFullPath(int type) {
        // The next getFullPath for this type makes a new name from the current time.
        fullPaths[type] = null;
    }

    /** Two buffers of one preview frame each: previewWidth x previewHeight x previewFormat / 8 bytes. */
    protected void initCacheBuffer() {
        // E.g. a 1920x1080 preview at 12 bits a pixel (NV21) needs 1920*1080*12/8 = 3,110,400
        // bytes; previewFormat must be set first, or the size is 0.
        int size = App.previewWidth * App.previewHeight * previewFormat / 8;
        // Buffers are kept when the size is unchanged and made anew otherwise, so a new preview
        // size drops the old ones.
        if (cacheBuffers == null || cacheBuffers[0].length != size) {
            cacheBuffers = new byte[][]{new byte[size], new byte[size]};
        }
        // Reset to 0, so the next getCacheBuffer() gives buffer 1, then 0, then 1.
        cacheIndex = 0;
    }

    /** The next buffer in turn, so that the camera fills one while the other is being read. */
    protected byte[] getCacheBuffer() {
        cacheIndex = (cacheIndex + 1) % 2;
        return getCacheBuffer(cacheIndex);
    }

    protected byte[] getCacheBuffer(int index) {
        // Made on first use from the current sizes, also after destroyCacheBuffer; index must be 0
        // or 1.
        if (cacheBuffers == null) {
            initCacheBuffer();
        }
        return cacheBuffers[index];
    }

    protected void destroyCacheBuffer() {
        // The next request makes fresh buffers from the sizes then current.
        cacheBuffers = null;
    }

    /** Tells the page which watermark was tapped: type 1 project, 2 image, 4 tag, and its index. */
    protected class WaterMarkClickEvent implements View.OnClickListener {
        private final int type;
        private final int index;

        public WaterMarkClickEvent(int type, int index) {
            this.type = type;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Code is always 200; type and index are the ones fixed when the listener was made.
            Map<String, Object> params = new HashMap<>();
            params.put("code", 200);
            params.put("type", type);
            params.put("index", index);
            fireEvent("onWaterMarkClick", params);
        }
    }
}
