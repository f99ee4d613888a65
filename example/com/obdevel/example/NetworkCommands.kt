package com.obdevel.example

import android.app.Application
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.ymk.Globals
import com.renvivel.perfectlib.ymk.SdkConfig
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * The try-on SDK's network side: the content server's stand-in (started on first use, on the
 * port the setting contentserver.port gives) and the SDK's requests to it.
 */
fun networkCommands(app: Application): Map<String, (List<String>) -> Any?> {
    val server by lazy {
        Globals(app).onCreate()
        SdkConfig.loadDefault()
        ContentServer.start()
    }
    return mapOf(
        // init: the SDK's init request, the licence check, at the config's domains
        "init" to { _ ->
            server
            try {
                NetworkTaskManagerHolder.get().init().get(20, TimeUnit.SECONDS)
                "init succeeded"
            } catch (e: ExecutionException) {
                "init failed: ${e.cause}"
            }
        },
    )
}
