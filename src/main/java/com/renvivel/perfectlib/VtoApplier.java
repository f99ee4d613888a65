package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.makeupcam.camera.FunStickerTemplate;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Used to apply VTO effects to a provided source.
 */
public abstract class VtoApplier {
  private static final String TAG = "VtoApplier";

  /**
   * Package-private, so subclasses can only be declared in this package and instances are obtained
   * through create.
   */
  VtoApplier() {}

  /**
   * Volatile because the setter and the apply and clear calls may run on different threads. The
   * field is never null; it falls back to NOP so implementations can pass it on without checking.
   */
  volatile FunStickerActionHintCallback funStickerActionHintCallback = FunStickerActionHintCallback.NOP;

  /**
   * Constructs a VtoApplier.
   * @param applierTarget needs to be a {@link MakeupCam} or {@link com.renvivel.perfectlib.PhotoMakeup} instance.
   *                      {@link ApplierTarget} is their common supertype.
   */
  public static void create(@NonNull ApplierTarget applierTarget, @NonNull CreateCallback createCallback) {
    // These two checks run before anything is scheduled, so a null argument throws
    // NullPointerException synchronously on the calling thread.
    Objects.requireNonNull(applierTarget, "applierTarget can't be null");
    Objects.requireNonNull(createCallback, "createCallback can't be null");

    // Construction runs on the io scheduler, and the result or any error is delivered on the main
    // thread. Errors therefore arrive through createCallback.onFailure, never as an exception
    // thrown from this method.
    Single.fromCallable(() -> {
      if(ModuleConfig.SUPPORT_MAKEUP) {
        if (applierTarget instanceof MakeupCam) {
          return new MakeupCamApplier((MakeupCam) applierTarget);
        }
        if (applierTarget instanceof PhotoMakeup) {
          return new PhotoMakeupApplier((PhotoMakeup) applierTarget);
        }
      }
      // Reached when ModuleConfig.SUPPORT_MAKEUP is false or the target is neither a MakeupCam nor
      // a PhotoMakeup. The exception becomes an onFailure call on the main thread.
      throw new IllegalArgumentException("Unknown instance of applier target.");
    }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ConsumerSingleObserver<>(createCallback::onSuccess, createCallback::onFailure));
  }

  /**
   * Returns the given ApplyCallback, or ApplyCallback.NOP if it is null.
   */
  static ApplyCallback nonNullApplyCallback(@Nullable ApplyCallback applyCallback) {
    return applyCallback != null ? applyCallback : ApplyCallback.NOP;
  }

  /**
   * Returns the given DownloadAndApplyCallback, or DownloadAndApplyCallback.NOP if it is null.
   */
  static DownloadAndApplyCallback nonNullDownloadAndApplyCallback(@Nullable VtoApplier.DownloadAndApplyCallback downloadAndApplyCallback) {
    return downloadAndApplyCallback != null ? downloadAndApplyCallback : DownloadAndApplyCallback.NOP;
  }

  /**
   * Set a FunStickerActionHintCallback to receive action hint messages.
   */
  public void setFunStickerActionHintCallback(@Nullable FunStickerActionHintCallback funStickerActionHintCallback) {
    // A null argument is replaced by NOP, which keeps the invariant that the field is never null.
    this.funStickerActionHintCallback = funStickerActionHintCallback != null ? funStickerActionHintCallback : FunStickerActionHintCallback.NOP;
  }

  /**
   * Gets the MakeupVideoSource of this applier.
   *
   * @return a MakeupVideoSource instance, or null if there is none
   */
  @Nullable
  public abstract Object getMakeupVideoSource();


  /**
   * Applies a list of VtoSettings.
   *
   * @param settings        a list of {@link VtoSetting}
   */
  public abstract Cancelable apply(@NonNull List<VtoSetting> settings, @Nullable EffectConfig effectConfig, @Nullable ApplyCallback applyCallback);

  /**
   * Applies a LookSetting.
   */
  public abstract Cancelable apply(@NonNull LookSetting lookSetting, @Nullable DownloadAndApplyCallback downloadAndApplyCallback);

  /**
   * Apply the specified effectConfig to PerfectEffect.
   */
  public abstract void setIntensities(Map<PerfectEffect, int[]> effectConfig, @Nullable ApplyCallback applyCallback);

