/*
 * Implements a uni-app native camera component on the legacy android.hardware.Camera API. It
 * inflates a SurfaceView preview with a watermark overlay, opens the camera once the surface has a
 * size and permissions are granted, and exposes JS methods for capture, recording, focus, zoom,
 * flash, exposure and compression. A still capture flows from takePhoto through the JPEG callback
 * into saveImage, which rotates, scales or mirrors the bitmap, can save an unwatermarked copy,
 * draws the overlay views into it and writes it out. During recording, onPreviewFrame passes each
 * NV21 preview frame, plus a cached bitmap of the overlay, to MediaMuxerThread. The camera field
 * and the isFocusing flag are the state shared by the touch handler, the focus callbacks,
 * stopPreview and startPreview, and most settings take effect by calling startPreview again, which
 * releases and reopens the camera.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EvbeVelCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback{

    /**
     * Static, so it can be reached without the component. surfaceChanged builds a fresh one from
     * the instance context on every size change, and onActivityDestroy sets it to null.
     */
    public static MyClass myClass;
    /**
     * Root returned to the framework from initComponentHostView; it holds the preview surface, the
     * focus indicator and the watermark container.
     */
    private FrameLayout frameLayout;
    private SurfaceView surfaceView;
    /**
     * Container of every watermark view. Its children are what ImageUtil draws into saved photos
     * and recorded frames, and its first child's rotation steers photo rotation when landscape
     * mode is off.
     */
    private RelativeLayout mWaterMarkRootView;

    /**
     * Indexed by list position, matching the "img"+i view tags. It grows with Arrays.copyOf when a
     * longer list arrives and is set to null when the list is cleared.
     */
    private WaterMark4Image[] waterMark4Images;
    /**
     * Same scheme as waterMark4Images, with "tag"+i view tags.
     */
    private WaterMark4Tag[] waterMark4Tags;

    protected boolean isChangeWaterMark = true;//用来避免一个水印被保存下来，水印发生改变就重新获取图片;
    /**
     * Bitmap of the whole overlay, reused for every recorded frame until isChangeWaterMark is set
     * again. It stays null when the container had no children at the last render.
     */
    protected Bitmap lastWaterMark = null;

    //视频录制使用的属性————————————————————————————————————————————————————————————————————————————————————————
    int frameRate = 25;//设置视频录制的帧数
    int bitRate = 1;//设置码率
    int sizeLevel = 3;//设置分辨率
    //视频录制使用的属性————————————————————————————————————————————————————————————————————————————————————————


    protected String originalImageSavePath = ""; // 保存原图路径
    //预览相关属性————————————————————————————————————————————————————————————————————————————————————————————————————
    private Camera camera;//预览使用的对象
    /**
     * Set once, from initComponentHostView or the first surfaceCreated, and handed to the camera
     * as its preview display on every startPreview.
     */
    private SurfaceHolder mHolder;

    // 缩放与对焦状态
    private float currentZoom = 1.0f;
    private float maxZoom = 1.0f; // 最大缩放级
    /**
     * Lower clamp for both pinch zoom and setZoomLevel. Nothing in this class reassigns it, so
     * zoom never goes below index 1.
     */
    private float minZoom = 1.0f; // 最小缩放级别
    /**
     * Only meaningful while isZooming. Each MOVE compares against it and then overwrites it, so
     * each scale factor covers one event rather than the whole gesture.
     */
    private float lastFingerSpacing = 0.0f; // 上一次两指间距
    private boolean isZooming = false; // 是否正在缩放
    /**
     * Guards tap-to-focus. The touch listener sets it, and every focus path clears it on
     * completion or failure, as does stopPreview.
     */
    private boolean isFocusing = false; // 是否正在对焦
    /**
     * Wall-clock time of the last accepted tap, compared against the next ACTION_DOWN.
     */
    private long lastFocusTime = 0; // 上次对焦时间
    /**
     * Indicator placed at the tap point by showFocusIndicator and hidden by HideFocusViewHandler
     * three seconds later.
     */
    private View mClickFocusView;
    /**
     * Built at field setup with the no-argument Handler constructor, so it binds to the Looper of
     * the thread that constructs the component.
     */
    private HideFocusViewHandler hideFocusViewHandler = new HideFocusViewHandler();

    /**
     * Only forwards to BaseCamera. Views are built later in initComponentHostView, and the camera
     * is opened from the surface callbacks.
     */
    public EvbeVelCamera(UniSDKInstance instance,
                          AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }




    /**
     * Called by the framework to build the host view. It wires the touch gestures and the surface
     * callbacks, but does not open the camera; that waits for surfaceChanged.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // Inflated without a parent. Only the mFrameLayout child found below is returned as the
        // component's view.
        View view = LayoutInflater.from(context).inflate(R.layout.main_view,null);
        frameLayout = view.findViewById(R.id.mFrameLayout);
        surfaceView = view.findViewById(R.id.mSurfaceView);

        // 添加触摸事件处理：单指点击对焦，双指缩放
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 添加调试日志
                UniLogUtils.e(">>> 触摸事件: action=" + event.getAction() + ", pointerCount=" + event.getPointerCount() + 
                    ", x=" + event.getX() + ", y=" + event.getY());
                
                // One pointer means tap-to-focus, acted on only at ACTION_DOWN; two pointers mean
                // pinch zoom. Events with three or more pointers match neither branch and are just
                // consumed.
                if (event.getPointerCount() == 1) {
                    // 单指操作 - 一直有效，不受autoFocus控制
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // 防止短时间内多次触发对焦
                        long currentTime = System.currentTimeMillis();
                        // isFocusing is cleared only when the focus flow finishes or the camera is
                        // released, so taps are ignored until the current attempt reports back.
                        // Taps within 100 ms of the last accepted one are also dropped: one at
                        // 80 ms is ignored, one at 120 ms goes through.
                        if (isFocusing) {
                            UniLogUtils.e(">>> 正在对焦中，忽略此次点击");
                            return true;
                        }
                        // 如果距离上次对焦不到100ms，则忽略
                        if ((currentTime - lastFocusTime) < 100) {
                            UniLogUtils.e(">>> 对焦间隔太短，忽略此次点击 (间隔: " + (currentTime - lastFocusTime) + "ms)");
                            return true;
                        }
                        
                        UniLogUtils.e(">>> 检测到单指点击，执行手动对焦 (autoFocus设置: " + autoFocus + ")");
                        // The time is stamped and isFocusing raised before focusing starts, so a
                        // second tap that arrives during the call is already rejected.
                        lastFocusTime = currentTime;
                        isFocusing = true;
                        
                        // 执行手动对焦
                        performSmartFocus(event.getX(), event.getY(), v);
                    }
                } else if (event.getPointerCount() == 2) {
                    // 双指缩放操作
                    switch (event.getActionMasked()) {
                        // Fires when the second finger lands. The spacing at that moment is the
                        // baseline for the first MOVE.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            lastFingerSpacing = getFingerSpacing(event);
                            isZooming = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isZooming) {
                                float currentFingerSpacing = getFingerSpacing(event);
                                // Each 200 px change in spacing adds or removes one whole unit of
                                // scale. Spreading from 300 to 340 px gives 1 + 40/200 = 1.2, so a
                                // zoom of 2.0 becomes 2.4; pinching from 340 back to 300 gives
                                // 0.8.
                                float scaleFactor = 1.0f + (currentFingerSpacing - lastFingerSpacing) / 200f;
                                setZoom(scaleFactor);
                                lastFingerSpacing = currentFingerSpacing;
                            }
                            break;
                        // Zooming stops when either finger lifts; a new second finger restarts it
                        // with a fresh baseline.
                        case MotionEvent.ACTION_POINTER_UP:
                            isZooming = false;
                            break;
                    }
                }
                // Returning true for every event keeps this view receiving the rest of the
                // gesture, including later MOVE and POINTER events.
                return true;
            }
        });
        mClickFocusView = view.findViewById(R.id.mClickFocusView);
        mWaterMarkRootView = view.findViewById(R.id.mWaterMarkRootView);
        // The null check means the surface callback is added only once, even if the host view is
        // built again.
        if(mHolder==null){
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：initComponentHostView");
        return frameLayout;
    }

    /**
     * JS property setter. It stores the value and restarts nothing.
     */
    @Override
    @UniComponentProp(name = "frameRate")
    public void frameRate(int frameRate){
        this.frameRate = frameRate;
    }
    @Override
    @UniComponentProp(name = "bitRate")
    public void bitRate(int bitRate){
        this.bitRate = bitRate;
    }
    @UniComponentProp(name = "sizeLevel")
    public void sizeLevel(int sizeLevel){
        this.sizeLevel = sizeLevel;
    }


    // Surfaceview 初始化:
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Adopts the holder only when initComponentHostView did not already register one. The
        // camera is opened later, in surfaceChanged, once the size is known.
        if(mHolder==null){
            mHolder = holder;
            holder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期："+"surfaceCreated w="+ App.saveWidth+" h="+ App.saveHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Surface sizes a few pixels above 1080 or 1920 are snapped down: a height of 1085 is
        // stored as 1080 and 1925 as 1920, while 1095 stays 1095. For the width, only values just
        // above 1080 are snapped.
        App.saveHeight = h;
        if(h>1080 && h<=1089){
            App.saveHeight = 1080;
        }
        if(h>1920 && h<=1929){
            App.saveHeight = 1920;
        }
        App.saveWidth = w;
        if(w>1080 && w<=1089){
            App.saveWidth = 1080;
        }
        // The page size UniViewUtils reports for this instance, stored in App next to the pixel
        // save size.
        App.windowWidth = UniViewUtils.getWeexWidth(this.mUniSDKInstance.getInstanceId());
        App.windowHeight = UniViewUtils.getUniHeight(this.mUniSDKInstance.getInstanceId());
        LogUtils.e("最佳 保存的高度 转移角度："+ App.saveHeight+"  "+ App.saveWidth +"   app="+ App.windowWidth+":"+ App.windowHeight);

        // A fresh MyClass replaces the previous static instance on every size change.
        myClass = new MyClass(this.mUniSDKInstance.getContext());
        // The camera is opened only when not already previewing, so a later size change keeps the
        // running preview with the preview size chosen from the earlier save size.
        if(!this.isPreviewing){
            checkPermission();
        }
        UniLogUtils.e("原生相机插件预览视图生命周期："+"surfaceChanged -- isPreviewing："+this.isPreviewing+"  isAutoPreview："+this.isAutoPreview);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording is stopped before the preview, so the muxer is finished while the camera still
        // exists. stopPreview then releases the camera because its surface is gone.
        if(isRecording){
            stopRecord();
        }
        stopPreview();
        UniLogUtils.e("原生相机插件预览视图生命周期："+"surfaceDestroyed");
    }


    @UniJSMethod
    public void setImageWaterMark(List<Map<String, Object>> mImageData) {
        // Any call marks the overlay dirty, so the next recorded frame renders it again. A null or
        // empty list removes every image view and drops the array, and an exception during removal
        // ends the call silently.
        try {
            isChangeWaterMark = true;
            this.mImageData = mImageData;
            //删除图片水印，数据为null时
            if (mImageData == null || mImageData.size() == 0) {
                if (waterMark4Images != null && waterMark4Images.length > 0) {
                    for (int i = 0; i < waterMark4Images.length; i++) {
                        if (waterMark4Images[i] != null) {
                            mWaterMarkRootView.removeView(waterMark4Images[i]);
                        }
                    }
                    waterMark4Images = null;
                }
            }
        } catch (Exception e) {
            return;
        }
        // From here on the list has at least one entry.
        if (mImageData == null || mImageData.size() == 0) {
            return;
        }
        // The array grows with the list and is kept until the watermarks are removed.
        if (waterMark4Images == null) {
            waterMark4Images = new WaterMark4Image[mImageData.size()];
        } else if (waterMark4Images.length < mImageData.size()) {
            waterMark4Images = Arrays.copyOf(waterMark4Images, mImageData.size());
        }
        for (int i = 0; i < mImageData.size(); i++) {
            // A view already carrying this index's tag is reused and only updated; otherwise a new
            // one is created, tagged and added. For three entries the tags are img0, img1 and
            // img2.
            WaterMark4Image waterMark4Image = mWaterMarkRootView.findViewWithTag("img"+i);
            if(waterMark4Image == null){
                waterMark4Images[i] = new WaterMark4Image(this.mUniSDKInstance.getContext());
                waterMark4Image = waterMark4Images[i];
                waterMark4Image.setTag("img"+i);
                // Click kinds passed to WaterMarkClickEvent in this class are 1 for the project
                // watermark, 2 for image watermarks and 4 for tag watermarks, each paired with the
                // list index.
                waterMark4Image.setOnClickListener(new WaterMarkClickEvent(2,i));
                mWaterMarkRootView.addView(waterMark4Image);
            }
            waterMark4Image.updateData(mImageData.get(i));
        }
    }

    @UniJSMethod
    public void setTableWaterMark(Map<String, Object> mTableData) {
        // Table and project watermarks each use the single view that newInstance returns, tagged
        // with its getWaterMarkName. A null or empty map passes that view to removeView; otherwise
        // it is added if needed and then updated.
        this.mTableData = mTableData;
        isChangeWaterMark = true;
        if (mTableData == null || mTableData.isEmpty()) {
            //删除表格
            mWaterMarkRootView.removeView(WaterMark4Table.newInstance(this.mUniSDKInstance.getContext()));
            return;
        }
        WaterMark4Table waterMark4Table = WaterMark4Table.newInstance(this.mUniSDKInstance.getContext());
        waterMark4Table.setTag(waterMark4Table.getWaterMarkName());
        // The view is added only when no child already carries its name tag, so repeated calls do
        // not add a second copy under that tag.
        if(mWaterMarkRootView.findViewWithTag(waterMark4Table.getWaterMarkName()) == null){
            mWaterMarkRootView.addView(waterMark4Table);
        }
        waterMark4Table.updateData(mTableData);
    }

    @UniJSMethod
    public void setTagWaterMark(List<Map<String, Object>> mTagData) {
        // Unlike setImageWaterMark, the data and dirty flag are stored before the try, so they are
        // set even if removal throws.
        this.mTagData = mTagData;
        isChangeWaterMark = true;
        try {
            //删除标签水印，数据为null时
            if (mTagData == null || mTagData.size() == 0) {
                if (waterMark4Tags != null && waterMark4Tags.length > 0) {
                    for (int i = 0; i < waterMark4Tags.length; i++) {
                        if (waterMark4Tags[i] != null) {
                            mWaterMarkRootView.removeView(waterMark4Tags[i]);
                        }
                    }
                    waterMark4Tags = null;
                }
            }
        } catch (Exception e) {
            return;
        }
        if (mTagData == null || mTagData.size() == 0) {
            return;
        }
        if (waterMark4Tags == null) {
            waterMark4Tags = new WaterMark4Tag[mTagData.size()];
        } else if (waterMark4Tags.length < mTagData.size()) {
            waterMark4Tags = Arrays.copyOf(waterMark4Tags, mTagData.size());
        }
        for (int i = 0; i < mTagData.size(); i++) {
            // Same reuse-by-tag scheme as the image watermarks, with tags tag0, tag1 and so on.
            WaterMark4Tag waterMark4Tag = mWaterMarkRootView.findViewWithTag("tag"+i);
            if(waterMark4Tag == null){
                waterMark4Tags[i] = new WaterMark4Tag(this.mUniSDKInstance.getContext());
                waterMark4Tag = waterMark4Tags[i];
                waterMark4Tag.setTag("tag"+i);
                waterMark4Tag.setOnClickListener(new WaterMarkClickEvent(4,i));
                mWaterMarkRootView.addView(waterMark4Tag);
            }
            waterMark4Tag.updateData(mTagData.get(i));
        }
    }

    @UniJSMethod
    public void setTextWaterMark(Map<String, Object> mProjectData) {
        this.mProjectData = mProjectData;
        isChangeWaterMark = true;
        if (mProjectData == null || mProjectData.isEmpty()) {
            //删除工程水印
            mWaterMarkRootView.removeView(WaterMark4Project.newInstance(this.mUniSDKInstance.getContext()));
            return;
        }
        WaterMark4Project waterMark4Project = WaterMark4Project.newInstance(this.mUniSDKInstance.getContext());
        waterMark4Project.setTag(waterMark4Project.getWaterMarkName());
        // Only a newly added project view gets a click listener, with kind 1 and index 0.
        if(mWaterMarkRootView.findViewWithTag(waterMark4Project.getWaterMarkName()) == null){
            mWaterMarkRootView.addView(waterMark4Project);
            waterMark4Project.setOnClickListener(new WaterMarkClickEvent(1,0));
        }
        waterMark4Project.updateData(mProjectData);
    }



    /**
     * 保存图片操作
     *
     * @param data
     */
    public void saveImage(byte[] data) {
        // Receives the JPEG from takePhoto's callback. The steps run in this order: decode, turn
        // to portrait, scale or mirror, save the unwatermarked copy, draw the watermark, turn for
        // landscape, save and report. An exception at any step reports code 2004 and skips the
        // rest.
        try {
            BitmapFactory.Options optionsOri=new  BitmapFactory.Options();
            // A full-size ARGB_8888 decode with no subsampling, so the bitmap holds every captured
            // pixel.
            optionsOri.inSampleSize=1;
            optionsOri.inPreferredConfig=Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,optionsOri);

            LogUtils.e("1保存照片的尺寸  w="+bitmap.getWidth()+" h="+bitmap.getHeight());
            Matrix matrix = new Matrix();
            // A frame at least as wide as it is tall is turned 90 degrees, so a 4000x3000 capture
            // becomes 3000x4000. A taller-than-wide frame is left as it is.
            if (bitmap.getWidth()>=bitmap.getHeight()){
                matrix.postRotate(90);
                UniLogUtils.e("保存照片调试-> 照片横向，应用90度旋转");
            }else {
                UniLogUtils.e("保存照片调试-> 照片竖向，不旋转");
            }
            // 先校正照片方向
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            LogUtils.e("2保存照片的尺寸  w="+bitmap.getWidth()+" h="+bitmap.getHeight());
            // A fresh matrix, so the second transform carries only scaling and mirroring and not
            // the rotation already applied.
            matrix = new Matrix();

            // Only quality "high" keeps the captured resolution. Any other value, including null,
            // takes the scaling branch.
            if ("high".equals(quality)) {
                // 高清模式：保持原始照片分辨率
                UniLogUtils.e("High质量模式：保持原始照片分辨率 " + bitmap.getWidth() + "x" + bitmap.getHeight());
                // 应用镜像（前置摄像头）
                if (cameraType == 1){
                    // The front camera (type 1) is flipped with scale (1, -1), mirroring the
                    // already-rotated bitmap across its horizontal axis.
                    matrix.postScale(1,-1);
                    UniLogUtils.e("应用镜像翻转");
                }
                // scaledBitmap 保持原始尺寸不缩放
            } else {
                //标准模式：按保存尺寸等比缩放
                float scaleX = (float)App.saveWidth / bitmap.getWidth();
                // The bitmap is fitted inside the save size without distortion. A 3000x4000 photo
                // with a 1080x1920 save size gives scaleX 0.36 and scaleY 0.48, so the scale is
                // 0.36 and the result is 1080x1440. A scale above 1 enlarges smaller captures.
                float scaleY = (float)App.saveHeight / bitmap.getHeight();
                float scale = Math.min(scaleX, scaleY); // 计算最小缩放比例以保持图像比例
                int newWidth = Math.round(bitmap.getWidth() * scale);
                int newHeight = Math.round(bitmap.getHeight() * scale);
                UniLogUtils.e("标准模式 原始尺寸："+bitmap.getWidth()+" : "+bitmap.getHeight()+"  缩放后尺寸："+newWidth+":"+newHeight);
                matrix.postScale(scale, scale); // 应用计算出的缩放比例
                UniLogUtils.e("应用等比缩放："+scale);
                if (cameraType == 1){
                    matrix.postScale(1,-1);
                    UniLogUtils.e("应用镜像翻转");
                }
            }
            LogUtils.e("3保存照片的尺寸  w="+bitmap.getWidth()+" h="+bitmap.getHeight());

            Bitmap scaledBitmap =bitmap;
            // A matrix still at identity (high quality, back camera) means no transform, so the
            // rotated bitmap is used without a second copy.
            if (!matrix.isIdentity()){
                scaledBitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            LogUtils.e("4保存照片的尺寸  w="+scaledBitmap.getWidth()+" h="+scaledBitmap.getHeight());

            // 保存按比例缩放的无水印原图
            if (isSaveOriginalImage) {
                // The unwatermarked copy is taken here, before mergeWaterMark2Photo draws the
                // overlay into scaledBitmap, so it never contains the watermark.
                UniLogUtils.e("保存照片调试-> 开始保存无水印原图");
                saveOriginalImage(scaledBitmap);
            }

            // 把水印绘制到照片上
            ImageUtil.mergeWaterMark2Photo(scaledBitmap, mWaterMarkRootView);
            UniLogUtils.e("保存照片调试-> 第一次旋转后尺寸: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
            

            
            // 横屏模式处理：根据isAbleLandscape和direction参数调整最终照片方向
            if (this.isAbleLandscape) {
                // Landscape photos are turned by direction: "left" by -90, "right" by 90 and
                // "reverse" by 180. Any other value except "normal" leaves the matrix at identity
                // but still passes through createBitmap.
                UniLogUtils.e("保存照片调试-> 支持横屏拍照，direction: " + direction);
                // 只有当方向不是normal时才进行旋转
                if (!"normal".equals(direction)) {
                    Matrix finalMatrix = new Matrix();
                    int rotationDegrees = 0;

                    if (("left".equals(direction))) {
                        finalMatrix.setRotate(-90);
                        rotationDegrees = -90;
                        UniLogUtils.e("保存照片调试-> 向左横屏，应用-90度旋转");

                    }
                    if ("right".equals(direction)) {
                        finalMatrix.setRotate(90);
                        rotationDegrees = 90;
                        UniLogUtils.e("保存照片调试-> 向右横屏，应用90度旋转");

                    }
                    if ("reverse".equals(direction)) {
                        finalMatrix.setRotate(180);
                        rotationDegrees = 180;
                        UniLogUtils.e("保存照片调试-> 倒立，应用180度旋转");
                    }
                    
                    UniLogUtils.e("保存照片调试-> 应用横屏旋转: " + rotationDegrees + "度");
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), finalMatrix, true);
                    UniLogUtils.e("保存照片调试-> 横屏旋转后尺寸: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                } else {
                    UniLogUtils.e("保存照片调试-> direction为normal，不进行横屏旋转");
                }
            } else {
                UniLogUtils.e("保存照片调试-> 不支持横屏拍照或isAbleLandscape为false");
                // 即使isAbleLandscape为false，也根据水印的实际旋转角度来调整
                if (mWaterMarkRootView != null && mWaterMarkRootView.getChildCount() > 0) {
                    // Without landscape support, the first overlay child's rotation decides: 90
                    // turns the photo by -90, and 270 turns it by 90. Any other angle, including 0
                    // or 180, leaves it, and only child index 0 is checked.
                    View waterMarkView = mWaterMarkRootView.getChildAt(0);
                    if (waterMarkView != null) {
                        float rotationAngle = waterMarkView.getRotation();
                        UniLogUtils.e("保存照片调试-> 检测到水印旋转角度: " + rotationAngle);
                        
                        // 根据水印的实际旋转角度来调整照片
                        if (rotationAngle == 90 || rotationAngle == 270) {
                            Matrix photoMatrix = new Matrix();
                            int photoRotationDegrees = 0;
                            
                            if (rotationAngle == 90) {
                                photoMatrix.setRotate(-90);
                                photoRotationDegrees = -90;
                            } else if (rotationAngle == 270) {
                                photoMatrix.setRotate(90);
                                photoRotationDegrees = 90;
                            }
                            
                            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), photoMatrix, true);
                            UniLogUtils.e("保存照片调试-> 根据水印状态应用旋转: " + photoRotationDegrees + "度");
                            UniLogUtils.e("保存照片调试-> 根据水印调整后尺寸: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                        }
                    }
                }
            }

            long time = System.currentTimeMillis();
            // The file name is imgPreName followed by the current epoch milliseconds, and
            // jpgSavePath places it under fileSavePath with a .jpg extension.
            imageFileName = imgPreName + time;
            jpgSavePath = fileSavePath + File.separator + imageFileName + ".jpg";
            
            UniLogUtils.e("自定义图片文件名：" + imageFileName);
            UniLogUtils.e("自定义图片路径：" + jpgSavePath);

            // 计算压缩质量
            int finalQuality;
            // Level 0 and calculateCompressQuality agree on 100, so this branch only changes the
            // log text. Level 4 would give 100 - 12 = 88.
            if (compressLevel == 0) {
                finalQuality = 100; // 无压缩时使用优化质量
                UniLogUtils.e("默认压缩: 使用优化质量 " + finalQuality + "%");
            } else {
                finalQuality = calculateCompressQuality(compressLevel);
                UniLogUtils.e("自定义压缩: 等级 " + compressLevel + " -> 质量 " + finalQuality + "%");
            }
            
            UniLogUtils.e("保存照片调试-> 使用质量: " + finalQuality + "%");
            
            // Sandbox saving is not given the name or path built above. Album saving takes one
            // path before Android 10 (Q) and another from it on.
            if(isSave2Album == false){
                imageSavePath = FileUtil.saveSandBoxHighQuality(scaledBitmap, finalQuality);
            }else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imageSavePath = FileUtil.saveFileUnderAndroidQHighQuality(this.mUniSDKInstance.getContext(), scaledBitmap,
                        imageFileName, imageFormat, jpgSavePath, isSave2Album, finalQuality);
                }else {
                    // Android 10+
                    imageSavePath = FileUtil.saveFileOnAndroidQHighQuality(this.mUniSDKInstance.getContext(),
                        jpgSavePath, imageFileName, scaledBitmap, isSave2Album, finalQuality);
                }
            }
            
            // imageSavePath is whatever FileUtil returned. logImageSaveResults only writes to the
            // log and does not change the outcome reported below.
            UniLogUtils.e("保存照片调试-> 照片保存完成，保存路径: " + imageSavePath);
            
            // 记录保存结果日志
            logImageSaveResults(imageSavePath);
            // 成功消息，包含压缩信息
            String successMessage;
            if (compressLevel == 0) {
                successMessage = "拍照成功，图片保存成功！ (优化压缩: " + finalQuality + "%, 文件大小已优化)";
            } else {
                successMessage = "拍照成功，图片保存成功！ (压缩等级: " + compressLevel + ", 质量: " + finalQuality + "%)";
            }
            // The original's path is appended only when saving originals is on and the last
            // original save left a non-empty path; saveOriginalImage clears it to "" when it
            // fails.
            backData("onTakePhotoSuccess", 200, isSaveOriginalImage && !originalImageSavePath.isEmpty() ? 
                successMessage + " 同时保存了无水印原图，路径：" + originalImageSavePath : successMessage);
            LogUtils.e("6保存照片的尺寸  w="+scaledBitmap.getWidth()+" h="+scaledBitmap.getHeight());
            // Recycled only after the success callback. On the exception path the bitmaps are not
            // recycled here.
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
        } catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常："+e.toString());
            backData("onReceiveInfo", 2004, "拍照图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        }
    }



    /**
     * 保存按比例缩放的无水印原图
     *
     * @param bitmap 经过缩放但无水印的原始图片
     */
    private void saveOriginalImage(Bitmap bitmap) {
        try {
            // 创建无水印的原图副本
            Bitmap originalBitmap = bitmap.copy(bitmap.getConfig(), false);
            UniLogUtils.e("保存原图调试-> 复制原图尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
            
            // 处理画面旋转方向，与主照片保持一致
            if (this.isAbleLandscape) {
                // Uses the same rotation rules as saveImage, so the original and the watermarked
                // photo end up in the same orientation.
                UniLogUtils.e("保存原图调试-> 支持横屏拍照，direction: " + direction);
                // 只有当方向不是normal时才进行旋转
                if (!"normal".equals(direction)) {
                    Matrix originalMatrix = new Matrix();
                    int originalRotationDegrees = 0;
                    
                    if (("left".equals(direction))) {
                        originalMatrix.setRotate(-90);
                        originalRotationDegrees = -90;
                        UniLogUtils.e("保存原图调试-> 向左横屏，应用-90度旋转");
                    }
                    if ("right".equals(direction)) {
                        originalMatrix.setRotate(90);
                        originalRotationDegrees = 90;
                        UniLogUtils.e("保存原图调试-> 向右横屏，应用90度旋转");
                    }
                    if ("reverse".equals(direction)) {
                        originalMatrix.setRotate(180);
                        originalRotationDegrees = 180;
                        UniLogUtils.e("保存原图调试-> 倒立，应用180度旋转");
                    }
                    
                    UniLogUtils.e("保存原图调试-> 应用横屏旋转: " + originalRotationDegrees + "度");
                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), originalMatrix, true);
                    UniLogUtils.e("保存原图调试-> 横屏旋转后尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                } else {
                    UniLogUtils.e("保存原图调试-> direction为normal，不进行横屏旋转");
                }
            } else {
                UniLogUtils.e("保存原图调试-> 不支持横屏拍照或isAbleLandscape为false");
                // 即使isAbleLandscape为false，也根据水印的实际旋转角度来调整原图
                if (mWaterMarkRootView != null && mWaterMarkRootView.getChildCount() > 0) {
                    View waterMarkView = mWaterMarkRootView.getChildAt(0);
                    if (waterMarkView != null) {
                        float rotationAngle = waterMarkView.getRotation();
                        UniLogUtils.e("保存原图调试-> 检测到水印旋转角度: " + rotationAngle);
                        
                        // 根据水印的实际旋转角度来调整原图
                        if (rotationAngle == 90 || rotationAngle == 270) {
                            Matrix originalMatrix = new Matrix();
                            int originalRotationDegrees = 0;
                            
                            if (rotationAngle == 90) {
                                originalMatrix.setRotate(-90);
                                originalRotationDegrees = -90;
                            } else if (rotationAngle == 270) {
                                originalMatrix.setRotate(90);
                                originalRotationDegrees = 90;
                            }
                            
                            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), originalMatrix, true);
                            UniLogUtils.e("保存原图调试-> 根据水印状态应用旋转: " + originalRotationDegrees + "度");
                            UniLogUtils.e("保存原图调试-> 根据水印调整后尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                        }
                    }
                }
            }
            
            // 生成原图文件名（添加后缀标识）
            String originalFileName = imgPreName + System.currentTimeMillis() + "_original";
            // A separate timestamp read and an "_original" suffix, so this name differs from the
            // main photo's even within the same millisecond.
            String originalFilePath = fileSavePath + File.separator + originalFileName + ".jpg";
            UniLogUtils.e("保存原图调试-> 开始保存原图，文件名: " + originalFileName);
            
            // 根据压缩等级计算质量
            int originalQuality = calculateCompressQuality(compressLevel);
            // Same quality mapping as saveImage: level 0 gives 100, and level 2 gives 94.
            UniLogUtils.e("保存原图调试-> 原图压缩等级: " + compressLevel + ", 压缩质量: " + originalQuality + "%");
            
            // The built path is passed on only in the album branch; sandbox saving gets the bitmap
            // and quality alone.
            if (isSave2Album == false) {
                originalImageSavePath = FileUtil.saveSandBoxHighQuality(originalBitmap, originalQuality);
                UniLogUtils.e("保存原图调试-> 原图保存到沙盒: " + originalImageSavePath);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    originalImageSavePath = FileUtil.saveFileUnderAndroidQHighQuality(
                        this.mUniSDKInstance.getContext(),
                        originalBitmap,
                        originalFileName,
                        imageFormat,
                        originalFilePath,
                        isSave2Album,
                        originalQuality
                    );
                } else {
                    originalImageSavePath = FileUtil.saveFileOnAndroidQHighQuality(
                        this.mUniSDKInstance.getContext(),
                        originalFilePath,
                        originalFileName,
                        originalBitmap,
                        isSave2Album,
                        originalQuality
                    );
                }
                UniLogUtils.e("保存原图调试-> 原图保存到相册: " + originalImageSavePath);
            }

            UniLogUtils.e("保存原图调试-> 无水印原图保存成功: " + originalImageSavePath);
            // The copy is recycled after saving. scaledBitmap in saveImage is a separate bitmap
            // and stays alive for the watermark merge.
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        } catch (Exception e) {
            // Failure is logged and leaves no original path. saveImage carries on afterwards, so the
            // watermarked photo is still saved.
            UniLogUtils.e("保存无水印原图出现异常：" + e.toString());
            originalImageSavePath = "";
            e.printStackTrace();
        }
    }


    /**
     * 动态申请权限，预览需要相机权限
     */
    public void checkPermission() {
        String[] permissions;
        // Preview alone needs only CAMERA. When isNeedRecordModule is positive, the audio and
        // storage permissions that startRecord asks for are requested here as well.
        if (isNeedRecordModule > 0){
            // 需要启用录制功能，请求视频录制相关权限
            permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};
        }else {
            // 默认只启动预览功能，只请求摄像头权限
            permissions = new String[]{"android.permission.CAMERA"};
        }
        // Preview starts only if every requested permission is granted. A partial grant leaves
        // isPreviewing false and sends no callback from here.
        XXPermissions.with(this.mUniSDKInstance.getContext())
               .permission(permissions)
               .request((granted, all) -> {
                   UniLogUtils.e("权限--->" + all + "  " + granted.toString());
                   if (all) {
                       startPreview();
                   }
               });
    }

    /**
     * 回调预览图片数据
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Every frame hands a buffer back to the camera, because setPreviewCallbackWithBuffer
        // delivers frames only into buffers that have been added. Recording and idle use different
        // getCacheBuffer calls.
        if(isRecording){
            if(data != null){
                // The overlay is rendered to a bitmap only after a watermark setter marks it
                // changed. Later frames reuse lastWaterMark, which stays null when the container
                // is empty.
                if(isChangeWaterMark){
                    isChangeWaterMark = false;
                    if(mWaterMarkRootView.getChildCount() > 0){
                        lastWaterMark = ImageUtil.viewToBitmap4Video(mWaterMarkRootView);
                    }else {
                        lastWaterMark = null;
                    }
                }
                // Each frame's data goes to the muxer together with the current overlay bitmap.
                MediaMuxerThread.addVideoFrameData(data,lastWaterMark);
                camera.addCallbackBuffer(getCacheBuffer());
            }
        }else{
            camera.addCallbackBuffer(getCacheBuffer(0));
        }
    }


    /**
     * 停止预览
     */
    private void stopPreview() {
        // The flag is cleared even when no camera is open, so it matches the camera state after
        // any call.
        isPreviewing = false;
        // A released camera never reports a focus that was under way, so taps are let through again.
        isFocusing = false;
        if (this.camera != null) {
            // The preview callback is removed before stopping and releasing, so no frame is
            // delivered for a released camera.
            this.camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            UniLogUtils.e("原生相机插件 停止预览：stopPreview");
        }
    }


    /**
     * 开始预览
     */
    private void startPreview() {
        // Any open camera is released first. Every setting change (focus mode, flash, lens)
        // reaches the hardware by calling this method again.
        stopPreview();
        isPreviewing = true;
        // cameraType is the camera id: openBack sets 0 and openFront sets 1.
        camera = Camera.open(cameraType); //0 后置，1 前置
        // 注意：setDisplayOrientation设置的是预览方向，
        // 保存前强制旋转，所以保存的图片是竖版的图片，不会跟随app方向变化
        camera.setDisplayOrientation(90);

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);//NV21  YV12
        // 预览分辨率
        Camera.Size preSize = Utils.getOptimalSizeByBest(parameters,App.saveHeight, App.saveWidth);
        UniLogUtils.e("最佳分辨率："+preSize.width +"  "+preSize.height);
        App.previewWidth = preSize.width;
        App.previewHeight = preSize.height;


        // 对焦模式设置
        List<String> focusModes = parameters.getSupportedFocusModes();
        UniLogUtils.e("设备支持的对焦模式: " + focusModes.toString());
        UniLogUtils.e("当前autoFocus设置: " + autoFocus);
        
        // With autoFocus on, continuous video is preferred, then continuous picture, then auto.
        // With it off, fixed is preferred, then infinity, then auto. If none is supported, the
        // device's default mode stays.
        if (autoFocus) {
            // 开启自动对焦时，尝试启用最佳自动对焦模式
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                UniLogUtils.e("✓ 设置连续视频对焦模式");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                UniLogUtils.e("✓ 设置连续拍照对焦模式");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                UniLogUtils.e("✓ 设置自动对焦模式");
            }
        } else {
            // 关闭自动对焦时，设置为固定对焦模式
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                UniLogUtils.e("✓ 设置固定对焦模式（禁用自动对焦）");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                UniLogUtils.e("✓ 设置无穷远对焦模式（禁用自动对焦）");
            } else {
                // 如果固定对焦不支持，则使用自动对焦作为兜底
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    UniLogUtils.e("! 设备不支持固定对焦，使用自动对焦模式");
                }
            }
        }

        // 选择录像兼容参数
        parameters.setRecordingHint(true);

        // 设置闪光灯
        if(cameraType == 0) {
            // Only the back camera gets the flash mode; the front camera keeps its default.
            parameters.setFlashMode(flashMode); //只有后置有闪光灯
        }

        // 适配SurfaceView
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // Height follows the preview's aspect with integer math. A screen width of 1080 and a
        // 1920x1080 preview give 1080*1920/1080 = 1920 px, and the width is left as laid out.
        layoutParams.height = ScreenUtils.getAppScreenWidth() * App.previewWidth/App.previewHeight;
        surfaceView.setLayoutParams(layoutParams);

        parameters.setPreviewSize(App.previewWidth, App.previewHeight);
        UniLogUtils.e("设置XX预览分辨率："+App.previewWidth +"  "+App.previewHeight);
        // 保存分辨率
        Camera.Size picSize = Utils.getOptimalPictureSize(parameters,App.previewWidth, App.previewHeight, quality);
        // Picture size is chosen by Utils from the preview size and the quality setting,
        // separately from the preview size set above.
        UniLogUtils.e("设置XX最佳照片分辨率："+picSize.width +"  "+picSize.height);
        parameters.setPictureSize(picSize.width, picSize.height);
        
        // 优化相机参数以保持图片质量
        optimizeCameraParameters(parameters);

        // 白平衡设置——————————————————————————————————————————————————————————————————————
        List<String> wbModes = parameters.getSupportedWhiteBalance();
        // Auto white balance is preferred, and daylight is used otherwise.
        if (wbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            UniLogUtils.e("支持白平衡，并设置为自动");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO); // 自动白平衡
        }else if (wbModes.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            UniLogUtils.e("不支持白平衡，并设置白天模式");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT); // 日光白平衡
        }

        // 设置智能曝光控制
        setupSmartExposureControl(parameters);

        // Everything above only edited the Parameters object; nothing reaches the camera until
        // setParameters here. setupSmartExposureControl ran after optimizeCameraParameters, so its
        // scene-mode choice is the one applied.
        try {
            // 记录预览格式每像素位数
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            camera.setParameters(parameters);
            camera.setPreviewDisplay(mHolder);

            // Buffers are set up before the first one is added, and the buffer callback is
            // installed before startPreview, so the first frame already has a buffer to fill.
            initCacheBuffer();
            // 使用缓冲区方式接收预览帧，每次startPreview前需要addCallbackBuffer
            camera.addCallbackBuffer(getCacheBuffer(0));
            camera.setPreviewCallbackWithBuffer(this);

            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            UniLogUtils.e("摄像头模式发生异常："+e.toString());
            // A failed setup leaves isPreviewing false, so takePhoto refuses and
            // startPreviewByUser will try again.
            isPreviewing = false; // 预览失败时重置预览状态
        }
    }




    /**
     * 拍照
     */
    @UniJSMethod
    public void takePhoto() {
        // 检查预览状态
        if(!isPreviewing){
            // Without a running preview the reply is 400 and no capture is attempted.
            backData("onReceiveInfo", 400, 
                "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }
        
        // 检查摄像头是否准备就绪
        if (camera != null) {
            // Album saving also asks for external storage. When the camera is null, nothing
            // happens and JS gets no callback.
            String[] permissions;
            if (isSave2Album){
                permissions = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
            }else {
                permissions = new String[]{"android.permission.CAMERA"};
            }
            XXPermissions.with(this.mUniSDKInstance.getContext())
                   .permission(permissions)
                   .request((granted, all) -> {
                       UniLogUtils.e("权限--->" + all + "  " + granted.toString());
                       if (all) {
                           // getFullPath(1) is called before the capture and resetFullPath(1)
                           // after the save, bracketing one photo.
                           getFullPath(1);

                   Camera.ShutterCallback shutter = () -> {
                       // 快门按下的时候调用
                       backData("onReceiveInfo", 200, "拍照快门已按下");
                       Log.d("照相", "按下快门");
                   };
                   
                   // 设置摄像头参数进行降噪处理
                   try {
                       // Noise settings are pushed just before capture, based on the zoom at that
                       // moment. A failure here is logged and the capture still goes ahead.
                       Camera.Parameters parameters = camera.getParameters();
                       
                       // 应用降噪处理
                       // currentZoom is truncated to the index, as in setZoom. applyNoiseReduction
                       // needs an index of 2 or more, while the extra keys below only need
                       // currentZoom above 1.0. At 1.5, only wavelet-denoise and raw-denoise are
                       // set.
                       applyNoiseReduction(parameters, (int) this.currentZoom);
                       
                       // 额外的降噪处理（放大时）
                       if (this.currentZoom > 1.0f) {
                           // 如果摄像头支持，设置降噪相关参数
                           if (parameters.get("wavelet-denoise") != null) {
                               parameters.set("wavelet-denoise", "on"); // 小波降噪
                           }
                           if (parameters.get("raw-denoise") != null) {
                               parameters.set("raw-denoise", "on"); // 原始数据降噪
                           }
                       }
                       
                       camera.setParameters(parameters);
                   } catch (Exception e) {
                       UniLogUtils.e("拍照前设置降噪参数失败："+e.toString());
                   }

                   // takePicture stops the preview, so the callback restarts it before saving. The
                   // whole save runs inside this callback.
                   Camera.PictureCallback jpeg = (data, camera1) -> {
                       // 拍好照片的时候调用
                       backData("onReceiveInfo", 200, "拍照的相片数据已经收到，等待进行保存处理保存");
                       camera1.startPreview();
                       saveImage(data);
                       resetFullPath(1);
                       Log.d("照相", "拍照了");
                   };
                   // The raw callback is null, so only the shutter and JPEG stages report.
                   camera.takePicture(shutter, null, jpeg);
                       }
                   });
        }
    }


    /**
     * 开始录制视频
     */
    @UniJSMethod
    public void startRecord() {
        // Recording always asks for all three permissions, whatever isNeedRecordModule is.
        String[] permissions = new String[]{"android.permission.CAMERA",
                "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE"};

        XXPermissions.with(this.mUniSDKInstance.getContext())
                .permission(permissions)
                .request((granted, all) -> {
                    UniLogUtils.e("权限--->"+all+"  "+granted.toString());
                    if(all){
                        // Buffers are rebuilt, frameCount is zeroed and the muxer is given this
                        // component and started before isRecording is raised. onPreviewFrame
                        // therefore feeds the muxer only after it is running.
                        initCacheBuffer();
                        frameCount = 0;
                        camera.addCallbackBuffer(getCacheBuffer(0));
                        backData("onReceiveInfo", 200, "开始录像");
                        getFullPath(2);
                        MediaMuxerThread.camera = this;
                        MediaMuxerThread.startMuxer();
                        isRecording = true;
                    }
                });
    }


    @UniJSMethod
    public void stopRecord() {
        // isRecording drops first, so onPreviewFrame stops feeding the muxer before the buffers
        // are destroyed and the muxer is stopped.
        isRecording = false;
        destroyCacheBuffer();
        MediaMuxerThread.stopMuxer();
        //如果需要保存到系统相册，需要刷新下媒体库
        videoSavePath = getFullPath(2);
        UniLogUtils.e("视频保存成功路径："+videoSavePath);
        if(isSave2Album){
            FileUtil.scanMediaFile(this.mUniSDKInstance.getContext(), videoSavePath);
        }
        // Size is logged in MB with an integer division first: 5,242,880 bytes / 1024 = 5120, and
        // 5120 / 1024.0 = 5.0 MB.
        long len = new File(videoSavePath).length();
        UniLogUtils.e("写入数据 结束录制：" + "文件大小= " + len + "字节，" + (len / 1024 / 1024.0) + " MB");
        resetFullPath(2);
        backData("onRecordSuccess", 200, "录制视频保存成功！");
    }



    @UniJSMethod
    public void openAutoFocus() {
        // Focus, lens and flash setters store the choice and reopen the camera through
        // startPreview directly, without the permission request that checkPermission makes.
        autoFocus = true;
        startPreview();
        backData("onReceiveInfo", 200, "设置为自动对焦");
    }


    @UniJSMethod
    public void closeAutoFocus() {
        autoFocus = false;
        startPreview();
        backData("onReceiveInfo", 200, "关闭自动对焦");
    }

    @UniJSMethod
    public void openFront() {
        cameraType = 1;
        startPreview();
        backData("onReceiveInfo", 200, "打开前置摄像头");
    }

    @UniJSMethod
    public void openBack() {
        cameraType = 0;
        startPreview();
        backData("onReceiveInfo", 200, "打开后置摄像头");
    }
    //闪光灯类型 off（关闭）；on（开启）；auto（系统决定）；torch（保持开启）
    @UniJSMethod
    public void openFlash(String type) {
        // A null type falls back to "on". Any other string is passed unchanged to setFlashMode on
        // the next back-camera start.
        flashMode = type!=null? type : "on";
        startPreview();
        backData("onReceiveInfo", 200, "开启拍照时的闪光灯类型："+flashMode);
    }

    @UniJSMethod
    public void closeFlash() {
        flashMode = "off";
        startPreview();
        backData("onReceiveInfo", 200, "关闭拍照时的闪光灯");
    }

    /**
     * 手动启动预览，用于手动预览模式
     */
    @UniJSMethod
    public void startPreviewByUser() {
        // Asks for permissions and starts preview once all are granted. The 200 reply is sent
        // before the grant result is known.
        if (!isPreviewing) {
            // 手动模式：组件会自动申请权限并启动预览
            checkPermission();
            backData("onReceiveInfo", 200, "手动预览模式：自动申请所需权限并在授权后启动预览");
        } else {
            backData("onReceiveInfo", 200, "当前已是预览状态，无需重复开启");
        }
    }

    /**
     * 手动停止预览，用于手动预览模式
     */
    @UniJSMethod
    public void stopPreviewByUser() {
        // Releases the camera through stopPreview.
        if (isPreviewing) {
            stopPreview();
            backData("onReceiveInfo", 200, "手动预览模式：用户主动停止预览");
        } else {
            backData("onReceiveInfo", 200, "当前不是预览状态，无需停止预览");
        }
    }

    /**
     * 设置是否保存无水印原图
     *
     * @param isSaveOriginalImage 是否保存无水印原图
     */
    @UniJSMethod
    public void setSaveOriginalImage(boolean isSaveOriginalImage) {
        // Only affects later captures; the method changes nothing else.
        this.isSaveOriginalImage = isSaveOriginalImage;
        backData("onReceiveInfo", 200, "设置保存原图: " + isSaveOriginalImage);
        UniLogUtils.e("JS设置是否保存原图: " + isSaveOriginalImage);
    }

    /**
     * 通过onGetOriginalImagePath回调返回最后保存的无水印原图路径
     */
    @UniJSMethod
    public void getOriginalImagePath() {
        // Reports the path of the most recent original save. onActivityDestroy and a failed
        // original save reset it to "".
        if (!originalImageSavePath.isEmpty()) {
            backData("onGetOriginalImagePath", 200, originalImageSavePath);
            UniLogUtils.e("返回原图路径: " + originalImageSavePath);
        } else {
            backData("onGetOriginalImagePath", 400, "原图路径为空，可能没有保存原图或保存失败");
        }
    }

    /**
     * 保守的压缩质量计算方法
     * 
     * @param compressLevel 压缩等级 0-10
     * @return 计算后的压缩质量 85-100
     */
    private int calculateCompressQuality(int compressLevel) {
        // Zero or negative means no compression (100). Otherwise the quality drops 3 points per
        // level with an 85 floor: level 3 gives 91, level 5 gives 85, and level 8 (76) is raised
        // to 85, so levels 5 to 10 all save at 85.
        if (compressLevel <= 0) {
            return 100; // 无压缩
        }
        
        // 每级降低3%，最低保持85%
        int finalQuality = Math.max(85, Math.min(100, 100 - compressLevel * 3));
        
        UniLogUtils.e("保守压缩调试-> 压缩等级: " + compressLevel + ", 计算质量: " + finalQuality + "%");
        return finalQuality;
    }

    /**
     * 设置图片压缩等级 (0-10)
     * 
     * @param level 压缩等级，0为默认(保存质量100%)，1-10每级降低3%的保存质量，最低85%
     */
    @UniJSMethod
    public void setCompressLevel(int level) {
        // Levels outside 0 to 10 are rejected with 400, and the old level is kept.
        if (level < 0 || level > 10) {
            backData("onReceiveInfo", 400, "压缩等级必须在0-10之间");
            return;
        }
        
        this.compressLevel = level;
        
        // 计算质量值（用于显示）
        int previewQuality = calculateCompressQuality(level);
        
        backData("onReceiveInfo", 200, "设置压缩等级: " + level + " (保存质量: " + previewQuality + "%)");
        UniLogUtils.e("JS设置压缩等级: " + level + ", 对应质量: " + previewQuality + "%");
    }

    /**
     * 通过onGetCompressLevel回调返回当前压缩等级
     */
    @UniJSMethod
    public void getCompressLevel() {
        // The level is sent to JS as a string.
        backData("onGetCompressLevel", 200, String.valueOf(compressLevel));
        UniLogUtils.e("返回当前压缩等级: " + compressLevel);
    }

    /**
     * 获取压缩信息（包含具体质量值）
     */
    @UniJSMethod
    public void getCompressionInfo() {
        // 计算具体质量值
        int qualityValue = calculateCompressQuality(compressLevel); // 等级0为100，与saveImage保存时相同
        
        String info = "压缩等级: " + compressLevel + " (保存质量: " + qualityValue + "%)";
        // Level 0 gets an extra note in the text; its quality is the same 100 as any level at or
        // below zero.
        if (compressLevel == 0) {
            info += " - 优化压缩模式，文件大小已优化";
        }
        
        backData("onReceiveInfo", 200, info);
        UniLogUtils.e(info);
    }

    /**
     * 开屏，APP在前台时回调
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("原生相机插件生命周期："+"onActivityResume");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityResume");
    }

    /**
     * 切后台时回调
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // This method itself only clears the flag; releasing the camera is left to stopPreview
        // callers such as surfaceDestroyed.
        isPreviewing =false;
        UniLogUtils.e("原生相机插件生命周期："+"onActivityPause");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityPause");
    }


    /**
     * 页面卸载，可以在这里把所有内容销毁
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Teardown order: overlay views and the cached overlay bitmap go first, recording is
        // stopped, touch and surface callbacks are removed, then the camera and buffers are
        // released and the static MyClass is dropped.
        isPreviewing =false;
        
        // 停止方向监听
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }

        if(mWaterMarkRootView != null){
            mWaterMarkRootView.removeAllViews();
        }
        
        // 清理缓存的水印
        if (lastWaterMark != null && !lastWaterMark.isRecycled()) {
            lastWaterMark.recycle();
            lastWaterMark = null;
        }
        
        // 清理原图路径
        originalImageSavePath = "";
        
        if(isRecording){
            stopRecord();
        }
        UniLogUtils.e("原生相机插件生命周期："+"onActivityDestroy");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityDestroy");

        // 移除监听
        if(surfaceView != null){
            // Removing the touch listener and surface callback keeps later taps and surface events
            // from reaching this component after the camera is released.
            surfaceView.setOnTouchListener(null);
        }
        
        if(mHolder != null){
            mHolder.removeCallback(this);
        }
        stopPreview();
        destroyCacheBuffer();
        myClass = null;
    }

    /**
     * 计算两个手指之间的距离
     */
    private float getFingerSpacing(MotionEvent event) {
        // Straight-line distance between pointers 0 and 1. Fingers at (100,100) and (400,500) give
        // sqrt(300² + 400²) = 500.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * 设置相机缩放级别
     */
    private void setZoom(float scaleFactor) {
        // Pinch zoom is silently ignored when there is no camera or no zoom support.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                // 计算新的缩放级别
                float newZoom = currentZoom * scaleFactor;
                // 限制缩放范围
                newZoom = Math.max(minZoom, Math.min(newZoom, params.getMaxZoom()));
                // currentZoom keeps the fraction, so slow pinches add up, but only the truncated
                // index reaches the camera: 2.4 sets index 2, and the index moves to 3 only at
                // 3.0. The value is clamped to minZoom and getMaxZoom().
                currentZoom = newZoom;
                UniLogUtils.e("当前缩放级别："+newZoom+"  "+scaleFactor);
                // 设置缩放
                int zoomLevel = (int) newZoom;
                params.setZoom(zoomLevel);
                try {
                    // 应用降噪处理
                    applyNoiseReduction(params, zoomLevel);
                    
                    // Zoom and noise settings reach the camera in one setParameters call. A
                    // failure is logged, and currentZoom keeps the new value.
                    camera.setParameters(params);
                } catch (Exception e) {
                    UniLogUtils.e("设置缩放失败："+e.toString());
                }
            }
        }
    }

    /**
     * 放大时开启降噪、锐化等参数
     * 
     * @param parameters 相机参数
     * @param zoomLevel 当前缩放级别
     */
    private void applyNoiseReduction(Camera.Parameters parameters, int zoomLevel) {
        // Index 0 or 1 changes nothing, so these settings start at index 2.
        if (zoomLevel <= 1) {
            // 未放大时，不需要降噪处理
            return;
        }
        
        try {
            // Each vendor key is written only if the camera already reports it, because get
            // returns null for keys it does not know.
            if (parameters.get("iso") != null) {
                parameters.set("iso", "auto");
            }
            if (parameters.get("denoise") != null) {
                parameters.set("denoise", "on");
            }
            if (parameters.get("noise-reduction-mode") != null) {
                parameters.set("noise-reduction-mode", "high-quality");
            }
            if (parameters.get("edge") != null) {
                parameters.set("edge", "high");
            }
            // 设置锐化
            if (parameters.get("sharpness") != null) {
                // 获取支持的最大锐化值
                int maxSharpness = 100;
                try {
                    // The last comma-separated entry of sharpness-values is taken as the maximum,
                    // so "0,50,100" gives 100. An entry that fails to parse keeps 100.
                    String supportedSharpness = parameters.get("sharpness-values");
                    if (supportedSharpness != null && !supportedSharpness.isEmpty()) {
                        String[] values = supportedSharpness.split(",");
                        maxSharpness = Integer.parseInt(values[values.length - 1]);
                    }
                } catch (Exception e) {
                    // 解析失败时使用默认值100
                }
                // 根据缩放级别计算，确保不超过最大支持值
                int sharpnessValue = Math.min(maxSharpness, 50 + (zoomLevel * 5));
                // Sharpness is 50 plus 5 per zoom index, capped by that maximum: index 4 gives 70,
                // and index 12 gives 110, capped to 100.
                parameters.set("sharpness", String.valueOf(sharpnessValue));
            }
            // 设置对比度
            if (parameters.get("contrast") != null) {
                parameters.set("contrast", "high");
            }
            // JPEG quality is set to 100 whenever zoomed, the same value optimizeCameraParameters
            // set at startup.
            parameters.setJpegQuality(100);
            
        } catch (Exception e) {
            UniLogUtils.e("设置降噪参数失败："+e.toString());
        }
    }

    /**
     * 设置相机缩放级别（供外部调用）
     * @param zoomLevel 缩放级别，1为原始大小，大于1为放大
     */
    @UniJSMethod
    public void setZoomLevel(float zoomLevel) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                // Same clamp and truncation as pinch zoom: 3.7 sets index 3 while currentZoom
                // keeps 3.7. With no camera, no reply is sent.
                float newZoom = Math.max(minZoom, Math.min(zoomLevel, params.getMaxZoom()));
                currentZoom = newZoom;
                int zoomLevelInt = (int) newZoom;
                params.setZoom(zoomLevelInt);
                try {
                    // 应用降噪处理
                    applyNoiseReduction(params, zoomLevelInt);
                    
                    camera.setParameters(params);
                    backData("onReceiveInfo", 200, "设置缩放级别成功："+newZoom);
                } catch (Exception e) {
                    backData("onReceiveInfo", 400, "设置缩放级别失败："+e.toString());
                }
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * 获取当前缩放级别
     */
    @UniJSMethod
    public void getZoomLevel() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                // Reports the camera's own zoom index, not currentZoom, so after a request of 3.7
                // it reports 3.
                backData("onReceiveInfo", 200, "当前缩放级别："+params.getZoom());
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }


    /**
     * 获取最大缩放级别
     */
    @UniJSMethod
    public void getMaxZoomLevel() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                backData("onReceiveInfo", 200, "最大缩放级别："+params.getMaxZoom());
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * 获取最小缩放级别
     */
    @UniJSMethod
    public void getMinZoomLevel() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                // minZoom, the lowest value setZoom and setZoomLevel accept, reported as a whole
                // number.
                backData("onReceiveInfo", 200, "最小缩放级别："+(int) minZoom);
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * 重置对焦模式为自动对焦（供外部调用）
     */
    @UniJSMethod
    public void resetFocusMode() {
        // The focus mode is applied directly, without restarting preview. autoFocus becomes true
        // only when a mode is found, and when neither mode is supported the method returns 400
        // before any setParameters.
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                
                // 优先设置连续自动对焦模式
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    autoFocus = true;
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    backData("onReceiveInfo", 200, "已重置为连续聚焦模式");
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    autoFocus = true;
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    backData("onReceiveInfo", 200, "已重置为自动聚焦模式");
                } else {
                    backData("onReceiveInfo", 400, "无法设置合适的聚焦模式");
                    return;
                }
                
                camera.setParameters(params);
                UniLogUtils.e("重置聚焦模式成功");
            } catch (Exception e) {
                backData("onReceiveInfo", 400, "重置聚焦模式失败："+e.toString());
                UniLogUtils.e("重置聚焦模式失败："+e.toString());
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * 智能对焦方法 - 结合点击对焦和测光
     */
    private void performSmartFocus(float x, float y, View touchView) {
        // Every exit from the focus flow must clear isFocusing or hand off to a path that does;
        // otherwise all later taps are ignored until stopPreview runs.
        if (camera == null || surfaceView == null) {
            UniLogUtils.e("对焦失败：相机或SurfaceView未初始化");
            isFocusing = false;
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();
            // 检查设备是否支持对焦区域设置
            if (params.getMaxNumFocusAreas() <= 0) {
                // Without focus-area support, center focus is used instead and no indicator is
                // shown.
                UniLogUtils.e("设备不支持对焦区域设置，使用中心对焦");
                performCenterFocus();
                return;
            }
            
            UniLogUtils.e("=== 对焦调试信息 ===");
            UniLogUtils.e("触摸坐标: (" + x + ", " + y + ")");
            UniLogUtils.e("SurfaceView尺寸: " + surfaceView.getWidth() + "x" + surfaceView.getHeight());
            
            // 计算对焦区域
            Rect focusRect = calculateFocusArea(x, y, surfaceView);
            UniLogUtils.e("计算的对焦区域: " + focusRect.toString());
            
            // 显示聚焦指示器
            showFocusIndicator(x, y);
            
            // 执行单次对焦
            performDirectFocus(focusRect);
            
        } catch (Exception e) {
            UniLogUtils.e("对焦过程发生异常: " + e.toString());
            e.printStackTrace();
            // 异常时执行中心对焦作为备用方案
            performCenterFocus();
        }
    }

    /**
     * 手动对焦区域计算：把触摸坐标转换为相机坐标系的对焦区域
     */
    private Rect calculateFocusArea(float x, float y, View view) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        
        UniLogUtils.e("=== 手动对焦坐标转换 ===");
        UniLogUtils.e("原始触摸坐标: (" + x + ", " + y + ")");
        UniLogUtils.e("SurfaceView尺寸: " + viewWidth + "x" + viewHeight);
        
        // 确保坐标在view范围内
        x = Math.max(0, Math.min(x, viewWidth - 1));
        // Coordinates are clamped to the view first: a tap at x = -5 becomes 0, and x = 1085 in a
        // 1080-wide view becomes 1079.
        y = Math.max(0, Math.min(y, viewHeight - 1));
        
        // 第一步：计算相对坐标 (0-1范围)
        float relativeX = x / viewWidth;
        float relativeY = y / viewHeight;
        
        UniLogUtils.e("相对坐标: (" + relativeX + ", " + relativeY + ")");
        
        // 第二步：90度旋转 (因为相机坐标系与屏幕坐标系不同)
        // 旋转公式: newX = y, newY = 1 - x
        float rotatedX = relativeY;           // 旋转后的X = 原始的Y
        // Screen Y becomes camera X, and screen X is inverted into camera Y, matching the
        // 90-degree display orientation set in startPreview.
        float rotatedY = 1.0f - relativeX;    // 旋转后的Y = 1 - 原始的X
        
        UniLogUtils.e("旋转前相对坐标: (" + relativeX + ", " + relativeY + ")");
        UniLogUtils.e("旋转后相对坐标: (" + rotatedX + ", " + rotatedY + ")");
        
        // 第三步：映射到相机座标系 (-1000 到 1000)
        int cameraX = (int) ((rotatedX * 2000) - 1000);
        // Values from 0 to 1 map to -1000..1000. A tap at (270,480) in a 1080x1920 view gives
        // relative (0.25,0.25), rotated (0.25,0.75) and camera (-500,500).
        int cameraY = (int) ((rotatedY * 2000) - 1000);
        
        UniLogUtils.e("最终相机坐标: (" + cameraX + ", " + cameraY + ")");
        
        // 创建对焦区域
        int focusRange = 80;
        // A square with half-width 80 around the point, clipped at the edges. Centre (-500,500)
        // gives (-580,420)-(-420,580), while a top-left tap maps to (-1000,1000) and gives
        // (-1000,920)-(-920,1000).
        int left = Math.max(cameraX - focusRange, -1000);
        int top = Math.max(cameraY - focusRange, -1000);
        int right = Math.min(cameraX + focusRange, 1000);
        int bottom = Math.min(cameraY + focusRange, 1000);
        
        Rect focusRect = new Rect(left, top, right, bottom);
        
        UniLogUtils.e("对焦区域: " + focusRect.toString());
        UniLogUtils.e("对焦区域中心: (" + cameraX + ", " + cameraY + ")");
        UniLogUtils.e("=========================");
        
        return focusRect;
    }

    /**
     * 显示聚焦提示框
     */
    private void showFocusIndicator(float x, float y) {
        try {
            // 聚焦框尺寸
            int focusViewSize = UniViewUtils.dip2px(80);
            
            // 确保聚焦框不会超出屏幕边界
            int adjustedX = Math.max(focusViewSize / 2, Math.min((int) x, surfaceView.getWidth() - focusViewSize / 2));
            // The indicator centre is kept half its size away from each edge. With 80 dp = 240 px
            // at density 3, a tap at x = 50 is centred at 120, so the view's left edge sits at 0.
            int adjustedY = Math.max(focusViewSize / 2, Math.min((int) y, surfaceView.getHeight() - focusViewSize / 2));
            
            mClickFocusView.setVisibility(View.VISIBLE);
            mClickFocusView.setX(adjustedX - focusViewSize / 2);
            mClickFocusView.setY(adjustedY - focusViewSize / 2);
            
            UniLogUtils.e("聚焦指示器显示位置: (" + (adjustedX - focusViewSize / 2) + ", " + (adjustedY - focusViewSize / 2) + ")");
            
            // 使用Handler延迟隐藏聚焦框
            if (hideFocusViewHandler != null) {
                // Any pending hide is removed first, so each tap shows the indicator for a full
                // three seconds.
                hideFocusViewHandler.removeMessages(1); // 移除之前的延迟消息
                hideFocusViewHandler.sendEmptyMessageDelayed(1, 3000);//延迟三秒再消失
            }
        } catch (Exception e) {
            UniLogUtils.e("显示聚焦指示器失败: " + e.toString());
        }
    }
    
    /**
     * 中心对焦作为备用方案
     */
    private void performCenterFocus() {
        try {
            UniLogUtils.e("执行中心对焦");
            // Any running focus is cancelled before switching to AUTO. Center focus sets no areas,
            // so the camera uses its default region.
            camera.cancelAutoFocus();
            
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Without AUTO mode there is no focus result to wait for, so the flag is cleared at
            // once.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
                
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        UniLogUtils.e("中心对焦结果: " + (success ? "成功" : "失败"));
                        backData("onReceiveInfo", 200, "中心对焦" + (success ? "成功" : "失败"));
                        isFocusing = false; // 重置对焦标志
                        
                        // 延迟3秒后恢复自动对焦模式
                        new Handler().postDelayed(() -> {
                            // Three seconds after the result, a continuous or auto mode is
                            // restored with the areas cleared. This happens only on the
                            // center-focus path, not after a tap focus.
                            restoreAutoFocusMode();
                        }, 3000);
                    }
                });
            } else {
                isFocusing = false;
            }
        } catch (Exception e) {
            UniLogUtils.e("中心对焦失败: " + e.toString());
            isFocusing = false;
        }
    }

    /**
     * 直接手动对焦
     * 执行一次对焦后保持当前对焦状态，允许用户移动镜头重新调整
     */
    private void performDirectFocus(Rect focusRect) {
        try {
            UniLogUtils.e(">>> 开始执行手动对焦 <<<");
            UniLogUtils.e("autoFocus设置: " + autoFocus + " (手动对焦不受此限制)");
            
            // 取消当前对焦
            camera.cancelAutoFocus();
            
            // 设置对焦区域
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            
            // 检查设备是否支持对焦区域设置
            if (params.getMaxNumFocusAreas() <= 0) {
                // Checked again on freshly read parameters. Without support this falls back to
                // center focus, which clears the flag itself.
                UniLogUtils.e("✗ 设备不支持对焦区域设置，支持的最大对焦区域数: " + params.getMaxNumFocusAreas());
                performCenterFocus();
                return;
            }
            
            UniLogUtils.e("✓ 设备支持对焦区域设置，最大支持: " + params.getMaxNumFocusAreas() + " 个区域");
            
            // Without AUTO mode the tap is refused with 400 and the flag is cleared.
            if (!focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                UniLogUtils.e("✗ 设备不支持FOCUS_MODE_AUTO");
                backData("onReceiveInfo", 400, "设备不支持手动对焦模式");
                isFocusing = false;
                return;
            }
            
            // 设置为单次对焦模式
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            UniLogUtils.e("✓ 设置为单次对焦模式 (FOCUS_MODE_AUTO)");
            
            // 清除之前的对焦区域
            params.setFocusAreas(null);
            // Old areas are cleared before the new one is set, so only the latest tap's area
            // applies.
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(null);
            }
            
            // 创建新的对焦区域
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            // Weight 1000, the largest Camera.Area allows, for the only area in the list. The same
            // area is reused for metering, so exposure follows the tapped spot.
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(focusArea);
            params.setFocusAreas(focusAreas);
            UniLogUtils.e("✓ 已设置对焦区域: " + focusRect.toString());
            
            // 设置测光区域 (帮助对焦)
            if (params.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(focusArea);
                params.setMeteringAreas(meteringAreas);
                UniLogUtils.e("✓ 已设置测光区域，支持的最大测光区域数: " + params.getMaxNumMeteringAreas());
                
                // 动态调整曝光参数
                adjustExposureForFocus(params);
            } else {
                UniLogUtils.e("- 设备不支持测光区域设置");
            }
            
            // 应用所有设置
            camera.setParameters(params);
            // Focus stays in AUTO with this area after the attempt. A continuous mode comes back
            // only through startPreview or resetFocusMode.
            UniLogUtils.e("✓ 所有相机参数已应用");
            
            // 直接执行单次对焦，完成后保持当前状态
            executeDirectAutoFocus();
            
        } catch (Exception e) {
            UniLogUtils.e("手动对焦执行异常: " + e.toString());
            e.printStackTrace();
            backData("onReceiveInfo", 400, "手动对焦执行失败: " + e.getMessage());
            isFocusing = false;
        }
    }
    
    /**
     * 执行单次自动对焦，失败时重试一次
     */
    private void executeDirectAutoFocus() {
        try {
            UniLogUtils.e(">>> 开始执行优化的手动对焦 <<<");
            
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    UniLogUtils.e(">>> 手动对焦结果: " + (success ? "成功" : "失败") + " <<<");
                    
                    // Success clears the flag immediately. Failure retries once after 200 ms and
                    // clears the flag when the retry reports, answering JS with 200 or 400.
                    if (success) {
                        // 对焦成功，保持当前对焦状态
                        backData("onReceiveInfo", 200, "手动对焦成功！目标已清晰");
                        UniLogUtils.e("✓ 手动对焦成功，保持当前对焦状态");
                        isFocusing = false; // 重置对焦标志
                    } else {
                        // 对焦失败，尝试快速重试
                        UniLogUtils.e("✗ 手动对焦失败，尝试快速重试");
                        
                        // 200ms后重试
                        new Handler().postDelayed(() -> {
                            // If the camera was released in the meantime, stopPreview has already
                            // cleared isFocusing, so nothing more is needed here.
                            if (camera != null) {
                                try {
                                    UniLogUtils.e(">>> 执行对焦重试 <<<");
                                    camera.autoFocus(new Camera.AutoFocusCallback() {
                                        @Override
                                        public void onAutoFocus(boolean retrySuccess, Camera retryCamera) {
                                            UniLogUtils.e(">>> 对焦重试结果: " + (retrySuccess ? "重试成功" : "重试失败") + " <<<");
                                            if (retrySuccess) {
                                                backData("onReceiveInfo", 200, "对焦重试成功！目标已清晰");
                                            } else {
                                                backData("onReceiveInfo", 400, "对焦失败，请尝试点击其他位置");
                                            }
                                            isFocusing = false; // 重置对焦标志
                                        }
                                    });
                                } catch (Exception e) {
                                    UniLogUtils.e("对焦重试异常: " + e.toString());
                                    isFocusing = false; // 重置对焦标志
                                }
                            }
                        }, 200);
                    }
                }
            });
        } catch (Exception e) {
            UniLogUtils.e("手动对焦执行异常: " + e.toString());
            backData("onReceiveInfo", 400, "手动对焦执行异常: " + e.getMessage());
            isFocusing = false; // 重置对焦标志
        }
    }
    
    /**
     * 恢复自动对焦模式
     */
    private void restoreAutoFocusMode() {
        try {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                
                // Continuous video is preferred over auto here, while resetFocusMode prefers
                // continuous picture. Areas are cleared only where the device supports them.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                
                // 清除对焦和测光区域
                if (params.getMaxNumFocusAreas() > 0) {
                    params.setFocusAreas(null);
                }
                if (params.getMaxNumMeteringAreas() > 0) {
                    params.setMeteringAreas(null);
                }
                
                camera.setParameters(params);
                UniLogUtils.e("已恢复自动对焦模式");
            }
        } catch (Exception e) {
            UniLogUtils.e("恢复自动对焦模式失败: " + e.toString());
        }
    }
    
    /**
     * 设置智能曝光控制
     */
    private void setupSmartExposureControl(Camera.Parameters parameters) {
        try {
            UniLogUtils.e("=== 设置智能曝光控制参数 ===");
            
            // 1. 设置曝光补偿为0，让系统自动控制，保持准确的亮度还原
            if (parameters.getMinExposureCompensation() != 0 || parameters.getMaxExposureCompensation() != 0) {
                // Runs only when the device reports a non-zero compensation range, and pins
                // compensation to 0 so auto exposure alone decides brightness.
                int minComp = parameters.getMinExposureCompensation();
                int maxComp = parameters.getMaxExposureCompensation();
                float step = parameters.getExposureCompensationStep();
                
                UniLogUtils.e("曝光补偿范围: " + minComp + " 到 " + maxComp + ", 步长: " + step);
                
                // 设置为0，让相机自动确定最佳曝光，保持准确的亮度还原
                int exposureCompensation = 0;
                
                parameters.setExposureCompensation(exposureCompensation);
                UniLogUtils.e("✓ 设置平衡曝光补偿: " + exposureCompensation + " (" + exposureCompensation * step + " EV)");
            } else {
                UniLogUtils.e("- 设备不支持曝光补偿");
            }
            
            // 2. 设置自动曝光测光模式为评价测光
            try {
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    UniLogUtils.e("✓ 设备支持测光区域设置，最大支持: " + parameters.getMaxNumMeteringAreas() + " 个区域");
                    
                    // 设置评价测光
                    try {
                        // The "metering" key is rewritten only if the camera reports it;
                        // "metering-mode" is tried as a second name.
                        String meteringMode = parameters.get("metering");
                        if (meteringMode != null) {
                            parameters.set("metering", "matrix");
                            UniLogUtils.e("✓ 设置评价测光模式");
                        } else {
                            // 尝试其他平台的测光参数
                            if (parameters.get("metering-mode") != null) {
                                parameters.set("metering-mode", "matrix");
                                UniLogUtils.e("✓ 设置评价测光模式（备用方法）");
                            }
                        }
                    } catch (Exception e) {
                        UniLogUtils.e("设置测光模式参数失败: " + e.toString());
                    }
                } else {
                    UniLogUtils.e("- 设备不支持测光区域设置");
                }
            } catch (Exception e) {
                UniLogUtils.e("检查测光支持失败: " + e.toString());
            }
            
            // 3. 设置场景模式为自动（让系统智能识别场景）
            List<String> sceneModes = parameters.getSupportedSceneModes();
            // Auto scene is preferred, then outdoor, then landscape. A null list leaves the scene
            // unchanged.
            if (sceneModes != null) {
                if (sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    UniLogUtils.e("✓ 设置自动场景模式");
                } else if (sceneModes.contains("outdoor")) {
                    // 户外场景，适合自然光环境
                    parameters.setSceneMode("outdoor");
                    UniLogUtils.e("✓ 设置户外场景模式");
                } else if (sceneModes.contains(Camera.Parameters.SCENE_MODE_LANDSCAPE)) {
                    // 风景场景，适合通用场景
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                    UniLogUtils.e("✓ 设置风景场景模式");
                }
            }
            
            // 4. 设置ISO感光度（如果支持）
            try {
                String isoValues = parameters.get("iso-values");
                if (isoValues != null) {
                    UniLogUtils.e("设备支持的ISO值: " + isoValues);
                    
                    // 选择合适的ISO值，优先选择auto或较低的值
                    if (isoValues.contains("auto")) {
                        // Substring checks on the iso-values text: "auto" is chosen first, then
                        // 200, then 100. If none matches, iso is left as it is.
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 设置ISO为自动（推荐）");
                    } else if (isoValues.contains("200")) {
                        parameters.set("iso", "200");
                        UniLogUtils.e("✓ 设置ISO为200（平衡设置）");
                    } else if (isoValues.contains("100")) {
                        parameters.set("iso", "100");
                        UniLogUtils.e("✓ 设置ISO为100");
                    }
                } else {
                    // 某些设备可能通过不同的参数名支持ISO
                    if (parameters.get("iso") != null) {
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 尝试设置ISO为自动");
                    } else {
                        UniLogUtils.e("- 设备不支持ISO设置");
                    }
                }
            } catch (Exception e) {
                UniLogUtils.e("设置ISO失败: " + e.toString());
            }
            
            // 5. 禁用自动曝光锁定，允许系统动态调整
            if (parameters.isAutoExposureLockSupported()) {
                // Both locks are turned off, so auto exposure and white balance keep adapting
                // after the settings above.
                parameters.setAutoExposureLock(false);
                UniLogUtils.e("✓ 禁用自动曝光锁定，允许动态调整");
            }
            
            // 6. 禁用自动白平衡锁定
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(false);
                UniLogUtils.e("✓ 禁用自动白平衡锁定");
            }
            
            UniLogUtils.e("=== 曝光控制参数设置完成 ===");
            
        } catch (Exception e) {
            UniLogUtils.e("设置曝光控制参数失败: " + e.toString());
        }
    }
    
    /**
     * 动态调整曝光以配合对焦
     */
    private void adjustExposureForFocus(Camera.Parameters parameters) {
        try {
            UniLogUtils.e(">>> 手动对焦时调整曝光参数 <<<");
            
            // 1. 在手动对焦时保持标准曝光补偿
            if (parameters.getMinExposureCompensation() != 0 || parameters.getMaxExposureCompensation() != 0) {
                // 在手动对焦时保持标准曝光补偿，保持准确的亮度还原
                parameters.setExposureCompensation(0);
                // Compensation goes back to 0 even if setExposureCompensation chose another value
                // earlier, so each tap focus resets it.
                UniLogUtils.e("✓ 手动对焦时保持标准曝光补偿: 0");
            }
            
            // 2. 确保自动曝光仍然有效
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(false);
                UniLogUtils.e("✓ 确保自动曝光锁定关闭");
            }
            
            // 3. 在手动对焦时优化ISO设置（如果支持）
            try {
                // ISO follows the same preference as setupSmartExposureControl, except that 100 is
                // not tried.
                String isoValues = parameters.get("iso-values");
                if (isoValues != null) {
                    if (isoValues.contains("auto")) {
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 手动对焦时保持自动ISO");
                    } else if (isoValues.contains("200")) {
                        // 对焦时使用平衡的ISO值
                        parameters.set("iso", "200");
                        UniLogUtils.e("✓ 手动对焦时设置ISO: 200（平衡设置）");
                    } else {
                        UniLogUtils.e("- 保持默认ISO设置");
                    }
                } else if (parameters.get("iso") != null) {
                    // 某些设备可能通过不同的参数名支持ISO
                    parameters.set("iso", "auto");
                    UniLogUtils.e("✓ 尝试设置自动ISO");
                }
            } catch (Exception e) {
                UniLogUtils.e("设置ISO失败，保持默认: " + e.toString());
            }
            
        } catch (Exception e) {
            UniLogUtils.e("动态调整曝光参数失败: " + e.toString());
        }
    }

    /**
     * 优化相机参数以保持图片质量
     */
    private void optimizeCameraParameters(Camera.Parameters parameters) {
        try {
            // 1. 设置JPEG质量为最高
            parameters.setJpegQuality(100);
            
            // 2. 设置场景模式为自动（避免过度处理）
            List<String> sceneModes = parameters.getSupportedSceneModes();
            // In startPreview, the scene mode chosen here is replaced by
            // setupSmartExposureControl's choice, which runs later.
            if (sceneModes != null) {
                if (sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                } else if (sceneModes.contains(Camera.Parameters.SCENE_MODE_LANDSCAPE)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                }
            }
            
            // 3. 设置图像效果为无（避免过度处理）
            List<String> colorEffects = parameters.getSupportedColorEffects();
            if (colorEffects != null && colorEffects.contains(Camera.Parameters.EFFECT_NONE)) {
                parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
            }
            
            // 4. 设置防闪烁（如果支持）
            List<String> antibanding = parameters.getSupportedAntibanding();
            // Antibanding prefers auto, then 50 Hz; a null list leaves it unchanged.
            if (antibanding != null) {
                if (antibanding.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                    parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
                } else if (antibanding.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
                    parameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                }
            }
            
            // 5. 设置视频稳定化
            if (parameters.isVideoStabilizationSupported()) {
                // Stabilization is enabled where the device supports it.
                parameters.setVideoStabilization(true);
            }
            
            UniLogUtils.e("已优化相机基本参数");
        } catch (Exception e) {
            UniLogUtils.e("优化相机参数失败："+e.toString());
        }
    }

    /**
     * 高质量的图片保存方法，质量不低于95%
     */
    private String saveImageWithLosslessOptimization(Bitmap bitmap, String fileName) {
        try {
            UniLogUtils.e("使用无损优化保存图片");
            
            String imageSavePath;
            // Quality never drops below 95 here: level 3 gives 91, which is raised to 95. On an
            // exception it saves again with the unraised quality, and both attempts use the
            // jpgSavePath field and the given fileName.
            int qualityValue = calculateCompressQuality(compressLevel);
            
            // 使用高质量设置
            if (qualityValue < 95) {
                qualityValue = 95; // 确保高质量
            }
            
            if (isSave2Album == false) {
                imageSavePath = FileUtil.saveSandBoxHighQuality(bitmap, qualityValue);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imageSavePath = FileUtil.saveFileUnderAndroidQHighQuality(
                        this.mUniSDKInstance.getContext(),
                        bitmap,
                        fileName,
                        imageFormat,
                        jpgSavePath,
                        isSave2Album,
                        qualityValue
                    );
                } else {
                    imageSavePath = FileUtil.saveFileOnAndroidQHighQuality(
                        this.mUniSDKInstance.getContext(),
                        jpgSavePath,
                        fileName,
                        bitmap,
                        isSave2Album,
                        qualityValue
                    );
                }
            }
            
            UniLogUtils.e("无损优化保存完成，质量: " + qualityValue + "%");
            return imageSavePath;
            
        } catch (Exception e) {
            UniLogUtils.e("无损优化保存失败: " + e.toString());
            // 回退到普通保存
            int qualityValue = calculateCompressQuality(compressLevel);
            if (isSave2Album == false) {
                return FileUtil.saveSandBoxHighQuality(bitmap, qualityValue);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return FileUtil.saveFileUnderAndroidQHighQuality(
                        this.mUniSDKInstance.getContext(), bitmap, fileName, imageFormat,
                        jpgSavePath, isSave2Album, qualityValue);
                } else {
                    return FileUtil.saveFileOnAndroidQHighQuality(
                        this.mUniSDKInstance.getContext(), jpgSavePath, fileName, bitmap,
                        isSave2Album, qualityValue);
                }
            }
        }
    }

    /**
     * 记录图片保存结果，便于调试
     */
    private void logImageSaveResults(String imagePath) {
        try {
            File file = new File(imagePath);
            if (file.exists()) {
                long fileSize = file.length();
                // Size in MB to two decimals: 3,145,728 bytes is logged as 3.00 MB.
                double fileSizeMB = fileSize / (1024.0 * 1024.0);
                
                UniLogUtils.e("=== 图片保存结果 ===");
                UniLogUtils.e("保存路径: " + imagePath);
                UniLogUtils.e("文件大小: " + String.format("%.2f MB", fileSizeMB) + " (" + fileSize + " 字节)");
                UniLogUtils.e("压缩等级: " + compressLevel);
                UniLogUtils.e("==================");
            } else {
                UniLogUtils.e("图片文件不存在: " + imagePath);
            }
        } catch (Exception e) {
            UniLogUtils.e("记录图片保存结果失败: " + e.toString());
        }
    }

    /**
     * 手动设置曝光补偿
     */
    @UniJSMethod
    public void setExposureCompensation(int compensation) {
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                
                // 确保曝光补偿在支持的范围内
                int minComp = parameters.getMinExposureCompensation();
                // The requested value is clamped to the device range. With a range of -12..12 and
                // a step of 1/6, a request of 20 becomes 12 and is reported as 2.0 EV.
                // startPreview and each tap focus reset it to 0.
                int maxComp = parameters.getMaxExposureCompensation();
                
                // 限制曝光补偿范围
                compensation = Math.max(minComp, Math.min(maxComp, compensation));
                
                parameters.setExposureCompensation(compensation);
                camera.setParameters(parameters);
                
                String message = "已设置曝光补偿: " + compensation + " (" + compensation * parameters.getExposureCompensationStep() + " EV)";
                backData("onReceiveInfo", 200, message);
                UniLogUtils.e(message);
                
            } catch (Exception e) {
                String error = "设置曝光补偿失败: " + e.toString();
                backData("onReceiveInfo", 400, error);
                UniLogUtils.e(error);
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * 获取当前曝光信息
     */
    @UniJSMethod
    public void getExposureInfo() {
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                
                // Reads whatever the camera holds now, including values set by a tap focus.
                int currentComp = parameters.getExposureCompensation();
                int minComp = parameters.getMinExposureCompensation();
                int maxComp = parameters.getMaxExposureCompensation();
                float step = parameters.getExposureCompensationStep();
                
                boolean autoExposureLock = parameters.getAutoExposureLock();
                
                StringBuilder info = new StringBuilder();
                info.append("=== 曝光信息 ===\n");
                info.append("当前曝光补偿: ").append(currentComp).append(" (").append(currentComp * step).append(" EV)\n");
                info.append("曝光补偿范围: ").append(minComp).append(" 到 ").append(maxComp).append("\n");
                info.append("曝光补偿步长: ").append(step).append("\n");
                info.append("自动曝光锁定: ").append(autoExposureLock ? "开启" : "关闭").append("\n");
                info.append("===============");
                
                backData("onReceiveInfo", 200, info.toString());
                UniLogUtils.e(info.toString());
                
            } catch (Exception e) {
                String error = "获取曝光信息失败: " + e.toString();
                backData("onReceiveInfo", 400, error);
                UniLogUtils.e(error);
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * 坐标转换测试方法，结果输出到日志
     */
    @UniJSMethod
    public void testCoordinateMapping() {
        if (surfaceView == null) {
            backData("onReceiveInfo", 400, "SurfaceView未初始化");
            return;
        }
        
        // Runs the same mapping as calculateFocusArea on the four corners, without the clamp, and
        // only logs the results. The bottom-right corner gives relative (1,1), rotated (1,0) and
        // camera (1000,-1000).
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        
        UniLogUtils.e("=== 坐标转换测试 ===");
        UniLogUtils.e("SurfaceView尺寸: " + viewWidth + "x" + viewHeight);
        UniLogUtils.e("测试四个角落的坐标转换:");
        
        float[][] testPoints = {
            {0, 0},                    // 左上角
            {viewWidth, 0},           // 右上角
            {0, viewHeight},          // 左下角
            {viewWidth, viewHeight}   // 右下角
        };
        
        String[] cornerNames = {"左上角", "右上角", "左下角", "右下角"};
        
        for (int i = 0; i < testPoints.length; i++) {
            float x = testPoints[i][0];
            float y = testPoints[i][1];
            
            // 第一步：计算相对坐标
            float relativeX = x / viewWidth;
            float relativeY = y / viewHeight;
            
            // 第二步：90度旋转
            float rotatedX = relativeY;
            float rotatedY = 1.0f - relativeX;
            
            // 第三步：映射到相机座标系
            int cameraX = (int) ((rotatedX * 2000) - 1000);
            int cameraY = (int) ((rotatedY * 2000) - 1000);
            
            UniLogUtils.e(cornerNames[i] + ": 屏幕(" + x + "," + y + ") -> " +
                         "相对(" + relativeX + "," + relativeY + ") -> " +
                         "旋转(" + rotatedX + "," + rotatedY + ") -> " +
                         "相机(" + cameraX + "," + cameraY + ")");
        }
        
        backData("onReceiveInfo", 200, "坐标转换测试完成，请查看日志");
    }

    /**
     * 重置曝光设置到最佳状态
     */
    @UniJSMethod
    public void resetExposureToOptimal() {
        if (camera != null) {
            try {
                // Reapplies the startup exposure settings, which pins compensation back to 0 and
                // unlocks auto exposure and white balance.
                Camera.Parameters parameters = camera.getParameters();
                
                // 重置为最佳曝光设置
                setupSmartExposureControl(parameters);
                
                camera.setParameters(parameters);
                
                String message = "已重置曝光设置到最佳状态";
                backData("onReceiveInfo", 200, message);
                UniLogUtils.e(message);
                
            } catch (Exception e) {
                String error = "重置曝光设置失败: " + e.toString();
                backData("onReceiveInfo", 400, error);
                UniLogUtils.e(error);
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * 处理聚焦框消失的Handler
     */
    private class HideFocusViewHandler extends Handler {
        /**
         * Any message hides the focus indicator; only message 1 is ever sent. hideFocusViewHandler
         * uses the no-argument Handler constructor at field setup, so it runs on the Looper of the
         * thread that builds this component. The hide is still posted through runOnUiThread, which
         * requires the context to be an Activity.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                ((Activity) mUniSDKInstance.getContext()).runOnUiThread(() -> {
                    if (mClickFocusView != null) {
                        mClickFocusView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

}
