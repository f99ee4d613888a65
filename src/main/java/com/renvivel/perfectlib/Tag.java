/*
 * Holds a tag's ID, display name and thumbnail image path, all of which must be non-null. Builder
 * setters reject null as they are called, and the private constructor checks again, so a builder
 * with any field left unset cannot produce a Tag.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;

import java.util.Objects;

public final class Tag {
  private final String tagId;
  private final String name;
  private final String thumbnail;

  private Tag(Builder builder) {
    this.tagId = Objects.requireNonNull(builder.tagId);
    this.name = Objects.requireNonNull(builder.name);
    // The stored thumbnail is not the raw value but the path DownloadImageHelper derives from the
    // image source and that thumbnail value.
    thumbnail = DownloadImageHelper.getImagePath(
        Objects.requireNonNull(builder.imageSource),
        Objects.requireNonNull(builder.thumbnail)
    );
  }

  static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Get name.
   *
   * @return display name of tag
   */
  public final String getName() {
    return name;
  }

  /**
   * Get id.
   *
   * @return id of tag
   */
  public final String getTagId() {
    return tagId;
  }

  /**
   * Get thumbnail.
   *
   * @return image path of the thumbnail
   */
  public final String getThumbnail() {
    return thumbnail;
  }

  /**
   * Fields start null, so setImageSource must be called as well as the three text setters.
   */
  static final class Builder {
    private String tagId;
    private String name;
    private String thumbnail;
    private Configuration.ImageSource imageSource;

    final Builder setImageSource(final Configuration.ImageSource imageSource) {
      this.imageSource = Objects.requireNonNull(imageSource);
      return this;
    }

    final Builder setTagId(final String tagId) {
      this.tagId = Objects.requireNonNull(tagId);
      return this;
    }

    final Builder setName(final String name) {
      this.name = Objects.requireNonNull(name);
      return this;
    }

    final Builder setThumbnail(final String thumbnail) {
      this.thumbnail = Objects.requireNonNull(thumbnail);
      return this;
    }
  }
}
