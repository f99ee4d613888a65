/*
 * Maps ProductMaskDetail objects to and from the ProductMaskDetail table through BaseDao, which
 * receives the log tag, table name and column list. The class supplies makeItem for row-to-object
 * conversion and toContentValues for object-to-row conversion. It also adds thin wrappers over the
 * base class's text-column query and delete helpers. Because the constructor is private, the
 * single shared INSTANCE is the only object of this class.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;
import java.util.Objects;

public final class ProductMaskDetailDao extends BaseDao {
    public static final ProductMaskDetailDao INSTANCE = new ProductMaskDetailDao();

    private ProductMaskDetailDao() {
        super("ProductMaskDetailDao", "ProductMaskDetail", Contract.ProductMaskDetail.ALL_COLUMNS);
    }

    /**
     * This method is static, so it works without INSTANCE. Null arguments fail before any database
     * work, and any failure in the lookup is logged and rethrown unchecked.
     */
    public static boolean hasSkuGuid(SQLiteDatabase db, String skuGuid) {
        Objects.requireNonNull(db);
        Objects.requireNonNull(skuGuid);
        try {
            return DBUtility.hasRecord(db, "ProductMaskDetail", "skuGuid", skuGuid);
        } catch (Throwable e) {
            Log.e("ProductMaskDetailDao", "[hasSkuGuid] failed", e);
            throw Unchecked.of(e);
        }
    }

    /**
     * Returns the skuGuid column of every row whose productGuid equals the argument.
     */
    public final List<String> getSkuGuidsByProductGuid(SQLiteDatabase db, String productGuid) {
        return getTextColumnByTextColumn(db, "skuGuid", "productGuid", productGuid);
    }

    public final void deleteByProductGuid(SQLiteDatabase db, String productGuid) {
        deleteByTextColumn(db, "productGuid", productGuid);
    }

    @Override
    protected final Object makeItem(Cursor cursor) {
        // Rebuilding through the Builder reapplies its checks, so a row with an empty productGuid,
        // skuGuid or featureType throws instead of producing an object.
        String productGuid = cursor.getString(cursor.getColumnIndex("productGuid"));
        String skuGuid = cursor.getString(cursor.getColumnIndex("skuGuid"));
        long lastModified = cursor.getLong(cursor.getColumnIndex("lastModified"));
        String featureType = cursor.getString(cursor.getColumnIndex("featureType"));
        return new ProductMaskDetail.Builder().setProductGuid(productGuid).setSkuGuid(skuGuid).setLastModified(lastModified).setFeatureType(featureType).build();
    }

    @Override
    protected final ContentValues toContentValues(Object item) {
        // These column names must match those read in makeItem, so that a written object reads
        // back with the same four values.
        ProductMaskDetail itemProductMaskDetail = (ProductMaskDetail) item;
        ContentValues cv = new ContentValues();
        cv.put("productGuid", itemProductMaskDetail.getProductGuid());
        cv.put("skuGuid", itemProductMaskDetail.getSkuGuid());
        cv.put("lastModified", itemProductMaskDetail.getLastModified());
        cv.put("featureType", itemProductMaskDetail.getFeatureType());
        return cv;
    }
}