  /**
   * Apply the specified effectConfig to ReshapeEffect.
   */
  public abstract void setReshapeIntensities(@NonNull Map<ReshapeEffect, Integer> effectConfig, @Nullable ApplyCallback applyCallback);

  /**
   * Fetches the current effect configuration for PerfectEffect.
   */
  public abstract void getIntensities(@NonNull IntensitiesCallback intensitiesCallback);

  /**
   * Fetches the current effect configuration for ReshapeEffect.
   */
  public abstract void getReshapeIntensities(@NonNull ReshapeIntensitiesCallback reshapeIntensitiesCallback);

  /**
   * Fetches the current {@link EffectId}s that are applied in pipeline.
   */
  public abstract void getEffectIds(@NonNull EffectIdCallback effectIdCallback);

  /**
   * Fetches the current {@link ReshapeEffectId}s that are applied in pipeline.
   */
  public abstract void getReshapeEffectIds(@NonNull ReshapeEffectIdCallback reshapeEffectIdCallback);

  /**
   * Fetches the current {@link ProductId}s that are applied in pipeline.
   */
  public abstract void getProductIds(@NonNull ProductIdCallback productIdCallback);

  /**
   * Clears a specific PerfectEffect.
   */
  public abstract void clearEffect(@NonNull PerfectEffect effect, @Nullable ApplyCallback applyCallback);

  /**
   * Applies a list of effect ids and reshape effect ids.
   */
  public abstract void applyEffectIds(@NonNull List<EffectId> tempEffectIds, @NonNull List<ReshapeEffectId> tempReshapeEffectIds, boolean forceRenderOnce, @Nullable ApplyCallback applyCallback);

  /**
   * Clears all makeup effects.
   */
  public abstract void clearAllMakeupEffects(@Nullable ApplyCallback applyCallback);

  /**
   * Clear all effects except skin smooth.
   */
  protected abstract void clearAllEffectsExceptSkinSmooth(@Nullable ApplyCallback applyCallback);

  /**
   * Clear all effects.
   */
  public abstract void clearAllEffects(@Nullable ApplyCallback applyCallback);

  /**
   * Sets the lipstick transition offsets.
   */
  public abstract void setLipstickTransition(int offsetStart, int offsetEnd);

  /**
   * A callback that takes a single Bitmap.
   * Invoked when the result Bitmap is ready, or an error has occurred.
   */
  public interface DownloadAndApplyCallback {
    /**
     * Called when a result Bitmap is ready.
     *
     * @param bitmap the result bitmap
     */
    void onSuccess(@Nullable Bitmap bitmap);

    /**
     * Called when an error has occurred.
     *
     * @param throwable the exception that caused this operation to fail
     */
    void onFailure(@Nullable Throwable throwable);

    /**
     * Notifies download progress.
     *
     * @param progress download progress
     */
    void downloadProgress(double progress);

    DownloadAndApplyCallback NOP = new DownloadAndApplyCallback() {
      @Override
      public void onSuccess(@Nullable Bitmap bitmap) {}

      @Override
      public void onFailure(@Nullable Throwable throwable) {}

      @Override
      public void downloadProgress(double progress) {}
    };
  }

  /**
   * A callback that takes a single Bitmap.
   * Invoked when the result Bitmap is ready, or an error has occurred.
   */
  public interface ApplyCallback {
    /**
     * Called when a result Bitmap is ready.
     *
     * @param bitmap the result bitmap
     */
    void onSuccess(@Nullable Bitmap bitmap);

    /**
     * Called when an error has occurred.
     *
     * @param throwable the exception that caused this operation to fail
     */
    void onFailure(@Nullable Throwable throwable);

    ApplyCallback NOP = new ApplyCallback() {
      @Override
      public void onSuccess(@Nullable Bitmap bitmap) {}

      @Override
      public void onFailure(@Nullable Throwable throwable) {}
    };
  }

  /**
   * A callback that will invoked when VtoApplier's create method is completed or failed.
   * <p>
   * Note: All callbacks are called on main thread.
   */
  public interface CreateCallback {
    /**
     * Called when the result VtoApplier is ready.
     *
     * @param vtoApplier is the result VtoApplier
     */
    void onSuccess(@NonNull VtoApplier vtoApplier);

