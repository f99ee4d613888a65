package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The nail look list of the makeup item list: each look's guid and last change, and the look tree
 * (the looks by category, as JSON text).
 */
public final class NailLookResult extends GsonBaseResponse
{
    private final List<LookEntry> looks = Collections.emptyList();
    private final String lookTree;

    public NailLookResult()
    {
        lookTree = "";
    }

    public final List<LookEntry> getLooks()
    {
        return looks;
    }

    public final String getLookTree()
    {
        return lookTree;
    }

    public static final class LookEntry
    {
        public final String guid;
        public final long lastModified;

        LookEntry()
        {
            guid = "";
            lastModified = 0;
        }
    }
}
