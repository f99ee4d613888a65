/*
 * Runs NetworkTaskManager downloads and requests against a local HttpServer on a free port. /slow
 * declares its full length, sends half of content, then blocks on the release latch before sending
 * the rest. /zip serves a one-entry zip, and /echo returns its raw query as JSON, with 404 when
 * the query contains "missing". Downloads start through DownloadTaskHelper.FileDownloader or
 * DownloadTask and are watched through their handle's future, single or progress callbacks. Every
 * test shares the latch, the server, the temp folder and a manager whose ItemResponse always
 * yields an immediate null future. stop() opens the latch before stopping the server, so a /slow
 * handler still waiting can finish.
 */
package com.renvivel.common.network

import com.renvivel.common.utility.HttpRequest
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures
import com.renvivel.thirdparty.com.google.gson.Gson
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class NetworkTaskManagerTest {
    /**
     * 200,000 bytes gives /slow a first half large enough for the client to see progress stop
     * around 0.5 while the server waits.
     */
    private val content = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * A single count. Once any test or stop() counts it down, every /slow handler sends its second
     * half straight away.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the OS choose a free port; base reads the chosen one back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Sends half, then waits for the test before sending the rest.
        createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, content.size.toLong())
            exchange.responseBody.use {
                it.write(content, 0, content.size / 2)
                it.flush()
                // The 10-second bound ends a handler even if a test never opens the latch.
                release.await(10, TimeUnit.SECONDS)
                it.write(content, content.size / 2, content.size / 2)
            }
        }
        createContext("/zip") { exchange ->
            val bytes = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { zip ->
                    zip.putNextEntry(ZipEntry("look/makeup_template.xml"))
                    zip.write("<template/>".toByteArray())
                }
            }.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        createContext("/echo") { exchange ->
            val body = Gson().toJson(mapOf("query" to exchange.requestURI.rawQuery)).toByteArray()
            // The JSON body is sent on a 404 too, so the request test can show that a failed
            // answer's body is not converted.
            exchange.sendResponseHeaders(if (exchange.requestURI.rawQuery.contains("missing")) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool runs each exchange on its own thread, so a /slow handler blocked on the
        // latch cannot hold up /zip or /echo.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val folder = Files.createTempDirectory("download").toFile()
    private val manager = NetworkTaskManager(ItemResponse<Any> { Futures.immediateFuture(null) })

    @After
    fun stop() {
        // The latch is opened first so a /slow handler still waiting returns before stop(0) closes
        // the server.
        release.countDown()
        server.stop(0)
        folder.deleteRecursively()
    }

    private fun downloader(path: String, file: File) =
        DownloadTaskHelper.FileDownloader().setURI(URI.create(base + path)).setDestination(file)

    @Test
    fun downloadsToFileWithProgress() {
        val file = File(folder, "a/content.bin")
        val progress = CopyOnWriteArrayList<Double>()
        val handle = downloader("/slow", file).startDownload(manager)
        // The callback is attached before the latch opens, so it sees progress from both halves.
        val future = handle.toFuture { progress.add(it.progress) }
        release.countDown()

        val report = future.get(10, TimeUnit.SECONDS)

        assertEquals(file, report.file)
        assertArrayEquals(content, file.readBytes())
        // Progress reported to the callback must never go backwards, and it must end at exactly
        // 1.0.
        assertEquals(progress.sorted(), progress)
        assertEquals(1.0, progress.last(), 0.0)
        assertEquals(1.0, handle.progress, 0.0)
    }

    @Test
    fun aDisposedSubscriberGetsNoMoreProgress() {
        val handle = downloader("/slow", File(folder, "b.bin")).startDownload(manager)
        // Polls until the first half has been received, then attaches a subscriber that misses
        // none of the later progress.
        while (handle.progress < 0.5) Thread.sleep(10) // the first half is in
        val progress = CopyOnWriteArrayList<Double>()
        // The subscriber is disposed at once. After the latch opens, no progress above 0.5 may
        // reach its callback.
        handle.toSingle { progress.add(it.progress) }.subscribe().dispose()
        release.countDown()

        // Waits for the download itself, so any later progress has had its chance to arrive before
        // the check.
        handle.toFuture(null).get(10, TimeUnit.SECONDS)
        assertEquals(emptyList<Double>(), progress.filter { it > 0.5 })
    }

    @Test
    fun aFinishedHandleLeavesTheNewerHandleOfItsKeyHeld() {
        // Both handles share the key "look-1". The assertions show that building a handle makes it
        // the holder's entry for its key, so the newer one replaces the earlier.
        fun handle() = object : BaseDownloadHandle(DownloadKey.Guid.make("look-1"), null) {
            override fun start(manager: NetworkTaskManager) {}
            override fun getProgress() = 0.0
        }
        val earlier = handle()
        val newer = handle()
        // Completing the older handle must not remove the newer one's entry; only completing the
        // newer handle clears the key.
        earlier.future.set(null)
        assertTrue(DownloadUnitHolder.INSTANCE.getHandle(DownloadKey.Guid.make("look-1")) === newer)
        newer.future.set(null)
        assertNull(DownloadUnitHolder.INSTANCE.getHandle(DownloadKey.Guid.make("look-1")))
    }

    @Test
    fun cancelStopsTheDownloadAndLeavesNoFile() {
        val file = File(folder, "slow.bin")
        val aborted = CountDownLatch(1)
        val halfway = CountDownLatch(1)
        // Every callback comes from NOP except onAbort, which the test waits on.
        val monitor = object : DownloadStateMonitor by DownloadStateMonitor.NOP {
            override fun onAbort() = aborted.countDown()
        }
        val task = DownloadTask.Builder(URI.create("$base/slow"), file).setMonitor(monitor).build()
        // Opens halfway once the first half of /slow has been read, so the cancel lands while the
        // server is blocked.
        task.addProgressCallback { if (it >= 0.5) halfway.countDown() }
        val future = manager.downloadFuture(task)
        assertTrue(halfway.await(10, TimeUnit.SECONDS))

        // The cancel happens before the latch opens; opening it afterwards lets the server's
        // handler finish instead of hanging.
        assertTrue(task.cancel(false))
        release.countDown()

        assertTrue(aborted.await(10, TimeUnit.SECONDS))
        assertTrue(future.isCancelled)
        // Cancelling deletes the partly written file.
        assertFalse(file.exists())
    }

    @Test
    fun failedDownloadFailsAndUnzipReplacesTheZipByItsFolder() {
        // No context serves /nothing, so HttpServer answers 404. The download fails with an
        // IOException wrapped in ExecutionException and leaves no file.
        val missing = downloader("/nothing", File(folder, "x.bin")).startDownload(manager)
        val error = runCatching { missing.toFuture(null).get(10, TimeUnit.SECONDS) }.exceptionOrNull()
        assertTrue(error is ExecutionException && error.cause is IOException)
        assertFalse(File(folder, "x.bin").exists())

        val zip = File(folder, "look.zip")
        val unzipped = File(folder, "look")
        // With setWithUnZip the zip is downloaded, then extracted into unzipped with entry paths
        // kept, and the zip itself is deleted.
        downloader("/zip", zip).setWithUnZip(unzipped).startDownload(manager).toSingle(null).blockingGet()
        assertEquals("<template/>", File(unzipped, "look/makeup_template.xml").readText())
        assertFalse(zip.exists())
    }

    @Test
    fun requestsConvertTheBodyOfSuccessfulAnswersOnly() {
        val converter = ResponseConverter.GsonConverter(Gson(), object : TypeToken<Map<String, String>>() {})
        // Each named parameter gets the value "a b&c", which has to be encoded.
        fun request(vararg params: String) = RequestTask.Builder({
            HttpRequest("$base/echo").apply { params.forEach { addPara(it, "a b&c") } }
        }, converter).build()

        val ok = manager.requestFuture(request("guids"), NetworkTaskManager.TaskPriority.LOW).get(10, TimeUnit.SECONDS)
        assertEquals(200, ok.responseCode)
        // /echo returns the raw query, so the encoding is visible: the space becomes + and &
        // becomes %26.
        assertEquals("guids=a+b%26c", ok.result["query"])

        val missing = manager.requestFuture(request("missing"), NetworkTaskManager.TaskPriority.NORMAL).get(10, TimeUnit.SECONDS)
        assertEquals(404, missing.responseCode)
        // The 404 still reports its code, but its body is not run through the converter, so result
        // is null.
        assertNull(missing.result)
    }
}
