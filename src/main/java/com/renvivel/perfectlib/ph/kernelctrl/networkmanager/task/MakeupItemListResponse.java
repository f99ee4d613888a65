/*
 * Parses a list response into LookMetadata objects. The BaseResponse constructor supplies the
 * status and JSON, and the itemList array is read only when the status is OK.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networkmanager.task;

import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.BaseResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MakeupItemListResponse extends BaseResponse {
    private final List<LookMetadata> items = new ArrayList<>();

    public MakeupItemListResponse(String data)
            throws IOException, JSONException {
        super(data);
        if (mStatus == NetworkManager.ResponseStatus.OK) {
            // A missing itemList throws JSONException out of the constructor.
            final JSONArray itemList = mJsonObject.getJSONArray("itemList");
            for (int i = 0; i < itemList.length(); ++i) {
                try {
                    final JSONObject jsonObject = (JSONObject) itemList.get(i);
                    items.add(new LookMetadata(jsonObject));
                } catch (ParseException e) {
                    Log.e("GetMakeupItemListResponse", "Parse MakeupItemMetadata failed.", e);
                }
            }
        }
    }

    public final List<LookMetadata> getItems() {
        // Returns the internal list itself, which is empty when the status was not OK.
        return items;
    }
}
