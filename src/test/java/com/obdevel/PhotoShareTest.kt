package com.obdevel

import android.graphics.Bitmap
import android.os.Environment
import androidx.core.content.FileProvider
import com.obdevel.pfcamera.SaveImageUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoShareTest {
    /** takePhoto's share: the saved JPEG gets a content URI from the app's provider. */
    @Test
    fun aSavedPhotoIsSharedThroughTheAppsProvider() {
        val app = RuntimeEnvironment.getApplication()
        // As on a device, the public folders (Downloads) lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        val file = SaveImageUtility.getDefaultDestFile("jpg").apply { parentFile!!.mkdirs() }
        assertTrue(SaveImageUtility.compressBitmap(app, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), file))

        val uri = FileProvider.getUriForFile(app, app.packageName + ".provider", file)
        assertEquals("content://com.obdevel.provider/external/Download/${file.name}", uri.toString())
    }
}
