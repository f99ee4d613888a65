/*
 * Holds one mapping row of five non-null string identifiers and renders it in two forms: an
 * escaped SQL value tuple, which the two mapping databases join into multi-row INSERT statements,
 * and a labelled string for logs. Getters expose four of the fields. The tuple writes all five in
 * the same order as the table columns, which lets those INSERT statements omit a column list.
 */
package com.renvivel.perfectlib.ph.database.mcsdk;

import android.database.DatabaseUtils;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

public class IdRow {

    /**
     * Shared instance whose five fields are all empty strings, the same value each table column
     * defaults to.
     */
    public static IdRow EMPTY = new IdRow("", "", "", "", "");

    /**
     * Each null argument is rejected with a NullPointerException naming the field, so appendTo and
     * the getters never see null.
     */
    public IdRow(String type, String skuGuid, String productId, String skuItemGuid, String shadetId) {
        this.type = Objects.requireNonNull(type, "type can't be null");
        this.skuGuid = Objects.requireNonNull(skuGuid, "skuGuid can't be null");
        this.productId = Objects.requireNonNull(productId, "productId can't be null");
        this.skuItemGuid = Objects.requireNonNull(skuItemGuid, "skuItemGuid can't be null");
        this.shadetId = Objects.requireNonNull(shadetId, "shadetId can't be null");
    }


    /**
     * Assigned only in the constructor, so each field holds the non-null value it was given.
     */
    private String type;
    private String skuGuid;
    private String productId;
    private String skuItemGuid;
    private String shadetId;

    public final String getSkuGuid() {
        return skuGuid;
    }

    /**
     * Writes the row as a parenthesised tuple in which DatabaseUtils quotes each value and doubles
     * embedded single quotes, so O'Neil is written as 'O''Neil'. The order type, skuGuid,
     * productId, skuItemGuid, shadetId must match the column order of both CREATE TABLE
     * statements.
     */
    final void appendTo(StringBuilder stringBuilder) {
        stringBuilder.append('(');
        {
            DatabaseUtils.appendEscapedSQLString(stringBuilder, type);
            stringBuilder.append(',');
            DatabaseUtils.appendEscapedSQLString(stringBuilder, skuGuid);
            stringBuilder.append(',');
            DatabaseUtils.appendEscapedSQLString(stringBuilder, productId);
            stringBuilder.append(',');
            DatabaseUtils.appendEscapedSQLString(stringBuilder, skuItemGuid);
            stringBuilder.append(',');
            DatabaseUtils.appendEscapedSQLString(stringBuilder, shadetId);
        }
        stringBuilder.append(')');
    }

    public final String getSkuItemGuid() {
        return skuItemGuid;
    }

    public final String getShadetId() {
        return shadetId;
    }


    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        // Prints all five fields by name, including type, which has no getter.
        return MoreObjects.toStringHelper(IdRow.class)
                .add("type", type)
                .add("skuGuid", skuGuid)
                .add("productId", productId)
                .add("skuItemGuid", skuItemGuid)
                .add("shadetId", shadetId).toString();
    }
}
