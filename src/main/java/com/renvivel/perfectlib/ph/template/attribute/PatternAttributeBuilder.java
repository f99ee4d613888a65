/*
 * Adds one template entry to a template builder, on a worker thread only. The shared INSTANCE
 * supplies the guid and the thumbnail key. The entry's single path is whatever
 * ResourceDownloadSpec.getLocalPath returns for the guid and the component found under the
 * thumbnail key.
 */
package com.renvivel.perfectlib.ph.template.attribute;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadContext;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourceDownloadSpec;
import com.renvivel.perfectlib.ph.template.TemplateEntry;
import com.renvivel.perfectlib.ph.template.TemplateUtils.TemplateBuilder;

import java.util.Collections;

public final class PatternAttributeBuilder {
  public static final PatternAttributeBuilder INSTANCE = new PatternAttributeBuilder();
  public final String attr_guid;
  public final String attr_thumbnail;

  private PatternAttributeBuilder() {
    attr_guid = "";
    attr_thumbnail = "";
  }

  public final TemplateBuilder appendSkuAttribute(
      final TemplateBuilder templateBuilder, final DownloadContext downloadContext) {
    Threads.assertWorkerThread();
    // A null builder is replaced by a new one, so a caller can start a chain with null and keep
    // the returned builder.
    final TemplateBuilder newTemplateBuilder =
        templateBuilder == null ? new TemplateBuilder() : templateBuilder;
    newTemplateBuilder.entries.add(new TemplateEntry(attr_guid,
        Collections.singletonList(ResourceDownloadSpec.getLocalPath(attr_guid, downloadContext.components.get(attr_thumbnail))),
        ""));
    return newTemplateBuilder;
  }
}
