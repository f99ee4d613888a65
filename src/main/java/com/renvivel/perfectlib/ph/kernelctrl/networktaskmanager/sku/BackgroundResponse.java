/*
 * A Gson-filled reply listing backgrounds, each with its guid, its last change time and a
 * SkuPayloads.SkuPayload that carries the background's name, description and thumbnail.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * Backgrounds by guid: each with its last change and payload.
 */
public final class BackgroundResponse extends GsonBaseResponse
{
    private final List<Background> items = Collections.emptyList();

    public final List<Background> getBackgrounds()
    {
        return items;
    }

    public static final class Background
    {
        public final String guid;
        public final long lastModified;
        /**
         * Stays null when the reply has no payload for this background, so readers must check it
         * before reaching data.
         */
        public final SkuPayloads.SkuPayload payload = null;

        Background()
        {
            guid = "";
            lastModified = 0;
        }
    }
}
