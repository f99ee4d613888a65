/*
 * Immutable SDK settings: a model path, optional preload and config paths, a user id, image
 * source, sticker quality, mode flags and skin-care ids. Only the nested Builder can create one,
 * since the constructor is private and copies each builder field once. modelPath is the only value
 * build() requires. The paths, the user id and the skin-care ids may stay null, and the flags
 * default to false.
 */
package com.renvivel.perfectlib;

import androidx.annotation.NonNull;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class Configuration {

  /**
   * DEFAULT is built the same way as a caller's configuration, with an assets-based model path, so
   * it passes the modelPath check.
   */
  final static Configuration DEFAULT = builder().setModelPath(PerfectLib.ModelPath.assets("")).build();
  final PerfectLib.ModelPath modelPath;
  final Path preloadPath;
  final Path configFile;
  final String userId;
  final ImageSource imageSource;
  final FunStickerQuality funStickerQuality;
  final boolean isDeveloperMode;
  final boolean isMappingMode;
  final boolean isPreviewMode;
  final boolean isEnableDataTracking;
  final String skinCareSurveyId;
  final String skinCareSettingId;

  private Configuration(Builder builder) {
    // Builder leaves modelPath null until setModelPath is called, so build() without it throws
    // NullPointerException.
    modelPath = Objects.requireNonNull(builder.modelPath, "modelPath can't be null");
    preloadPath = builder.preloadPath;
    configFile = builder.configFile;
    imageSource = builder.imageSource;
    funStickerQuality = builder.funStickerQuality;
    userId = builder.userId;
    isDeveloperMode = builder.isDeveloperMode;
    isMappingMode = builder.isMappingMode;
    isPreviewMode = builder.isPreviewMode;
    isEnableDataTracking = builder.isEnableDataTracking;
    skinCareSurveyId = builder.skinCareSurveyId;
    skinCareSettingId = builder.skinCareSettingId;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Lists every field; configFile appears under the label "configurationFile".
   */
  @Override
  public final String toString() {
    return MoreObjects.toStringHelper("Configuration")
      .add("modelPath", modelPath)
      .add("preloadPath", preloadPath)
      .add("configurationFile", configFile)
      .add("imageSource", imageSource)
      .add("funStickerQuality", funStickerQuality)
      .add("userId", userId)
      .add("isDeveloperMode", isDeveloperMode)
      .add("isMappingMode", isMappingMode)
      .add("isPreviewMode", isPreviewMode)
      .add("isEnableDataTracking", isEnableDataTracking)
      .add("skinCareSurveyId", skinCareSurveyId)
      .add("skinCareSettingId", skinCareSettingId)
      .toString();
  }

  public enum ImageSource {
    FILE, URL
  }

  public enum FunStickerQuality {
    SD, HD
  }

  public final static class Builder {

    private PerfectLib.ModelPath modelPath;
    private Path configFile;
    private String userId;
    private Path preloadPath;
    /**
     * FILE and SD are the defaults, and their setters reject null, so imageSource and
     * funStickerQuality are never null after build().
     */
    private ImageSource imageSource = ImageSource.FILE;
    private FunStickerQuality funStickerQuality = FunStickerQuality.SD;
    private boolean isDeveloperMode;
    private boolean isMappingMode;
    private boolean isPreviewMode;
    private boolean isEnableDataTracking;
    private String skinCareSurveyId;
    private String skinCareSettingId;

    /**
     * Each call copies the builder's current values into a new Configuration, so setter calls made
     * afterwards do not change configurations already built.
     */
    public final Configuration build() {
      return new Configuration(this);
    }

    /**
     * Unlike the enum and model-path setters, this one, setPreloadPath and setUserId accept null.
     */
    public final Builder setConfigFile(Path configFile) {
      this.configFile = configFile;
      return this;
    }

    public final Builder setDeveloperMode(boolean isDeveloperMode) {
      this.isDeveloperMode = isDeveloperMode;
      return this;
    }

    public final Builder setEnableDataTracking(boolean enableDataTracking) {
      isEnableDataTracking = enableDataTracking;
      return this;
    }

    public final Builder setFunStickerQuality(@NonNull FunStickerQuality funStickerQuality) {
      this.funStickerQuality = Objects.requireNonNull(funStickerQuality, "funStickerQuality can't be null");
      return this;
    }

    public final Builder setImageSource(@NonNull ImageSource imageSource) {
      this.imageSource = Objects.requireNonNull(imageSource, "imageSource can't be null");
      return this;
    }

    public final Builder setMappingMode(boolean mappingMode) {
      this.isMappingMode = mappingMode;
      return this;
    }

    public final Builder setModelPath(@NonNull PerfectLib.ModelPath modelPath) {
      this.modelPath = Objects.requireNonNull(modelPath, "modelPath can't be null");
      return this;
    }

    public final Builder setPreloadPath(Path preloadPath) {
      this.preloadPath = preloadPath;
      return this;
    }

    public final Builder setPreviewMode(boolean isPreviewMode) {
      this.isPreviewMode = isPreviewMode;
      return this;
    }

    /**
     * The survey and setting ids are set together; a null for either one throws
     * NullPointerException.
     */
    public final Builder setSkinCareRecommendationId(@NonNull String surveyId, @NonNull String settingId) {
      this.skinCareSurveyId = Objects.requireNonNull(surveyId);
      this.skinCareSettingId = Objects.requireNonNull(settingId);
      return this;
    }

    public final Builder setUserId(String userId) {
      this.userId = userId;
      return this;
    }
  }
}