    /**
     * Called when an error has occurred.
     *
     * @param throwable is the exception that caused this operation to fail
     */
    void onFailure(@Nullable Throwable throwable);
  }

  /**
   * A callback that will invoked when VtoApplier's getEffectIds method is completed or failed.
   * Callback's Params: [0] -- list of {@link EffectId}
   */
  public interface EffectIdCallback {
    /**
     * Called when the result list of effectId's is ready.
     *
     * @param effectIds is the result of effectId's
     */
    void onSuccess(@NonNull List<EffectId> effectIds);

    /**
     * Called when the effect ids could not be fetched; throwable may be null.
     */
    void onFailure(@Nullable Throwable throwable);
  }

  /**
   * A callback that will invoked when VtoApplier's getReshapeEffectIds method is completed or failed.
   * Callback's Params: [0] -- list of {@link ReshapeEffectId}
   */
  public interface ReshapeEffectIdCallback {
    /**
     * Called when the result list of reshapeEffectId's is ready.
     *
     * @param reshapeEffectIds is a result of ReshapeEffectId's
     */
    void onSuccess(@NonNull List<ReshapeEffectId> reshapeEffectIds);

    /**
     * Called when the reshape effect ids could not be fetched; throwable may be null.
     */
    void onFailure(@Nullable Throwable throwable);
  }

  /**
   * A callback that will invoked when VtoApplier's getProductIds method is completed or failed.
   * Callback's Params: [0] -- list of {@link ProductId}
   */
  public interface ProductIdCallback {
    /**
     * Called when the result list of productId's is ready.
     *
     * @param productIds is the result of productId's
     */
    void onSuccess(@NonNull List<ProductId> productIds);

    /**
     * Called when the product ids could not be fetched; throwable may be null.
     */
    void onFailure(@Nullable Throwable throwable);
  }

  /**
   * A callback that will invoked when VtoApplier's getIntensities method is completed or failed.
   * Callback's Params: [0] -- map of {@link PerfectEffect} and its intensity arrays.
   */
  public interface IntensitiesCallback {
    /**
     * Called when the result map is ready.
     *
     * @param effectConfig is result of map
     */
    void onSuccess(@NonNull Map<PerfectEffect, int[]> effectConfig);

    /**
     * Called when the intensities could not be fetched.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * A callback that will invoked when VtoApplier's getReshapeIntensities method is completed or failed.
   * Callback's Params: [0] -- map of {@link ReshapeEffect} and its intensities.
   */
  public interface ReshapeIntensitiesCallback {
    /**
     * Called when the result map is ready.
     *
     * @param effectConfig is result of map
     */
    void onSuccess(@NonNull Map<ReshapeEffect, Integer> effectConfig);

    /**
     * Called when the reshape intensities could not be fetched.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * Camera-backed applier. Every call is forwarded to MakeupCamInternal, and calls that change
   * effects also pass the current fun sticker hint callback.
   */
  static final class MakeupCamApplier extends VtoApplier {
    final MakeupCamInternal implementation;
    private final MakeupVideoSourceImpl videoSourceImpl;

    MakeupCamApplier(@NonNull MakeupCam makeupCam) {
      // The camera is given this applier before implementation and videoSourceImpl are assigned.
      makeupCam.setApplier(this);
      implementation = new MakeupCamInternal(makeupCam);
      // A video source exists only when the camera has a video capture source at construction
      // time; otherwise getMakeupVideoSource returns null for the lifetime of this applier.
      videoSourceImpl = makeupCam.getVideoCaptureSource() != null ? new MakeupVideoSourceImpl(this) : null;
    }

    @Nullable
    @Override
    public final Object getMakeupVideoSource() {
      // Null when the camera had no video capture source when this applier was built.
      return videoSourceImpl;
    }

