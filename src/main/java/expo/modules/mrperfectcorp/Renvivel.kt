/*
 * Connects an Expo module to the PerfectLib SDK. init builds the SDK configuration on the React
 * context's main thread, installs an HTTP response cache and optional logging, then starts
 * PerfectLib. Once the SDK reports it is ready, init hands a new Renvivel to onSuccess.
 * getProducts also runs on the main thread: getListByEffect syncs SKU data with the server and
 * fetches hair-colour products, and getProducts flattens their SKUs into PCProduct objects that
 * resolve the Expo promise, or maps the error to an Expo exception and rejects.
 */
package expo.modules.mrperfectcorp

import android.net.http.HttpResponseCache
import android.os.Environment
import android.os.Handler
import android.util.Log
import com.renvivel.perfectlib.Configuration
import com.renvivel.perfectlib.DebugMode
import com.renvivel.perfectlib.Functionality
import com.renvivel.perfectlib.PerfectEffect
import com.renvivel.perfectlib.PerfectLib
import com.renvivel.perfectlib.ProductInfo
import com.renvivel.perfectlib.SkuHandler
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import java.io.File
import java.io.IOException

class Renvivel(private val appContext: AppContext) {
    companion object {
        /**
         * All the work is posted as one task to the React context's main looper, so init returns
         * before the SDK is configured, and both callbacks run later on that thread.
         */
        fun init(
            appContext: AppContext,
            enablePCLogs: Boolean = false,
            onFailure: (Throwable) -> Unit = {},
            onSuccess : (Renvivel) -> Unit
        ) {
            if (appContext.hasActiveReactInstance) {
                appContext.reactContext?.let {
                    Handler(it.mainLooper).post {
                        if (enablePCLogs) {
                            setupLog()
                        }

                        // Models load from the app's assets folder named model; preview mode is on
                        // while developer and mapping modes are off.
                        val configuration = Configuration.builder()
                            .setModelPath(PerfectLib.ModelPath.assets("model"))
                            // If you have preload data, you can set the preload directory here.
                            .setPreloadPath(null)
                            .setUserId("USER_ID_FOR_TRACKING")
                            .setDeveloperMode(false)
                            .setMappingMode(false)
                            .setPreviewMode(true)
                            .build()

                        // The cache is installed before PerfectLib.init is called, so it is
                        // already in place for HttpURLConnection traffic during SDK startup.
                        installHTTPCache(appContext, 50F)

                        PerfectLib.init(
                            it,
                            configuration,
                            object : PerfectLib.InitialCallback {
                                override fun onInitialized(
                                    availableFunctionalities: Set<Functionality>,
                                    preloadErrors: Map<String, Throwable>,
                                ) {
                                    // Locale and country are fixed to US English before the caller
                                    // gets the wrapper; the preload error map is not inspected
                                    // here.
                                    PerfectLib.setLocaleCode("en_US")
                                    PerfectLib.setCountryCode("US")
                                    onSuccess(Renvivel(appContext))
                                }

                                override fun onFailure(
                                    throwable: Throwable,
                                    preloadErrors: Map<String, Throwable>,
                                ) {
                                    // On failure the error is logged and goes to onFailure;
                                    // onSuccess is never called.
                                    Log.d("Renvivel", "error $throwable")
                                    onFailure(throwable)
                                }
                            },
                        )
                    }
                }
            }
        }


        /**
         * The cache lives in an http folder under the React context's cache directory; if install
         * throws IOException it is caught and init continues without a cache.
         */
        private fun installHTTPCache(appContext: AppContext, cacheInMb: Float) {
            try {
                val httpCacheDir = File(appContext.reactContext!!.cacheDir, "http")
                // Converts megabytes to bytes: 50F * 1024 * 1024 = 52428800F, which becomes
                // 52428800L.
                val httpCacheSize = (cacheInMb * 1024 * 1024).toLong()
                HttpResponseCache.install(httpCacheDir, httpCacheSize)
            } catch (e: IOException) {
            }
        }

        /**
         * SDK logs go to logcat from VERBOSE upward, and only ERROR and above are written to files
         * in Documents/sdk_log on shared external storage.
         */
        private fun setupLog() {

            val dir =
                File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "sdk_log",
                )
            // mkdirs creates any missing parents. If the path exists but is a plain file, it is
            // deleted and replaced by a directory, and mkdir is enough there because the parent
            // already exists.
            if (!dir.exists()) {
                dir.mkdirs()
            } else if (!dir.isDirectory) {
                dir.delete()
                dir.mkdir()
            }

            // Set log level
            PerfectLib.setDebugMode(
                DebugMode.builder()
                    .enableLogcat(Log.VERBOSE)
                    .enableFileLogger(dir, Log.ERROR)
                    .build(),
            )
        }
    }

    /**
     * Resolves with one PCProduct per SKU across all hair-colour products. Because post returns a
     * non-null Boolean, the Elvis branch rejects only when there is no React context.
     */
    fun getProducts(promise: Promise) {
        appContext.reactContext?.let {
            Handler(it.mainLooper).post {
                getListByEffect(PerfectEffect.HAIR_COLOR, { list ->
                    promise.resolve(
                        list.flatMap { product ->
                            product.skus.map {
                                // Both code and longName are filled from the SKU's longName.
                                PCProduct().apply {
                                    name = it.name
                                    code = it.longName
                                    guid = it.guid
                                    productGuid = it.productGuid
                                    longName = it.longName
                                    customerInfo = it.customerInfo
                                    thumbnailUrl = it.thumbnailUrl
                                }
                            }
                        }
                    )
                }, {
                    // Errors become Expo exceptions. A null becomes Unknown error, and a
                    // Kotlin-module CodedException passes through unchanged. The expo.modules.core
                    // variant is rebuilt with its code, message and cause, and anything else is
                    // wrapped.
                    promise.reject(
                        when (it) {
                            null -> UnexpectedException("Unknown error")
                            is CodedException -> it
                            is expo.modules.core.errors.CodedException -> CodedException(it.code, it.message, it.cause)
                            else -> UnexpectedException(it)
                        }
                    )
                })
            }
        } ?: promise.reject(UnexpectedException(Throwable("Context is not available")))
    }

    /**
     * Makes two SDK calls in order: SKU data is synced with the server first, and the list for the
     * effect is requested only after the sync succeeds. A failure at either step is passed to
     * onError.
     */
    private fun getListByEffect(
        pcEffect: PerfectEffect,
        onListReady: (List<ProductInfo>) -> Unit,
        onError: (Throwable?) -> Unit,
    ) {
        val skuHandler = SkuHandler.getInstance()
        skuHandler.syncServer(
            object : SkuHandler.SyncServerCallback {
                override fun onSuccess() {
                    skuHandler.getListByEffect(
                        pcEffect,
                        object : SkuHandler.GetListCallback {
                            override fun onSuccess(list: MutableList<ProductInfo>?) {
                                if (list != null) {
                                    onListReady(list)
                                }
                            }

                            override fun onFailure(throwable: Throwable) {
                                onError(throwable)
                            }
                        }
                    )
                }

                override fun onFailure(throwable: Throwable) {
                    onError(throwable)
                }

                override fun progress(v: Double) {
                }

            },
        )
    }
}
