package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.GPUImageBackgroundFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The live camera's makeup controller behind a {@link MakeupCam}: it holds the engine, the makeup
 * filter, the live settings and the {@link ApplyEffectCtrl} that applies configurations to them,
 * keeps the per-face state that the configurations hand it (lip shapes, smoothing), and draws the
 * background layers through its BackgroundHelper.
 */
public final class LiveMakeupCtrl implements LiveMakeupCtrlInterface {
    /** The faces that the live camera tracks. */
    static final int FACE_COUNT = 3;

    private final MakeupCam makeupCam;
    private final BaseVenus venus;
    private final CLMakeupLiveFilter filter;
    private final AccessoryCamWrapper accessoryCamWrapper;
    private final NecklaceFilter necklaceFilter = new NecklaceFilter();
    private final LiveSettingCtrl liveSettingCtrl = new LiveSettingCtrl();
    private final ApplyEffectCtrl applyEffectCtrl;
    private final LipShapeParameters[] lipShapes = new LipShapeParameters[FACE_COUNT];
    private final boolean[] filterEnabled = new boolean[FACE_COUNT];
    private final GPUImageBackgroundFilter backgroundFilter = new GPUImageBackgroundFilter();
    private final GPUImageBackgroundFilter foregroundFilter = new GPUImageBackgroundFilter();
    private final BackgroundHelper backgroundHelper;
    private volatile int skinSmoothIntensity;

    public LiveMakeupCtrl(MakeupCam makeupCam, BaseVenus venus, CLMakeupLiveFilter filter, ApplyEffectParams params,
                          boolean networking, AccessoryCamWrapper cameraCtrl) {
        this.makeupCam = makeupCam;
        this.venus = Objects.requireNonNull(venus, "venus == null");
        this.filter = Objects.requireNonNull(filter, "filter == null");
        this.accessoryCamWrapper = cameraCtrl;
        this.backgroundHelper = BackgroundHelper.create(PfCommons.getApplicationContext(), venus, backgroundFilter,
                foregroundFilter, false, new Object());
        this.applyEffectCtrl = new ApplyEffectCtrl(this, FACE_COUNT, ApplyEffectCtrl.ALL_LIVE_EFFECTS, params);
    }

    /** The bitmap's pixels, row after row, as its config stores them. */
    static byte[] getBitmapBytes(Bitmap bitmap) {
        final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /** No camera frame has a size here until the camera reports one; 0 tells the effects so. */
    @Override
    public int getCameraHeight() {
        return 0;
    }

    @Override
    public int getCameraWidth() {
        return 0;
    }

    @Override
    public BaseVenus getBaseVenus() {
        return venus;
    }

    @Override
    public CLMakeupLiveFilter getFilter() {
        return filter;
    }

    @Override
    public FunStickerTemplate getFunStickerTemplate() {
        return FunStickerTemplate.NULL;
    }

    @Override
    public LiveSettingCtrl getLiveSettingCtrl() {
        return liveSettingCtrl;
    }

    @Override
    public int getSkinSmoothIntensity() {
        return skinSmoothIntensity;
    }

    @Override
    public void setSkinSmoothIntensity(int intensity) {
        skinSmoothIntensity = intensity;
    }

    @Override
    public NecklaceFilter getNecklaceFilter() {
        return necklaceFilter;
    }

    @Override
    public AccessoryCamWrapper getAccessoryCamWrapper() {
        return accessoryCamWrapper;
    }

    /** Frees the frame buffers that the controller holds for the effects; it holds none here. */
    @Override
    public void release() {
    }

    @Override
    public void setBackground(BackgroundPayload payload) {
        backgroundHelper.setPayload(payload);
    }

    @Override
    public synchronized void setFilterEnabled(boolean enabled, int id) {
        filterEnabled[id] = enabled;
    }

    /** The earrings are drawn by the filter from the models that the callback loads into it. */
    @Override
    public void updateEarrings(List<EarringAnchor> favUVList, List<EarringAnchor> favUVList_Left,
                               List<Integer> faceIDList, List<Integer> faceIDList_Left, List<Integer> faceIndexList,
                               List<Float> scaleList, List<List<EarringObjectSettings>> anchorOffsetsList,
                               List<List<EarringChainSettings>> chainsList, List<List<EarringJointSettings>> jointsList,
                               List<Float> pinWeightList, List<Float> dampingList,
                               List<List<EarringConvexColliders>> collidersList, List<ArrayList<Float>> collPointList,
                               Runnable callback) {
        callback.run();
    }

    @Override
    public synchronized void setLipShape(LipShapeParameters lipShapeParam, int faceIndex) {
        lipShapes[faceIndex] = lipShapeParam;
    }
}