    @NonNull
    @Override
    public final Cancelable apply(@NonNull List<VtoSetting> settings, @Nullable EffectConfig effectConfig, @Nullable final ApplyCallback applyCallback) {
      // The global strategy is read once, so the branch taken and the strategy passed to the
      // download both use the same value even if PerfectLib.downloadCacheStrategy changes
      // meanwhile.
      final @NonNull DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
      Log.d(TAG, "[apply] vtoSettings=" + Iterables.toString(settings) + ", cacheStrategy" + cacheStrategy + ", effectConfig=" + effectConfig);
      // CACHE_ONLY applies from what is already stored and starts no download, so there is nothing
      // to cancel and DownloadTaskCancelable.NOP is returned. Every other strategy returns the
      // implementation's cancelable for the download.
      if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY) {
        // A null applyCallback is replaced by NOP before wrapping, so the proxy always gets a
        // non-null target.
        implementation.applySkus(settings,
            effectConfig, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
        return DownloadTaskCancelable.NOP;
      } else {
        return implementation.downloadAndApplySkus(
            settings, effectConfig, cacheStrategy,
                Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
                null
        );
      }
    }

    @Override
    public final Cancelable apply(@NonNull LookSetting lookSetting, @Nullable DownloadAndApplyCallback downloadAndApplyCallback) {
      final @NonNull DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
      Log.d(TAG, "[apply] lookSetting=" + lookSetting + ", cacheStrategy=" + cacheStrategy);
      // Same split as the list overload. With CACHE_ONLY the look is applied by GUID with no
      // download, and the returned cancelable does nothing.
      if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY) {
        implementation.applyLookByGuid(
            lookSetting.getLookGuid(), Proxies.dispatchUncaughtException(DownloadAndApplyCallback.class, nonNullDownloadAndApplyCallback(downloadAndApplyCallback)),
            funStickerActionHintCallback);
        return DownloadTaskCancelable.NOP;
      } else {
        return implementation.downloadAndApplyLook(
            lookSetting.getLookGuid(), cacheStrategy,
                Proxies.dispatchUncaughtException(DownloadAndApplyCallback.class, nonNullDownloadAndApplyCallback(downloadAndApplyCallback)),
                funStickerActionHintCallback
        );
      }
    }

