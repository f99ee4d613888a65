package com.renvivel.perfectlib.core;

/**
 * Which effects the live and photo pipelines may apply (the licence turns them on), and the
 * resource files that some effects draw with.
 */
public final class ApplyEffectParams {
    public boolean enableFaceShaper;
    public boolean enableEyeEnlarger;
    public boolean enableTeethWhitening;
    public boolean enableMakeup;
    public boolean enableHairDye;
    public boolean enableFunSticker;
    public boolean enableDetailedReshape;
    public boolean enableCubeEyewear;
    public boolean enableReal3DEyewear;
    public boolean enableEarrings;
    public boolean enableBackground;
    public boolean enableNecklace;
    public boolean enableFoundationOnly;
    public String defaultOccluderFilePath;
    public String defaultEyewearOccluderFilePath;
    public String defaultNecklaceOccluderFilePath1;
    public String defaultNecklaceOccluderFilePath2;
    public String eyeshadowHdrFilePath;
    public String eyeshadowPngFilePath;
}
