/*
 * Adapts the generic HandVtoApplierImpl to watches. The constructor builds one HandVtoApplierImpl
 * for PerfectEffect.WATCH and overrides its hooks to call this class's abstract render, clear and
 * release methods, which each target-specific subclass supplies. Public calls are forwarded to
 * that applier, and apply callbacks are replaced by NOP when null. buildWatchEffects turns
 * settings into hand parameters and fails when none qualify.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class WatchVtoApplierImpl extends WatchVtoApplier {
    /**
     * Owns all apply, clear and query state; this class only forwards to it.
     */
    private final HandVtoApplierImpl handApplier;

    WatchVtoApplierImpl(String tag, CompositeDisposable compositeDisposable, ClflurryEvent.ClflurryEventParams clflurryEventParams) {
        this.handApplier = new HandVtoApplierImpl(tag, compositeDisposable, PerfectEffect.WATCH, clflurryEventParams) {
            @Override
            final EffectId toEffectId(HandParameter handParameter) {
                // The parameter itself goes into the effect id, so the id can carry the full mask
                // settings.
                return EffectId.builder(PerfectEffect.WATCH).setProductGuid(handParameter.productId).setSkuGuid(handParameter.skuGuid).setParameter(handParameter).build();
            }

            @Override
            final List<HandParameter> buildHandParametersWithRings(List<VtoSetting> effects, List<RingPosition> ringPositions) throws IllegalStateException {
                // Watches do not use ring positions, so this path always yields no parameters.
                return Collections.emptyList();
            }

            @Override
            final List<HandParameter> buildHandParameters(List<VtoSetting> effects) throws IllegalStateException {
                return buildWatchEffects(effects);
            }

            @Override
            final ListenableFuture<Bitmap> renderBitmap(List<HandParameter> handParameters) {
                return WatchVtoApplierImpl.this.applyEffects(handParameters);
            }

            @Override
            final ListenableFuture<Bitmap> renderBaseBitmap() {
                return WatchVtoApplierImpl.this.clearEffects();
            }

            @Override
            final void verifyReady() {
                // Defaults to a no-op unless a subclass, such as the photo variant, overrides
                // validateState.
                WatchVtoApplierImpl.this.validateState();
            }

            @Override
            final void prepareApply() {
                WatchVtoApplierImpl.this.assertNotReleased();
            }
        };
    }

    abstract ListenableFuture<Bitmap> applyEffects(List<HandParameter> handParameters);

    abstract ListenableFuture<Bitmap> clearEffects();

    abstract void assertNotReleased();

    /**
     * Optional hook, empty by default, so only targets with extra state checks need to override
     * it.
     */
    void validateState() {
    }

    @Override
    public Cancelable apply(final List<VtoSetting> settings, final WatchVtoApplier.ApplyCallback callback) {
        return this.handApplier.applyVtoSettings(settings, orNop(callback));
    }

    @Override
    public void applyEffectIds(final List<EffectId> effectIds, final WatchVtoApplier.ApplyCallback callback) {
        this.handApplier.applyEffectIds(effectIds, orNop(callback));
    }

    @Override
    public void clearAllEffects(final WatchVtoApplier.ApplyCallback callback) {
        this.handApplier.clearAllEffects(orNop(callback));
    }

    /**
     * Wired to HandCam.onPictureTakenListener by create, so it runs only for camera targets.
     */
    public void onPictureTaken() {
        this.handApplier.logCapturedEffects();
    }

    @Override
    public void getEffectIds(final WatchVtoApplier.EffectIdCallback callback) {
        this.handApplier.getEffectIds(callback);
    }

    @Override
    public void getProductIds(final WatchVtoApplier.ProductIdCallback callback) {
        this.handApplier.getProductIds(callback);
    }

    private static WatchVtoApplier.ApplyCallback orNop(final WatchVtoApplier.ApplyCallback callback) {
        return callback != null ? callback : WatchVtoApplier.ApplyCallback.NOP;
    }

    /**
     * Scans settings in order and ignores any setting whose SKU is not a watch. A set-style SKU
     * adds all entries built from its set and scanning continues, while the first single watch
     * whose item exists is added and ends the scan.
     */
    static List<HandParameter> buildWatchEffects(final List<VtoSetting> settings) {
        final List<HandParameter> handParameters = new ArrayList();
        Iterator iterator = settings.iterator();

        while (iterator.hasNext()) {
            final VtoSetting setting = (VtoSetting) iterator.next();
            final Sku sku = ApplyEffectUtility.getSkuForSetting(setting);
            // Settings of other feature types are skipped silently and never count toward the
            // result.
            if (SkuTemplateUtils.getFeatureType(sku.getType()) == SkuBeautyMode.FeatureType.WATCH) {
                // A setting with no SKU guid whose resolved SKU carries the literal set id is
                // expanded from its skuSetGuid instead of a single item.
                if (TextUtils.isEmpty(setting.skuGuid) && "SKU_SET_SKU_ID".equalsIgnoreCase(sku.getSkuGuid())) {
                    handParameters.addAll(ApplyEffectUtility.buildEffectEntries(PerfectEffect.of(BeautyMode.WATCH, ItemSubType.NONE), setting.skuSetGuid));
                } else {
                    final Optional<SkuItem> item = SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), setting.skuGuid);
                    // A setting whose item is not found adds nothing, and the scan moves on to the
                    // next setting.
                    if (item.isPresent()) {
                        final SkuItem skuItem = (SkuItem) item.get();
                        final String virtualTryOnId = skuItem.getExtraDataObject().patternGeneral.guid;
                        final ItemTemplateParser.MaskEntry maskEntry = skuItem.getExtraDataObject().pattern != null ? skuItem.getExtraDataObject().pattern.patternMask : null;
                        // Only the first mask of the item's template is used; an empty mask list
                        // throws IndexOutOfBoundsException out of this method.
                        final YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) TemplateCodec.getMasks(virtualTryOnId).get(0);
                        // A non-empty ratio on the item's own pattern mask overrides the
                        // template's; with an empty item ratio and a template ratio of "1.5", the
                        // parameter gets 1.5f.
                        String objectDistanceRatio = maskEntry != null && !maskEntry.attr_object_distance_ratio.isEmpty() ? maskEntry.attr_object_distance_ratio : mask.getObjectDistanceRatio();
                        // parseFloat is given 0.0f as its fallback value.
                        final HandParameter wristParameter = HandParameter.builder(PerfectEffect.WATCH, setting.productGuid, setting.skuGuid).setObbPath(mask.getObbPath()).setObjectDistanceRatio(TemplateUtils.parseFloat(objectDistanceRatio, 0.0F)).setRigidBody(mask.isRigidBody()).build();
                        handParameters.add(wristParameter);
                        // Only the first valid watch setting is applied.
                        break;
                    }
                }
            }
        }

        // Empty settings, or settings where none qualify, end here as an IllegalStateException.
        if (handParameters.isEmpty()) {
            throw new IllegalStateException("No valid watch VtoSetting");
        } else {
            return handParameters;
        }
    }
}
