package com.renvivel.perfectlib.makeupcam.camera;
import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.debug.PerformanceCounter;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ApplyEffectCtrl {
	private static final ReentrantReadWriteLock venusLock;
	public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK;
	static final Set<BeautyMode> supportedBeautyModes;

	final Object lock = new Object();
	/**
	 * Same monitor as lock, so synchronizing on either excludes the other.
	 */
	final Object lock2 = lock;
	private final LiveMakeupCtrlInterface liveMakeupCtrl;
	private final CLMakeupLiveFilter makeupFilter;
	private final BaseVenus venus;
	private final AccessoryCamWrapper accessoryCam;
	final int faceCount;
	private final Set<BeautyMode> beautyModes;
	private final String tag;
	private final LiveSettingCtrl settingCtrl;
	private final String defaultEyewearOccluderPath;
	private boolean makeupEnabled;
	private boolean customModesEnabled;

	final class CubeEyewearConfiguration extends FeatureConfiguration {
		private volatile CubeEyewearPayload payload;
		private final List<CLShare3DRelatedClasses.LiveObject3DModel> models = new ArrayList<>();

		CubeEyewearConfiguration(final ConfigurationBuilder builder) {
			super(ApplyEffectCtrl.this, BeautyMode.CUBE_EYEWEAR, builder);
			// Added after the super constructor's setting actions, so it runs after them and after
			// configure(List, List) has updated the 3D models.
			this.addPendingAction(ApplyEffectCtrl.this::disableEyewear);
		}

		private void loadOccluder(final String path, final List<CLShare3DRelatedClasses.LiveObject3DModel> models) {
			final PerformanceCounter.Tracer tracer = createTracer("----- CUBE_EYEWEAR kernel.LoadObject3DModel spend time:: ").startTracing();
			final boolean loaded;
			// Takes lock before the venus read lock; other code taking both must use the same
			// order.
			synchronized (ApplyEffectCtrl.this.lock) {
				VENUS_READ_LOCK.lock();
				try {
					loaded = ApplyEffectCtrl.this.venus.LoadObject3DModel(path, models, true, new MutableInteger());
				} finally {
					VENUS_READ_LOCK.unlock();
				}
			}
			// Thrown inside prepare(), so prepareFace() marks this face invalid. The tracer is
			// then left unclosed.
			if (!loaded) {
				throw new IllegalStateException("Load occluder file failed.");
			}
			tracer.close();
		}

		@Override
		final void onNotValid() {
			ApplyEffectCtrl.this.disableEyewear();
		}

		@Override
		final void configure(final List<Integer> validFaceIndexes, final List<Integer> invalidFaceIndexes) {
			tracer = createTracer("----- CUBE_EYEWEAR configure spend time:: ").startTracing();
			ApplyEffectCtrl.this.makeupFilter.updateLive3DModels(payload.eyewearModels, models, payload.eyewearSettings);
			tracer.stopTracing();
		}

		@Override
		final void prepare(final ConfigurationBuilder builder, final int faceIndex) {
			tracer = createTracer("----- CUBE_EYEWEAR prepare spend time:: ").startTracing();
			// An empty mask list throws here, which marks the face invalid.
			final YMKPrimitiveData.Mask mask = settingCtrl.getMasks(builder.getSetting(faceIndex).patternId).get(0);
			// One field shared by all faces; each face that gets this far overwrites it, and
			// configure(List, List) uses the last one.
			payload = (CubeEyewearPayload) Objects.requireNonNull(builder.getSetting(faceIndex).payload);
			String filePath = mask.getOccluderPath();
			// Falls back to the default occluder when the mask gives no path or a missing file.
			// Only if the default is also missing does the face fail.
			if (TextUtils.isEmpty(filePath) || !(new File(filePath)).exists()) {
				if (!(new File(ApplyEffectCtrl.this.defaultEyewearOccluderPath)).exists()) {
					throw new IllegalArgumentException(
						"default eyewear occluder file doesn't exist"
							+ " defaultEyewearOccluderFilePath=" + ApplyEffectCtrl.this.defaultEyewearOccluderPath
							+ ", customOccluderPath=" + filePath);
				}
				filePath = ApplyEffectCtrl.this.defaultEyewearOccluderPath;
			}
			loadOccluder(filePath, models);
			tracer.close();
		}
	}

	public static final class EyeShadowLinerModel {
		boolean hasMasks;
		byte[][] leftMasks;
		byte[][] alphaBytes;
	}

	public interface Configuration {

		void configure();

		boolean isValid();

		YMKPrimitiveData.Look getLook();
	}

	public static class ConfigurationWrapper extends ListConfiguration {

		public ConfigurationWrapper(final Collection<Configuration> configurations) {
			super(configurations);
		}

		@Override
		public YMKPrimitiveData.Look getLook() {
			return null;
		}

		/**
		 * Valid if any child is valid. configure() still calls every child, and each invalid child
		 * takes its own disable path.
		 */
		@Override
		public boolean isValid() {
			for (final Configuration configuration : configurations) {
				if (configuration.isValid())
					return true;
			}
			return false;
		}
	}

	private static abstract class ListConfiguration implements Configuration {
		final List<Configuration> configurations;

		ListConfiguration(final Collection<Configuration> configurations) {
			// ImmutableList.copyOf takes a snapshot and rejects null elements with a
			// NullPointerException.
			this.configurations = ImmutableList.copyOf(configurations);
		}

		@Override
		public void configure() {
			for (final Configuration configuration : configurations) {
				configuration.configure();
			}
		}
	}

	public static abstract class FeatureConfiguration implements Configuration {
		public final BeautyMode mBeautyMode;
		final LiveSettingCtrl settingCtrl;
		public ConfigurationBuilder builder;
		private final CLMakeupLiveFilter filter;
		private final ApplyEffectCtrl applyCtrl;
		private final List<CLMakeupLiveFilter.MakeupLiveFeatures> features;
		private final Collection<Runnable> pendingRunnables = new ArrayList<>();
		final boolean singleFaceMode;
		private boolean prepared;
		private boolean hasValidFace;
		protected final List<Integer> validFaceIndexes = new ArrayList<>();
		protected final List<Integer> invalidFaceIndexes = new ArrayList<>();
		PerformanceCounter.Tracer tracer;
		PerformanceCounter.Tracer lookTracer;
		public boolean isLookComparisonLV;

		FeatureConfiguration(final ApplyEffectCtrl applyCtrl, final BeautyMode beautyMode, final ConfigurationBuilder builder, final CLMakeupLiveFilter.MakeupLiveFeatures... features) {
			this.filter = applyCtrl.makeupFilter;
			this.settingCtrl = applyCtrl.settingCtrl;
			this.isLookComparisonLV = applyCtrl.isComparisonEnabled();
			this.applyCtrl = applyCtrl;
			this.builder = builder;
			this.mBeautyMode = beautyMode;
			// Keeping the background without comparison means only face 0's setting is used.
			this.singleFaceMode = !isLookComparisonLV && builder.keepBackground;
			this.features = ImmutableList.copyOf(features);
			// settingCtrl.put() will be called in configure()
			// settingCtrl.enable() will be called after configure() in this class
			if (!singleFaceMode) {
				// Values are read from the builder now and captured, so later changes to the
				// builder do not reach settingCtrl. All three actions write under the same
				// beautyMode and run in face order 0, 1, 2.
				for (int faceIndex = 0; faceIndex < 3; faceIndex++) {
					final String patternId = builder.getSetting(faceIndex).patternId;
					final String paletteId = builder.getSetting(faceIndex).paletteId;
					final String skuSetId = builder.getSetting(faceIndex).skuSetId;
					final String skuGuid = builder.getSetting(faceIndex).skuGuid;
					final String skuItemGuid = builder.getSetting(faceIndex).skuItemGuid;
					final Object payload = builder.getSetting(faceIndex).payload;
					addPendingAction(() -> {
						settingCtrl.putPatternGuid(beautyMode, patternId);
						settingCtrl.putPaletteGuid(beautyMode, paletteId);
						settingCtrl.putSkuSetId(beautyMode, skuSetId);
						settingCtrl.putSkuGuid(beautyMode, skuGuid);
						settingCtrl.putSkuItemGuid(beautyMode, skuItemGuid);
						settingCtrl.putPayload(beautyMode, payload);
					});
				}
			} else {
				final String patternId = builder.getSetting(0).patternId;
				final String paletteId = builder.getSetting(0).paletteId;
				final String skuSetId = builder.getSetting(0).skuSetId;
				final String skuGuid = builder.getSetting(0).skuGuid;
				final String skuItemGuid = builder.getSetting(0).skuItemGuid;
				final Object payload = builder.getSetting(0).payload;
				addPendingAction(() -> {
					settingCtrl.putPatternGuid(beautyMode, patternId);
					settingCtrl.putPaletteGuid(beautyMode, paletteId);
					settingCtrl.putSkuSetId(beautyMode, skuSetId);
					settingCtrl.putSkuGuid(beautyMode, skuGuid);
					settingCtrl.putSkuItemGuid(beautyMode, skuItemGuid);
					settingCtrl.putPayload(beautyMode, payload);
				});
			}
		}

		private static void throwInvalidBuilder(final Throwable cause, final ConfigurationBuilder builder, final int faceIndex) {
			throw new IllegalArgumentException("Invalid ConfigurationBuilder. BeautyMode=" + builder.mode + ", " + builder.getSetting(faceIndex), cause);
		}

		/**
		 * Rethrows any validation failure as IllegalArgumentException carrying the mode and this
		 * face's setting.
		 */
		static void applySetting(final ConfigurationBuilder builder, final int faceIndex) {
			try {
				builder.validateSetting(faceIndex);
			} catch (final Throwable cause) {
				throwInvalidBuilder(cause, builder, faceIndex);
			}
		}

		/**
		 * Any Throwable from prepare() or preprocess() marks just this face invalid, so each
		 * prepared index lands in exactly one of the two lists.
		 */
		private boolean prepareFace(final ConfigurationBuilder builder, final int faceIndex) {
			try {
				prepare(builder, faceIndex);
				preprocess(faceIndex);
			} catch (final Throwable e) {
				Log.w("FeatureConfiguration", "prepare faceIndex = " + faceIndex, e);
				invalidFaceIndexes.add(faceIndex);
				return false;
			}
			validFaceIndexes.add(faceIndex);
			return true;
		}

		abstract void configure(List<Integer> validFaceIndexes, List<Integer> invalidFaceIndexes);

		void onNotValid() {
		}

		void preprocess(final int faceIndex) throws Exception {
		}

		abstract void prepare(final ConfigurationBuilder builder, final int faceIndex) throws Exception;

		void disableFeatures() {
			settingCtrl.disable(mBeautyMode);
			for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
				this.filter.SetFeatureEnablement(feature, false);
				this.filter.TurnOnFeatureWithFaceIndex(feature, -1, false);
			}
		}

		void postPrepare() throws Exception {
		}

		final void putMakeupColors(final ConfigurationBuilder builder, final int faceIndex) {
			settingCtrl.putMakeupColors(mBeautyMode, builder.getSetting(faceIndex).colors);
		}

		final void putMakeupColor(final YMKPrimitiveData.MakeupColor color) {
			settingCtrl.putMakeupColor(mBeautyMode, color);
		}

		final void addPendingAction(final Runnable runnable) {
			pendingRunnables.add(runnable);
		}

		/**
		 * Each feature is switched on for valid faces and explicitly off for invalid ones. Indexes
		 * in neither list are left unchanged.
		 */
		void enableFeatures() {
			settingCtrl.enable(mBeautyMode);
			for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
				this.filter.SetFeatureEnablement(feature, true);
				for (final Integer faceIndex : validFaceIndexes) {
					filter.TurnOnFeatureWithFaceIndex(feature, faceIndex, true);
				}
				for (final Integer faceIndex : invalidFaceIndexes) {
					filter.TurnOnFeatureWithFaceIndex(feature, faceIndex, false);
				}
			}
		}

		/**
		 * Order: the subclass hook runs first, then the pending actions in insertion order, then
		 * the enable step. With no valid face, nothing pending runs and only the disable path is
		 * taken.
		 */
		@Override
		public final void configure() {
			if (isValid()) {
				configure(Collections.unmodifiableList(validFaceIndexes), Collections.unmodifiableList(invalidFaceIndexes));
				for (final Runnable runnable : pendingRunnables) {
					runnable.run();
				}
				if (!isLookComparisonLV) {
					enableFeatures();
				} else {
					settingCtrl.enable(mBeautyMode);
					for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
						this.filter.SetFeatureEnablement(feature, true);
						for (final Integer faceIndex : validFaceIndexes) {
							filter.TurnOnFeatureWithFaceIndex(feature, 1, true);
						}
						for (final Integer faceIndex : invalidFaceIndexes) {
							filter.TurnOnFeatureWithFaceIndex(feature, 1, false);
						}
					}
				}
			} else {
				if (!isLookComparisonLV) {
					onNotValid();
					disableFeatures();
				} else {
					settingCtrl.disable(mBeautyMode);
					for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
						this.filter.TurnOnFeatureWithFaceIndex(feature, 1, false);
					}
				}
			}
		}

		/**
		 * Runs at most once per instance, and prepared is set before the try, so a call that
		 * failed is never retried. Every exception is logged, not thrown; on failure isValid()
		 * stays false. Because hasValidFace is set only after postPrepare(), a throwing
		 * postPrepare() leaves it false even if faces prepared.
		 */
		public final void doPrepare(final ConfigurationBuilder builder) {
			if (!prepared) {
				prepared = true;
				try {
					if (mBeautyMode != builder.mode) {
						throw new UnsupportedBeautyModeException(mBeautyMode, builder.mode);
					}
					if (isLookComparisonLV) {
						// Comparison mode only prepares face index 1
						prepareFace(builder, 1);
					} else if (singleFaceMode) {
						// Faces 1 and 2 follow the result of face 0
						final List<Integer> l = prepareFace(builder, 0) ? validFaceIndexes : invalidFaceIndexes;
						for (int i = 1; i < 3; i++) {
							l.add(i);
						}
					} else {
						for (int i = 0; i < 3; i++) {
							prepareFace(builder, i);
						}
					}
					postPrepare();
					if (!validFaceIndexes.isEmpty()) {
						hasValidFace = true;
					}
				} catch (final UnsupportedBeautyModeException e) {
					// A mode mismatch is only warned about; the configuration stays invalid.
					Log.w("FeatureConfiguration", "doPrepare UnsupportedBeautyModeException::" + e.getMessage());
				} catch (final Throwable e) {
					Log.e("FeatureConfiguration", "doPrepare", e);
				}
			}

		}

		@Override
		public boolean isValid() {
			return hasValidFace;
		}

		@Override
		public YMKPrimitiveData.Look getLook() {
			return null;
		}

		private static final class UnsupportedBeautyModeException extends IllegalStateException {

			UnsupportedBeautyModeException(final BeautyMode supportedMode, final BeautyMode givenMode) {
				super("Supported BeautyMode=" + supportedMode + ", Given BeautyMode=" + givenMode);
			}
		}
	}
}
