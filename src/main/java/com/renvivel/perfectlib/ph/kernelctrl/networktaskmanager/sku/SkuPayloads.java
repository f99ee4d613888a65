/*
 * Holds the payload types of store items; SkuPayload wraps a Data object with a name, a
 * description and a thumbnail.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

/**
 * The payloads of store items.
 */
public final class SkuPayloads
{
    /**
     * Private so the class only groups the nested payload types and is never instantiated.
     */
    private SkuPayloads()
    {
    }

    /**
     * A background's payload: its display data.
     */
    public static final class SkuPayload
    {
        public final Data data = new Data();

        public static final class Data
        {
            public final String name;
            public final String description;
            public final String thumbnail;

            Data()
            {
                name = "";
                description = "";
                thumbnail = "";
            }
        }
    }
}
