/*
 * Wraps a parser's filled TemplateBuilder in a present Optional; wrap only delegates to
 * fromBuilder, so both give the same result.
 */
package com.renvivel.perfectlib.ph.template;

import com.renvivel.thirdparty.com.google.common.base.Optional;

/**
 * What the item parsers return: the builder they filled.
 */
public final class TemplateResults {

  private TemplateResults() {
  }

  public static Optional<TemplateUtils.TemplateBuilder> fromBuilder(TemplateUtils.TemplateBuilder builder) {
    // Optional.of needs a non-null builder.
    return Optional.of(builder);
  }

  public static Optional<TemplateUtils.TemplateBuilder> wrap(TemplateUtils.TemplateBuilder builder) {
    return fromBuilder(builder);
  }
}
