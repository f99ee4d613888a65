package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager

import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.exceptions.AuthorizationFailedException
import com.renvivel.perfectlib.ymk.Globals
import com.renvivel.perfectlib.ymk.SdkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkInitHandlerTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        Globals(RuntimeEnvironment.getApplication()).onCreate()
        SdkConfig.loadDefault()
        server = ContentServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun refusedLicenceEndsInAuthorizationFailure() {
        val error = assertThrows(ExecutionException::class.java) {
            NetworkTaskManagerHolder.get().init().get(20, TimeUnit.SECONDS)
        }
        assertEquals(ContentServer.LICENCE_REFUSED, (error.cause as AuthorizationFailedException).statusCode)
    }
}