    @Override
    public final void setIntensities(Map<PerfectEffect, int[]> effectConfig, @Nullable ApplyCallback applyCallback) {
      implementation.setIntensities(effectConfig, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
    }

    @Override
    public final void setReshapeIntensities(@NonNull Map<ReshapeEffect, Integer> effectConfig, @Nullable ApplyCallback applyCallback) {
      implementation.setReshapeIntensities(effectConfig, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
    }

    @Override
    public final void getIntensities(@NonNull IntensitiesCallback intensitiesCallback) {
      // Query callbacks are not replaced by NOP, unlike apply and clear callbacks. A null here
      // reaches the proxy and the implementation as given.
      implementation.getIntensities(Proxies.dispatchUncaughtException(IntensitiesCallback.class, intensitiesCallback));
    }

    @Override
    public final void getReshapeIntensities(@NonNull ReshapeIntensitiesCallback reshapeIntensitiesCallback) {
      implementation.getReshapeIntensities(Proxies.dispatchUncaughtException(ReshapeIntensitiesCallback.class, reshapeIntensitiesCallback));
    }

    @Override
    public final void getEffectIds(@NonNull VtoApplier.EffectIdCallback effectIdCallback) {
      implementation.fetchEffectIds(Proxies.dispatchUncaughtException(EffectIdCallback.class, effectIdCallback));
    }

    @Override
    public final void getReshapeEffectIds(@NonNull VtoApplier.ReshapeEffectIdCallback reshapeEffectIdCallback) {
      implementation.getReshapeEffectIds(Proxies.dispatchUncaughtException(ReshapeEffectIdCallback.class, reshapeEffectIdCallback));
    }

    @Override
    public final void getProductIds(@NonNull VtoApplier.ProductIdCallback productIdCallback) {
      implementation.fetchProductIds(Proxies.dispatchUncaughtException(ProductIdCallback.class, productIdCallback));
    }

    @Override
    public final void clearEffect(@NonNull PerfectEffect effect, @Nullable ApplyCallback applyCallback) {
      // Clearing can change which fun sticker hints apply, so the current hint callback is passed
      // along.
      implementation.clearEffect(effect, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
          funStickerActionHintCallback);
    }

    @Override
    public final void applyEffectIds(@NonNull List<EffectId> tempEffectIds, @NonNull List<ReshapeEffectId> tempReshapeEffectIds, boolean forceRenderOnce, @Nullable ApplyCallback applyCallback) {
      // Both id lists and forceRenderOnce are passed on unchanged. Only the callback is replaced
      // when null, then wrapped.
      implementation.applyEffectIds(tempEffectIds, tempReshapeEffectIds, forceRenderOnce, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
          funStickerActionHintCallback);
    }

    @Override
    public final void clearAllMakeupEffects(@Nullable ApplyCallback applyCallback) {
      implementation.clearAllMakeupEffects(Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
          funStickerActionHintCallback);
    }

    @Override
    public final void clearAllEffectsExceptSkinSmooth(@Nullable ApplyCallback applyCallback) {
      implementation.clearAllEffectsExceptSkinSmooth(Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
              funStickerActionHintCallback);
    }

    @Override
    public final void clearAllEffects(@Nullable ApplyCallback applyCallback) {
      implementation.clearAllEffects(Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
          funStickerActionHintCallback);
    }

    @Override
    public final void setLipstickTransition(int offsetStart, int offsetEnd) {
      implementation.setLipstickTransition(offsetStart, offsetEnd);
    }
  }

  /**
   * Photo-backed applier. It has no video source and no lipstick transition, and its
   * clearAllEffectsExceptSkinSmooth does nothing.
   */
  static final class PhotoMakeupApplier extends VtoApplier {
    private final PhotoMakeupInternal photoMakeupInternal;

    PhotoMakeupApplier(PhotoMakeup photoMakeup) {
      this.photoMakeupInternal = new PhotoMakeupInternal(photoMakeup);
    }

    @Nullable
    @Override
    public final Object getMakeupVideoSource() {
      // Always null, because a photo has no video source.
      return null;
    }

    @Override
    public final void setIntensities(Map<PerfectEffect, int[]> effectConfig, @Nullable final ApplyCallback applyCallback) {
      photoMakeupInternal.setIntensities(effectConfig, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
    }

    @Override
    public final void setReshapeIntensities(@NonNull Map<ReshapeEffect, Integer> effectConfig, @Nullable final ApplyCallback applyCallback) {
      photoMakeupInternal.setReshapeIntensities(effectConfig, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
    }

    @Override
    public final void getIntensities(@NonNull IntensitiesCallback intensitiesCallback) {
      photoMakeupInternal.getIntensities(Proxies.dispatchUncaughtException(IntensitiesCallback.class, intensitiesCallback));
    }

    @Override
    public final void getReshapeIntensities(@NonNull ReshapeIntensitiesCallback reshapeIntensitiesCallback) {
      photoMakeupInternal.getReshapeIntensities(Proxies.dispatchUncaughtException(ReshapeIntensitiesCallback.class, reshapeIntensitiesCallback));
    }

    @Override
    public final void getEffectIds(@NonNull EffectIdCallback effectIdCallback) {
      photoMakeupInternal.fetchEffectIds(Proxies.dispatchUncaughtException(EffectIdCallback.class, effectIdCallback));
    }

    @Override
    public final void getReshapeEffectIds(@NonNull ReshapeEffectIdCallback reshapeEffectIdCallback) {
      photoMakeupInternal.getReshapeEffectIds(Proxies.dispatchUncaughtException(ReshapeEffectIdCallback.class, reshapeEffectIdCallback));
    }

    @Override
    public final void getProductIds(@NonNull ProductIdCallback productIdCallback) {
      photoMakeupInternal.fetchProductIds(Proxies.dispatchUncaughtException(ProductIdCallback.class, productIdCallback));
    }

    @Override
    public final void clearEffect(@NonNull PerfectEffect effect, @Nullable final ApplyCallback applyCallback) {
      photoMakeupInternal.clearEffect(effect, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)), funStickerActionHintCallback);
    }

    @Override
    public final void applyEffectIds(@NonNull List<EffectId> tempEffectIds, @NonNull List<ReshapeEffectId> tempReshapeEffectIds, boolean forceRenderOnce, @Nullable final ApplyCallback applyCallback) {
      // Throws NullPointerException for a null reshape list before any work starts. The camera
      // applier performs no such check itself.
      Objects.requireNonNull(tempReshapeEffectIds, "reshapeEffectIds can't be null");
      photoMakeupInternal.applyEffectIds(tempEffectIds, tempReshapeEffectIds, forceRenderOnce, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
          funStickerActionHintCallback
      );
    }

    @Override
    public final void clearAllMakeupEffects(@Nullable ApplyCallback applyCallback) {
      // Unlike the camera applier, the photo clear-all calls do not pass the fun sticker hint
      // callback.
      photoMakeupInternal.clearAllMakeupEffects(Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
    }

    @Override
    protected final void clearAllEffectsExceptSkinSmooth(@Nullable ApplyCallback applyCallback) {
      /*do nothing*/
    }

    @Override
    public final void clearAllEffects(@Nullable ApplyCallback applyCallback) {
      photoMakeupInternal.clearAllEffects(Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
    }

    @Override
    public final void setLipstickTransition(int offsetStart, int offsetEnd) {
      // The offsets are ignored, and only a warning is logged.
      Log.w(TAG, "[setLipstickTransition] Unsupported usage.");
    }

    @NonNull
    @Override
    public final Cancelable apply(@NonNull List<VtoSetting> settings, @Nullable EffectConfig effectConfig, @Nullable final ApplyCallback applyCallback) {
      final @NonNull DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
      Log.d(TAG, "[apply] vtoSettings=" + Iterables.toString(settings) + ", cacheStrategy" + cacheStrategy + ", effectConfig=" + effectConfig);
      // Same cache split as the camera applier: CACHE_ONLY applies without downloading and returns
      // a cancelable that does nothing.
      if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY) {
        photoMakeupInternal.applySkus(settings,
            effectConfig, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)));
        return DownloadTaskCancelable.NOP;
      } else {
        return photoMakeupInternal.downloadAndApplySkus(
            settings, effectConfig, cacheStrategy, Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullApplyCallback(applyCallback)),
                null
        );
      }
    }

