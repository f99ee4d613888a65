/*
 * Adapts ring try-on to a shared hand try-on engine: every public call is forwarded to a private
 * HandVtoApplierImpl, which calls back into this class's abstract rendering and cleanup hooks and
 * into the static builders here. The builders turn VtoSetting lists into HandParameter lists by
 * looking up each ring SKU item in the database and merging its pattern attributes with the first
 * mask template of its pattern. Null callbacks are swapped for ApplyCallback.NOP before
 * forwarding. Subclasses supply the preview bitmaps and resource release.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

abstract class RingVtoApplierImpl extends RingVtoApplier
{
    private final HandVtoApplierImpl handApplier;

    RingVtoApplierImpl(String debugLabel, CompositeDisposable activeTaskSet, ClflurryEvent.ClflurryEventParams clflurryEventParams)
    {
        // The anonymous subclass is the only link between the engine and this class: rendering
        // goes to renderPreview and getPreview, prepareApply releases resources first, verifyReady
        // calls onDetached, and parameter building uses the static builders below.
        this.handApplier = new HandVtoApplierImpl(debugLabel, activeTaskSet, PerfectEffect.RING, clflurryEventParams) {

            @Override
            EffectId toEffectId(HandParameter hand)
            {
                // A valid SKU set id alone identifies the effect; otherwise the id is made from
                // product guid, SKU guid and the full hand parameter, so the same product with
                // different parameters gives different ids.
                return (SkuSetUnit.isValidSkuId(hand.skuSetId)
                    ? EffectId.builder(PerfectEffect.RING).setSkuSetGuid(hand.skuSetId)
                    : EffectId.builder(PerfectEffect.RING).setProductGuid(hand.productId).setSkuGuid(hand.skuGuid).setParameter(hand))
                    .build();
            }

            @Override
            ListenableFuture<Bitmap> renderBitmap(List<HandParameter> entries)
            {
                return renderPreview(entries);
            }

            @Override
            List<HandParameter> buildHandParametersWithRings(List<VtoSetting> settings, List<RingPosition> ringPositions) throws IllegalStateException
            {
                return buildEffectsWithPositions(settings, ringPositions);
            }

            @Override
            void prepareApply()
            {
                releaseResources();
            }

            @Override
            ListenableFuture<Bitmap> renderBaseBitmap()
            {
                return getPreview();
            }

            @Override
            List<HandParameter> buildHandParameters(List<VtoSetting> settings) throws IllegalStateException
            {
                return buildEffectsFromSettings(settings);
            }

            @Override
            void verifyReady()
            {
                onDetached();
            }
        };
    }

    /**
     * Lets the engine call the callback without null checks.
     */
    private static ApplyCallback nonNullCallback(final ApplyCallback callback)
    {
        return (callback != null) ? callback : ApplyCallback.NOP;
    }

    /**
     * Uses the caller's ring position instead of any stored one. Settings whose SKU feature type
     * is not RING are skipped. When a non-bundled ring is found, ringPositions must hold at least
     * one element, because only its first entry is used.
     */
    static List<HandParameter> buildEffectsWithPositions(List<VtoSetting> vtoSettings, List<RingPosition> ringPositions)
    {
        List<HandParameter> effectList = new ArrayList<>();

        for (VtoSetting vtoSetting : vtoSettings)
        {
            final Sku sku = ApplyEffectUtility.getSkuForSetting(vtoSetting);
            final SkuBeautyMode.FeatureType type = SkuTemplateUtils.getFeatureType(sku.getType());
            if (type != SkuBeautyMode.FeatureType.RING)
            {
                continue;
            }

            // A bundled ring has no SKU guid on the setting and its SKU guid equals the marker
            // case-insensitively. Its entries come from the SKU set guid, and the loop goes on, so
            // several bundled settings can each add entries.
            if (TextUtils.isEmpty(vtoSetting.skuGuid) && "SKU_SET_SKU_ID".equalsIgnoreCase(sku.getSkuGuid()))
            {
                // For bundled ring which doesn't have any sub-item
                effectList.addAll(ApplyEffectUtility.buildEffectEntries(PerfectEffect.of(BeautyMode.RING, ItemSubType.NONE), vtoSetting.skuSetGuid));
                continue;
            }

            // Settings whose item is not yet stored in the database are skipped rather than
            // failing the whole apply.
            final Optional<SkuItem> ringSkuItem = SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), vtoSetting.skuGuid);
            if (!ringSkuItem.isPresent())
            {
                // Cannot find target SKU item -> ring doesn't exists in DB yet.
                continue;
            }

            final SkuItem rawData = ringSkuItem.get();
            // patternGeneral gives the template guid; pattern is optional and carries per-item
            // overrides.
            final String patternGuid = rawData.getExtraDataObject().patternGeneral.guid;

            final ItemTemplateParser.MaskEntry patternMask;
            if (rawData.getExtraDataObject().pattern != null)
            {
                patternMask = rawData.getExtraDataObject().pattern.patternMask;
            }
            else
            {
                patternMask = null;
            }

            // A non-empty per-item attribute overrides the template value. For example, back ratio
            // "0.8" on the item is used even if the template says "1.0"; an empty item value falls
            // back to the template. Unparsable text becomes 0 in the builder.
            final YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) TemplateCodec.getMaskTemplates(patternGuid).get(0);
            String objDistRatioBack =
                (patternMask != null && ! patternMask.attr_object_distance_ratio_back.isEmpty()) ? patternMask.attr_object_distance_ratio_back : mask.getObjectDistanceRatioBack();
            String objDistRatioPalm =
                (patternMask != null && ! patternMask.attr_object_distance_ratio_palm.isEmpty()) ? patternMask.attr_object_distance_ratio_palm : mask.getObjectDistanceRatioPalm();

            HandParameter parameter = HandParameter.builder(PerfectEffect.RING, vtoSetting.productGuid, vtoSetting.skuGuid)
                .setObbPath(mask.getObbPath())
                .setObjectDistanceRatioBack(TemplateUtils.parseFloatOrDefault(objDistRatioBack, 0))
                .setObjectDistanceRatioPalm(TemplateUtils.parseFloatOrDefault(objDistRatioPalm, 0))
                .setAdaptiveRotate(mask.getAdaptiveRotate())
                .setRingPosition(ringPositions.get(0))
                .build();

            // Now Ring only allows one HandParameter.
            effectList.add(parameter);
            // Ends the loop after the first non-bundled ring, so later ring settings are ignored.
            break;
        }

        // Reached when the list is empty, holds no ring SKUs, or none of its ring items are stored
        // yet.
        if (effectList.isEmpty())
        {
            throw new IllegalStateException("No valid ring VtoSetting");
        }

        return effectList;
    }

    /**
     * Same lookup and ratio merging as buildEffectsWithPositions, but the ring position comes from
     * each setting rather than from the caller.
     */
    static List<HandParameter> buildEffectsFromSettings(List<VtoSetting> vtoSettings)
    {
        List<HandParameter> effectList = new ArrayList<>();

        for (VtoSetting vtoSetting : vtoSettings)
        {
            final Sku sku = ApplyEffectUtility.getSkuForSetting(vtoSetting);
            final SkuBeautyMode.FeatureType type = SkuTemplateUtils.getFeatureType(sku.getType());
            if (type != SkuBeautyMode.FeatureType.RING)
            {
                continue;
            }

            if (TextUtils.isEmpty(vtoSetting.skuGuid) && "SKU_SET_SKU_ID".equalsIgnoreCase(sku.getSkuGuid()))
            {
                // For bundled ring which doesn't have any sub-item
                effectList.addAll(ApplyEffectUtility.buildEffectEntries(PerfectEffect.of(BeautyMode.RING, ItemSubType.NONE), vtoSetting.skuSetGuid));
                continue;
            }

            final Optional<SkuItem> ringSkuItem = SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), vtoSetting.skuGuid);
            if (!ringSkuItem.isPresent())
            {
                // Cannot find target SKU item -> ring doesn't exists in DB yet.
                continue;
            }

            final SkuItem rawData = ringSkuItem.get();

            final String patternGuid = rawData.getExtraDataObject().patternGeneral.guid;
            final ItemTemplateParser.MaskEntry patternMask;
            if (rawData.getExtraDataObject().pattern != null)
            {
                patternMask = rawData.getExtraDataObject().pattern.patternMask;
            }
            else
            {
                patternMask = null;
            }

            final YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) TemplateCodec.getMaskTemplates(patternGuid).get(0);
            String objDistRatioBack =
                (patternMask != null && !patternMask.attr_object_distance_ratio_back.isEmpty()) ? patternMask.attr_object_distance_ratio_back : mask.getObjectDistanceRatioBack();
            String objDistRatioPalm =
                (patternMask != null && ! patternMask.attr_object_distance_ratio_palm.isEmpty()) ? patternMask.attr_object_distance_ratio_palm : mask.getObjectDistanceRatioPalm();

            HandParameter.HandParameterBuilder paramsBuilder;
            RingPosition ringPos;
            // A RingParameter on the setting supplies the position. Otherwise the item's pattern
            // attr_position is used, and RING_FINGER is the default when the item has no pattern.
            if (vtoSetting.parameter instanceof RingParameter)
            {
                final RingParameter ringParam = (RingParameter) vtoSetting.parameter;
                paramsBuilder =
                    HandParameter.builder(PerfectEffect.RING, vtoSetting.productGuid, vtoSetting.skuGuid)
                        .setObbPath(mask.getObbPath())
                        .setObjectDistanceRatioBack(TemplateUtils.parseFloatOrDefault(objDistRatioBack, 0))
                        .setObjectDistanceRatioPalm(TemplateUtils.parseFloatOrDefault(objDistRatioPalm, 0))
                        .setAdaptiveRotate(mask.getAdaptiveRotate());
                ringPos = ringParam.ringPosition;
            }
            else
            {
                paramsBuilder =
                    HandParameter.builder(PerfectEffect.RING, vtoSetting.productGuid, vtoSetting.skuGuid)
                        .setObbPath(mask.getObbPath())
                        .setObjectDistanceRatioBack(TemplateUtils.parseFloatOrDefault(objDistRatioBack, 0))
                        .setObjectDistanceRatioPalm(TemplateUtils.parseFloatOrDefault(objDistRatioPalm, 0))
                        .setAdaptiveRotate(mask.getAdaptiveRotate());

                // Fill placement position with the old attribute
                ringPos = (patternMask != null) ?
                    RingPosition.of(patternMask.attr_position) : RingPosition.RING_FINGER;
            }

            HandParameter parameter =
                paramsBuilder.setRingPosition(ringPos)
                    .build();

            // Now Ring only allows one HandParameter.
            effectList.add(parameter);
            // As above, only the first non-bundled ring becomes a parameter.
            break;
        }

        if (effectList.isEmpty())
        {
            throw new IllegalStateException("No valid ring VtoSetting");
        }

        return effectList;
    }


    /**
     * Called by the engine to draw the given parameters onto a preview.
     */
    abstract ListenableFuture<Bitmap> renderPreview(List<HandParameter> effectSources);

    /**
     * Called by the engine before each apply.
     */
    abstract void releaseResources();

    @Override
    public Cancelable apply(List<VtoSetting> vtoSettings, ApplyCallback callback)
    {
        return handApplier.applyVtoSettings(vtoSettings, nonNullCallback(callback));
    }

    @Override
    public void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback)
    {
        handApplier.applyEffectIds(effectIds, nonNullCallback(callback));
    }

    /**
     * Supplies the unmodified bitmap the engine starts from.
     */
    abstract ListenableFuture<Bitmap> getPreview();

    /**
     * Called from the engine's verifyReady; does nothing unless a subclass overrides it.
     */
    void onDetached()
    {
    }

    @Override
    public void clearAllEffects(ApplyCallback callback)
    {
        handApplier.clearAllEffects(nonNullCallback(callback));
    }

    /**
     * Only asks the engine to log its captured effects; the subclass resources are released
     * through releaseResources.
     */
    public void release()
    {
        handApplier.logCapturedEffects();
    }

    @Override
    public void getEffectIds(EffectIdCallback callback)
    {
        handApplier.getEffectIds(callback);
    }

    @Override
    public void getProductIds(ProductIdCallback callback)
    {
        handApplier.getProductIds(callback);
    }

    @Override
    public Cancelable setRingPositionAndApply(List<EffectId> effectIds, List<RingPosition> positions, ApplyCallback callback)
    {
        // Applies the given effect ids at the given ring positions in one call.
        return handApplier.applyEffectIdsAtPositions(effectIds, positions, nonNullCallback(callback));
    }
}
