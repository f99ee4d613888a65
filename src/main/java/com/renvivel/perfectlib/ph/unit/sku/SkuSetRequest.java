/*
 * Holds the options for a sku set request: a list of ids, a page index and a page size. They are
 * collected on a Builder and fixed when build() is called; a page value that is never set stays
 * -1.
 */
package com.renvivel.perfectlib.ph.unit.sku;

import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SkuSetRequest {
  public static final class Options {
    private List<Integer> ids;
    private int pageIndex;
    private int pageSize;

    private Options(Builder builder) {
      // The ids are copied into an immutable list, so later addId calls on the same builder leave
      // Options already built unchanged.
      this.ids = ImmutableList.copyOf(builder.ids);
      this.pageIndex = builder.pageIndex;
      this.pageSize = builder.pageSize;
    }

    public final List<Integer> getIds() {
      return this.ids;
    }

    public final int getPageIndex() {
      return this.pageIndex;
    }

    public final int getPageSize() {
      return this.pageSize;
    }

    public static final class Builder {
      private Collection<Integer> ids = Collections.emptyList();
      private int pageIndex = -1;
      private int pageSize = -1;

      public final Builder addId(int id) {
        // Each call appends this id to the ids added so far.
        List<Integer> next = new ArrayList<>(this.ids);
        next.add(id);
        this.ids = next;
        return this;
      }

      public final Options build() {
        return new Options(this);
      }

      public final Builder setPageIndex(int value) {
        this.pageIndex = value;
        return this;
      }

      public final Builder setPageSize(int value) {
        this.pageSize = value;
        return this;
      }
    }
  }
}
