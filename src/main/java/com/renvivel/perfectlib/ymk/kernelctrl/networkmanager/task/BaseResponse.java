/*
 * Parses a server reply once, at construction. It keeps the raw text beside the parsed object so
 * that the text can be stored and parsed again later.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task;

import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON reply of the content server: its text, its object and its "status".
 */
public class BaseResponse {
    protected final JSONObject mJsonObject;
    protected final NetworkManager.ResponseStatus mStatus;
    private final String content;

    public BaseResponse(String content) throws IOException, JSONException {
        // A null reply is reported as an IOException before any JSON parsing.
        if (content == null) {
            throw new IOException("no response content");
        }
        this.content = content;
        mJsonObject = new JSONObject(content);
        // Only "OK" in any letter case counts as OK. "ok" is OK, while "" or a missing status is
        // ERROR.
        mStatus = "OK".equalsIgnoreCase(mJsonObject.optString("status")) ? NetworkManager.ResponseStatus.OK : NetworkManager.ResponseStatus.ERROR;
    }

    public final NetworkManager.ResponseStatus getStatus() {
        return mStatus;
    }

    public final String getContent() {
        return content;
    }
}
