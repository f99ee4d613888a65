/*
 * Runs the real PerfectLib.init against a locally started ContentServer and checks that a refused
 * licence ends it. onFailure must get an AuthorizationFailedException carrying
 * ContentServer.LICENCE_REFUSED, onInitialized must never be called, and the SDK state must be
 * RELEASED again.
 */
package com.renvivel.perfectlib

import android.os.Looper
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.exceptions.AuthorizationFailedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PerfectLibTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = ContentServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun initStopsAtTheRefusedLicence() {
        var failure: Throwable? = null
        var functionalities: Set<Functionality>? = null
        PerfectLib.init(RuntimeEnvironment.getApplication(),
            Configuration.builder().setModelPath(PerfectLib.ModelPath.assets("")).build(),
            object : PerfectLib.InitialCallback {
                override fun onFailure(throwable: Throwable, errors: Map<String, Throwable>) {
                    failure = throwable
                }

                override fun onInitialized(result: Set<Functionality>, errors: Map<String, Throwable>) {
                    functionalities = result
                }
            })
        // Polls for either callback for up to 30 s, idling the main looper each round so that
        // callbacks queued on it can run.
        val deadline = System.currentTimeMillis() + 30_000
        while (failure == null && functionalities == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(functionalities)
        // The cast fails the test if the wait ended with no failure or with a different kind of
        // failure.
        assertEquals(ContentServer.LICENCE_REFUSED, (failure as AuthorizationFailedException).statusCode)
        assertEquals(PerfectLib.State.RELEASED, PerfectLib.getState())
    }
}
