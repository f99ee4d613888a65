package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import com.renvivel.thirdparty.com.google.gson.Gson;

/**
 * Base of the replies that Gson reads; GSON reads and writes them.
 */
public class GsonBaseResponse {
    public static final Gson GSON = new Gson();
}
