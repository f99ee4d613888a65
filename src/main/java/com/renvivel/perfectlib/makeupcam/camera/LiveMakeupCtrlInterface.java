/*
 * Contract for a live makeup controller. It exposes the camera frame size, readiness, the makeup
 * filter, sticker, necklace, accessory and settings objects, and a release call. It also accepts
 * background, filter-toggle, earring, lip shape and skin smoothing updates.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;

import java.util.ArrayList;
import java.util.List;

public interface LiveMakeupCtrlInterface
{
    boolean isReady();
    
    int getCameraHeight();

    int getCameraWidth();
    
    BaseVenus getBaseVenus();

    CLMakeupLiveFilter getFilter();

    FunStickerTemplate getFunStickerTemplate();

    LiveSettingCtrl getLiveSettingCtrl();

    int getSkinSmoothIntensity();

    NecklaceFilter getNecklaceFilter();

    AccessoryCamWrapper getAccessoryCamWrapper();

    void release();

    void setBackground(final BackgroundPayload payload);

    void setFilterEnabled(final boolean b, final int id);

    void updateEarrings(
            final List<EarringAnchor> favUVList,
            final List<EarringAnchor> favUVList_Left,
            final List<Integer> faceIDList,
            final List<Integer> faceIDList_Left,
            final List<Integer> faceIndexList,
            final List<Float> scaleList,
            final List<List<EarringObjectSettings>> anchorOffsetsList,
            final List<List<EarringChainSettings>> chainsList,
            final List<List<EarringJointSettings>> jointsList,
            final List<Float> pinWeightList,
            final List<Float> dampingList,
            final List<List<EarringConvexColliders>> collidersList,
            final List<ArrayList<Float>> collPointList,
            final Runnable callback
    );
    
    /**
     * The parameters object is passed by reference, so an implementation that keeps it will see
     * later changes to its public fields.
     */
    void setLipShape(final LipShapeParameters lipShapeParam,
                     final int faceIndex);
    
    void setSkinSmoothIntensity(int intensity);
}
