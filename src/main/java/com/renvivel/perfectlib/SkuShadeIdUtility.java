package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.exceptions.SkuAndShadeIdMappingFailedException;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.mcsdk.SkuShadeIdMappingDatabase;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility is responsible for maintaining the SkuAndShadeIdMapping table. Rules: <br/>
 * <ol>
 * <li>If the first item of SkuMetadata has no itemGUID (or there are no items), one row is stored:
 * <ul>
 * <li>productType = SkuMetadata.type
 * <li>productId = SkuMetadata.skuGUID
 * <li>skuItemGUID = ""
 * <li>shadeId = the given shadeId
 * </ul>
 * <li>Otherwise one row is stored per item:
 * <ul>
 * <li>productType = SkuMetadata.type
 * <li>productId = SkuMetadata.skuGUID
 * <li>skuItemGUID = item's itemGUID
 * <li>shadeId = item's shadeId, if item's shadeId does not exist then the given shadeId
 * </ul>
 * </ol>
 *
 * @hide
 */
final class SkuShadeIdUtility {

    /**
     * Looks the row up through getByShadetId and returns its skuItemGuid. Returns "N/A" when there
     * is no row, when the row is IdRow.EMPTY, or when the GUID is empty.
     */
    static String getShadeIdByItemGuid(String skuItemGuid) {
        Optional<IdRow> idRowOptional = SkuShadeIdMappingDatabase.getInstance().getByShadetId(skuItemGuid);
        if (!idRowOptional.isPresent() || IdRow.EMPTY == idRowOptional.get() || TextUtils.isEmpty(idRowOptional.get().getSkuItemGuid())) {
            Log.e("SkuAndShadeIdMappingUtility", "can not get shadetId by skuItemGUID=" + skuItemGuid + " from SkuAndShadeIdMapping.");
            return "N/A";
        }
        return idRowOptional.get().getSkuItemGuid();
    }

    /**
     * Returns "N/A" when there is no row, when the row is IdRow.EMPTY, or when its shade id is
     * empty, so callers never get null.
     */
    static String getShadeIdBySkuItemGuid(String skuItemGuid) {
        Optional<IdRow> idRowOptional = SkuShadeIdMappingDatabase.getInstance().getBySkuItemGuid(skuItemGuid);
        if (!idRowOptional.isPresent() || IdRow.EMPTY == idRowOptional.get() || TextUtils.isEmpty(idRowOptional.get().getShadetId())) {
            Log.e("SkuAndShadeIdMappingUtility", "can not get shadetId by skuItemGUID=" + skuItemGuid + " from SkuAndShadeIdMapping.");
            return "N/A";
        }
        return idRowOptional.get().getShadetId();
    }

    public static void addSkuMapping(String shadeId, SkuMetadata skuMetadata) {
        // Callers must be on a worker thread, because this ends in a database insert. An empty
        // shadeId or a null skuMetadata throws before anything is written.
        Threads.assertWorkerThread();
        if (TextUtils.isEmpty(shadeId) || null == skuMetadata) {
            throw new SkuAndShadeIdMappingFailedException("shadeId and skuMetadata can not be empty");
        }

        List<IdRow> skuIdRowList = new ArrayList<IdRow>();
        // Only the first item's itemGUID picks the mode. A null or empty item list counts the same
        // as a first item with no GUID.
        String itemGUID = MoreCollections.isEmpty(skuMetadata.items) ? "" : skuMetadata.items.get(0).itemGUID;
        if (TextUtils.isEmpty(itemGUID)) {
            // Single-row mode stores an empty skuItemGUID, and the given shadeId is used as the
            // row's shade id.
            skuIdRowList.add(new IdRow(
                    skuMetadata.type,
                    skuMetadata.skuGUID,
                    skuMetadata.productId,
                    itemGUID,
                    shadeId));
        } else {
            // Per-item mode: with given shadeId "x" and items A(shade "s1") and B(no shade), the
            // rows are (A, "s1") and (B, "x"). Later items with no GUID are still stored, with "".
            for (SkuMetadata.Item item : skuMetadata.items) {
                skuIdRowList.add(new IdRow(
                        skuMetadata.type,
                        skuMetadata.skuGUID,
                        skuMetadata.productId,
                        TextUtils.isEmpty(item.itemGUID) ? "" : item.itemGUID,
                        TextUtils.isEmpty(item.shadeId) ? shadeId : item.shadeId));
            }
        }

        SkuShadeIdMappingDatabase.getInstance().insertAll(skuIdRowList);
    }
}
