/*
 * The concrete spec created for every collected resource, whose base directory is the subdir given
 * at construction.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

final class SubdirDownloadSpec extends ResourceDownloadSpec {
  private String subdir;

  SubdirDownloadSpec(String fileName, String path, boolean unzip, String subdir) {
    super(fileName, path, unzip);
    this.subdir = subdir;
  }

  @Override
  public final String getSubdir() {
    return subdir;
  }
}
