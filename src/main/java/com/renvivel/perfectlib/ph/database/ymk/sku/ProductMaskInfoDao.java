/*
 * Maps ProductMaskInfo values to and from the ProductMaskList table through the single shared
 * INSTANCE. BaseDao runs the queries and deletes, and the two overrides convert between cursor
 * rows and values. makeItem and toContentValues use the same three column names, so a value that
 * is written reads back with the same fields.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.List;

public final class ProductMaskInfoDao extends BaseDao {
    public static final ProductMaskInfoDao INSTANCE = new ProductMaskInfoDao();

    private ProductMaskInfoDao() {
        super("ProductMaskInfoDao", "ProductMaskList", Contract.ProductMaskList.ALL_COLUMNS);
    }

    /**
     * When several rows share the guid, only the first row that getByTextColumn returns is used.
     * No match gives Optional.absent() rather than null.
     */
    public final Optional<ProductMaskInfo> getByProductGuid(SQLiteDatabase database, String productGuid) {
        List<ProductMaskInfo> result = getByTextColumn(database,
                "productGuid",
                productGuid);

        if (!result.isEmpty()) {
            return Optional.of(result.get(0));
        }
        return Optional.absent();
    }

    public final List<ProductMaskInfo> getByFeatureType(SQLiteDatabase database, String featureType) {
        return getByTextColumn(database,
                "featureType",
                featureType);
    }

    public final void deleteByProductGuid(SQLiteDatabase database, String productGuid) {
        deleteByTextColumn(database,
                "productGuid",
                productGuid);
    }

    @Override
    protected final Object makeItem(Cursor cursor) {
        // A NULL productGuid or featureType in the row makes the builder throw
        // NullPointerException, and an empty one makes build throw IllegalArgumentException, so
        // one malformed row fails the whole read.
        final String productGuid = cursor.getString(cursor.getColumnIndex("productGuid"));
        final long lastModified = cursor.getLong(cursor.getColumnIndex("lastModified"));
        final String featureType = cursor.getString(cursor.getColumnIndex("featureType"));
        return new ProductMaskInfo.ProductMaskInfoBuilder()
                .setProductGuid(productGuid)
                .setLastModified(lastModified)
                .setFeatureType(featureType)
                .build();
    }

    @Override
    protected final ContentValues toContentValues(Object obj) {
        // Any object that is not a ProductMaskInfo fails this cast with ClassCastException.
        final ProductMaskInfo data = (ProductMaskInfo) obj;
        final ContentValues values = new ContentValues();
        values.put("productGuid", data.getProductGuid());
        values.put("lastModified", data.getLastModified());
        values.put("featureType", data.getFeatureType());
        return values;
    }
}
