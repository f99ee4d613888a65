/*
 * Pairs a product and SKU with either a resolved palette color or a wearing-style pattern
 * reference, forming one item of a SKU set. The two palette-reference constructors look up the
 * color in the SKU's palette colors by index and leave the pattern null. The pattern constructor
 * keeps the pattern and fixes the color at 0. All fields are final and read back through getters.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPattern;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyle;

import java.util.List;
import java.util.Objects;

public final class SkuSetItemInfo {
  private final ProductInfo productInfo;
  private final SkuInfo skuInfo;
  private final int color;
  private final SkuSetWearingStyle.PatternReference patternInfo;

  SkuSetItemInfo(ProductInfo productInfo,
                 SkuInfo skuInfo,
                 SkuSetSupportedPattern.PaletteColorReference paletteReference) {
    this.productInfo = Objects.requireNonNull(productInfo);
    this.skuInfo = Objects.requireNonNull(skuInfo);
    patternInfo = null;

    final List<Integer> paletteColors = SkuInfo.getPaletteColors(skuInfo);

    final int paletteColorIndex = paletteReference.paletteColorIndex;
    // An index outside the palette gives 0 instead of throwing: with three palette colors, index 3
    // or -1 gives 0, while index 1 gives the second color.
    color =
        (paletteColorIndex < 0 || paletteColorIndex >= paletteColors.size())
            ? 0
            : paletteColors.get(paletteColorIndex);
  }

  SkuSetItemInfo(ProductInfo productInfo,
                 SkuInfo skuInfo,
                 SkuSetWearingStyle.WearingStyleColorReference paletteReference) {
    this.productInfo = Objects.requireNonNull(productInfo);
    this.skuInfo = Objects.requireNonNull(skuInfo);
    patternInfo = null;

    final List<Integer> paletteColors = SkuInfo.getPaletteColors(skuInfo);

    final int paletteColorIndex = paletteReference.paletteColorIndex;
    color =
        (paletteColorIndex < 0 || paletteColorIndex >= paletteColors.size())
            ? 0
            : paletteColors.get(paletteColorIndex);
  }

  SkuSetItemInfo(ProductInfo productInfo,
                 SkuInfo skuInfo,
                 SkuSetWearingStyle.PatternReference patternInfo) {
    this.productInfo = Objects.requireNonNull(productInfo);
    this.skuInfo = Objects.requireNonNull(skuInfo);
    this.patternInfo = Objects.requireNonNull(patternInfo);
    // Pattern-based items carry no color, so callers get 0 here and must read getPatternInfo
    // instead.
    color = 0;
  }

  public final int getColor() {
    return color;
  }

  public final SkuSetWearingStyle.PatternReference getPatternInfo() {
    return patternInfo;
  }

  public final ProductInfo getProductInfo() {
    return productInfo;
  }

  public final SkuInfo getSkuInfo() {
    return skuInfo;
  }
}