    @Override
    public final Cancelable apply(@NonNull LookSetting lookSetting, @Nullable DownloadAndApplyCallback downloadAndApplyCallback) {
      final @NonNull DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
      Log.d(TAG, "[apply] lookSetting=" + lookSetting + ", cacheStrategy=" + cacheStrategy);
      // With CACHE_ONLY the look is applied by GUID from what is stored, and
      // DownloadTaskCancelable.NOP is returned.
      if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY) {
        photoMakeupInternal.applyLookByGuid(
            lookSetting.getLookGuid(),
            Proxies.dispatchUncaughtException(DownloadAndApplyCallback.class, nonNullDownloadAndApplyCallback(downloadAndApplyCallback)),
            funStickerActionHintCallback
        );
        return DownloadTaskCancelable.NOP;
      } else {
        return photoMakeupInternal.downloadAndApplyLook(
            lookSetting.getLookGuid(), cacheStrategy,
                Proxies.dispatchUncaughtException(DownloadAndApplyCallback.class, nonNullDownloadAndApplyCallback(downloadAndApplyCallback)),
                funStickerActionHintCallback
        );
      }
    }
  }

  @FunctionalInterface
  public interface FunStickerActionHintCallback {
    public void onTrigger(@NonNull List<FunStickerActionHint> actionHints);

    /**
     * Default used when no hint callback is set or null is passed to the setter; it ignores all
     * hints.
     */
    public static final FunStickerActionHintCallback NOP = actionHints -> {};
  }

  public enum FunStickerActionHint {
    MOUTH_OPEN(FunStickerTemplate.ActionHint.MOUTH_OPEN),
    BLINK(FunStickerTemplate.ActionHint.BLINK);


    /**
     * Each public hint maps to exactly one template hint; fromTemplateHint depends on this mapping
     * to convert in the other direction.
     */
    private FunStickerTemplate.ActionHint templateHint;

    FunStickerActionHint(FunStickerTemplate.ActionHint templateHint) {
      this.templateHint = templateHint;
    }

    /**
     * Linear scan over the constants, matching by reference. Returns absent when no constant maps
     * to the given template hint, including when it is null.
     */
    static @NonNull
    Optional<FunStickerActionHint> fromTemplateHint(FunStickerTemplate.ActionHint templateHint) {
      for (FunStickerActionHint hint : values()) {
        if (hint.templateHint == templateHint)
          return Optional.of(hint);
      }
      return Optional.absent();
    }
  }
}
