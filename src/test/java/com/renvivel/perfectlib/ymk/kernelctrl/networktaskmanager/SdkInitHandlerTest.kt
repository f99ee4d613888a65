/*
 * Checks that a refused SDK init is not cached. After an init future fails,
 * NetworkTaskManagerHolder must hand out a new future on a later init call, and that one fails the
 * same way.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager

import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.exceptions.AuthorizationFailedException
import com.renvivel.perfectlib.ymk.Globals
import com.renvivel.perfectlib.ymk.SdkConfig
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkInitHandlerTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        // Globals and the default SdkConfig are set up before any init runs, and the server
        // started with start() answers init with a refusal.
        Globals(RuntimeEnvironment.getApplication()).onCreate()
        SdkConfig.loadDefault()
        server = ContentServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aRefusedInitIsNotKeptSoTheNextOneAsksAgain() {
        val first = NetworkTaskManagerHolder.get().init()
        assertTrue(failure(first) is AuthorizationFailedException)
        // The failed future is cleared by its callback, which may run just after get() returns.
        var second = NetworkTaskManagerHolder.get().init()
        // Asks again up to 100 times, 50 ms apart, so about 5 s at most, until init returns a
        // future other than the failed one.
        for (i in 0 until 100) {
            if (second !== first) break
            Thread.sleep(50)
            second = NetworkTaskManagerHolder.get().init()
        }
        assertNotSame(first, second)
        assertTrue(failure(second) is AuthorizationFailedException)
    }

    /**
     * Waits at most 20 s and returns the cause of a failed future, or null when it succeeded; a
     * timeout is not caught and fails the test.
     */
    private fun failure(future: Future<*>): Throwable? =
        try {
            future.get(20, TimeUnit.SECONDS)
            null
        } catch (e: ExecutionException) {
            e.cause
        }
}
