/*
 * Base for bracelet appliers, adapting the generic HandVtoApplierImpl to bracelets. The
 * constructor builds an anonymous HandVtoApplierImpl whose hooks call back into this object's
 * abstract methods (renderEffects, assertNotReleased, clearHandEffects, validateState) and into
 * buildEffectSettings. Every public API method delegates to that inner applier, and apply
 * callbacks that are null are replaced with ApplyCallback.NOP. buildEffectSettings turns
 * VtoSettings into HandParameters using SKU records from the database and parsed templates.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent.ClflurryEventParams;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser.MaskEntry;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class BraceletVtoApplierImpl extends BraceletVtoApplier {

  /**
   * The inner applier owns the apply, clear and query flow; this class only supplies the
   * bracelet-specific hooks it calls.
   */
  private final HandVtoApplierImpl handVtoApplier;

  abstract ListenableFuture<Bitmap> renderEffects(List<HandParameter> handParameters);

  abstract void assertNotReleased();

  abstract ListenableFuture<Bitmap> clearHandEffects();

  void validateState() {
    // Default do nothing
  }

  BraceletVtoApplierImpl(String logTag,
    @NonNull CompositeDisposable taskDisposables,
    ClflurryEventParams clflurryEventParams) {
    handVtoApplier = new HandVtoApplierImpl(
      logTag,
      taskDisposables,
      PerfectEffect.BRACELET,
      clflurryEventParams) {
      @Override
      final EffectId toEffectId(HandParameter handParameter) {

        // A valid SKU set id gives an effect id keyed only by that set. Otherwise the id carries
        // the product guid, the SKU guid and the full parameter.
        return (SkuSetUnit.isValidSkuId(handParameter.skuSetId))
          ? EffectId.builder(PerfectEffect.BRACELET)
          .setSkuSetGuid(handParameter.skuSetId)
          .build()
          : EffectId.builder(PerfectEffect.BRACELET)
          .setProductGuid(handParameter.productId)
          .setSkuGuid(handParameter.skuGuid)
          .setParameter(handParameter)
          .build();
      }

      @Override
      final ListenableFuture<Bitmap> renderBitmap(List<HandParameter> handParameters) {
        return BraceletVtoApplierImpl.this.renderEffects(handParameters);
      }

      // Ring positions play no part for bracelets, so this always returns an empty list.
      @Override
      final List<HandParameter> buildHandParametersWithRings(List<VtoSetting> vtoSettings, List<RingPosition> ringPositions) throws IllegalStateException {
        return Collections.emptyList();
      }

      // Each apply first asserts the subclass target is not released.
      @Override
      final void prepareApply() {
        BraceletVtoApplierImpl.this.assertNotReleased();
      }

      // The base image is whatever the target renders after all hand effects are cleared.
      @Override
      final ListenableFuture<Bitmap> renderBaseBitmap() {
        return BraceletVtoApplierImpl.this.clearHandEffects();
      }

      @Override
      final List<HandParameter> buildHandParameters(List<VtoSetting> vtoSettings) throws IllegalStateException {
        return BraceletVtoApplierImpl.buildEffectSettings(vtoSettings);
      }

      @Override
      final void verifyReady() {
        BraceletVtoApplierImpl.this.validateState();
      }
    };
  }

  /**
   * Settings whose SKU is not a bracelet feature are skipped. SKU-set settings add every entry of
   * their set and the loop goes on. The first single SKU whose item is found adds one parameter
   * and ends the loop, so later settings are ignored. For example, [set A, SKU B, SKU C] yields
   * A's entries plus B. If nothing is added, it throws IllegalStateException, which makes the
   * apply fail.
   */
  static List<HandParameter> buildEffectSettings(List<VtoSetting> vtoSettings) {
    final List<HandParameter> handParameters = new ArrayList<>();
    for (VtoSetting setting : vtoSettings) {
      final Sku sku = ApplyEffectUtility.getSkuForSetting(setting);
      if (SkuTemplateUtils.toFeatureType(sku.getType()) != SkuBeautyMode.FeatureType.BRACELET) {
        continue;
      }

      // A setting counts as a set either when it has a valid set id or when its SKU guid is empty
      // and the resolved SKU's guid equals "SKU_SET_SKU_ID", ignoring case.
      if (SkuSetUnit.isValidSkuId(setting.skuSetGuid)
        || (TextUtils.isEmpty(setting.skuGuid) && "SKU_SET_SKU_ID".equalsIgnoreCase(sku.getSkuGuid()))) {
        handParameters.addAll(ApplyEffectUtility.buildEffectEntries(PerfectEffect.of(BeautyMode.BRACELET, ItemSubType.NONE), setting.skuSetGuid));
      } else {
        final Optional<SkuItem> skuItemOptional = SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), setting.skuGuid);
        // A SKU item missing from the database is skipped silently, and the following settings are
        // still tried.
        if (!skuItemOptional.isPresent()) {
          continue;
        }

        final SkuItem skuItem = skuItemOptional.get();
        final String templateId = skuItem.getExtraDataObject().patternGeneral.guid;
        final MaskEntry itemEntry = skuItem.getExtraDataObject().pattern != null ? skuItem.getExtraDataObject().pattern.patternMask : null;
        final List<?> baseTemplateParsedList = TemplateCodec.parseTemplates(templateId);
        // Expects the template's first parsed entry to be a Mask; it supplies the mesh path, the
        // rigid-body flag and the fallback distance ratio.
        final YMKPrimitiveData.Mask template = (YMKPrimitiveData.Mask) baseTemplateParsedList.get(0);

        final String objectDistanceRatio;
        // The item's own distance ratio wins unless there is no pattern mask or its ratio string
        // is empty.
        if (itemEntry == null || itemEntry.attr_object_distance_ratio.isEmpty()) {
          objectDistanceRatio = template.getObjectDistanceRatio();
        } else {
          objectDistanceRatio = itemEntry.attr_object_distance_ratio;
        }

        handParameters.add(HandParameter.builder(PerfectEffect.BRACELET, setting.productGuid, setting.skuGuid)
          .setObbPath(template.getObbPath())
          .setObjectDistanceRatio(TemplateUtils.parseFloat(objectDistanceRatio, 0.0F))
          .setRigidBody(template.isRigidBody())
          .build());

        break;
      }
    }

    if (handParameters.isEmpty()) {
      throw new IllegalStateException("No valid bracelet VtoSetting");
    }

    return handParameters;
  }

  @Override
  public Cancelable apply(@NonNull final List<VtoSetting> vtoSettings, @NonNull final ApplyCallback applyCallback) {
    return handVtoApplier.applyVtoSettings(vtoSettings, nonNullCallback(applyCallback));
  }

  @Override
  public void applyEffectIds(@NonNull List<EffectId> effectId, @NonNull ApplyCallback applyCallback) {
    handVtoApplier.applyEffectIds(effectId, nonNullCallback(applyCallback));
  }

  @Override
  public void clearAllEffects(@NonNull final ApplyCallback applyCallback) {
    handVtoApplier.clearAllEffects(nonNullCallback(applyCallback));
  }

  /**
   * Wired to HandCam's picture-taken listener in BraceletVtoApplier.create.
   */
  public void onPictureTaken() {
    handVtoApplier.logCapturedEffects();
  }

  @Override
  public void getEffectIds(@NonNull EffectIdCallback callback) {
    handVtoApplier.getEffectIds(callback);
  }

  @Override
  public void getProductIds(@NonNull ProductIdCallback callback) {
    handVtoApplier.getProductIds(callback);
  }

  /**
   * Lets apply, applyEffectIds and clearAllEffects accept a null callback, whose results are then
   * dropped. The getter methods pass their callbacks through unchanged.
   */
  private static ApplyCallback nonNullCallback(ApplyCallback callback) {
    return callback != null ? callback : ApplyCallback.NOP;
  }
}
