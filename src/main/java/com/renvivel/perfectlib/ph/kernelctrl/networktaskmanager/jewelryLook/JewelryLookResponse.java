package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The jewelry look list of the makeup item list: each look's guid and last change, and the look
 * tree (the looks by category, as JSON text).
 */
public final class JewelryLookResponse extends GsonBaseResponse
{
    private final List<JewelryLookItem> looks = Collections.emptyList();
    private final String lookTree;

    public JewelryLookResponse()
    {
        lookTree = "";
    }

    public final List<JewelryLookItem> getItems()
    {
        return looks;
    }

    public final String getLookTree()
    {
        return lookTree;
    }

    public static final class JewelryLookItem
    {
        public final String guid;
        public final long lastModified;

        JewelryLookItem()
        {
            guid = "";
            lastModified = 0;
        }
    }
}
