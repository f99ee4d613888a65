/*
 * Cache loader that casts the key to a template name, reads that source with TemplateCodec and
 * returns the decoded result; load does not read the EyeShadowData kept by the constructor.
 */
package com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter;

import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.thirdparty.com.google.common.cache.CacheLoader;

final class EyeShadowTemplateCacheLoader extends CacheLoader {
  private DataEditSourceRegistry.EyeShadowData source;

  EyeShadowTemplateCacheLoader(DataEditSourceRegistry.EyeShadowData source) {
    this.source = source;
  }

  @Override
  public final Object load(Object name) throws Exception {
    return TemplateCodec.decode(TemplateCodec.readSource((String) name));
  }
}
