/*
 * Checks that rows written through the content-database DAOs come back through their query
 * methods. Each test starts from an empty database and runs its DAO calls on a worker thread
 * through onWorker. The download-image tests cover rows keyed by url and reference id, lists that
 * are written all or nothing, and later writes that replace earlier ones. The id-system test
 * covers a record that gathers every referenced id and keeps its version until the record is
 * deleted.
 */
package com.renvivel.perfectlib.database

import android.database.sqlite.SQLiteDatabase
import com.renvivel.common.PfCommons
import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao
import com.renvivel.perfectlib.ph.template.TemplateRecord
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executors

/** Runs the block on a worker thread, as the DAOs require. */
fun <T> onWorker(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T>(block).get()

/** Starts the test with an empty content database (the SDK keeps one open helper for the process). */
fun freshDatabase() {
    PfCommons.setApplicationContext(RuntimeEnvironment.getApplication())
    val helper = DatabaseOpenHelper.Union.INSTANCE.liveDBHelper
    // Asking for the writable database makes sure the file exists and gives its path. Closing the
    // helper before deleting the file lets the next getWritableDatabase call open a new, empty
    // file through the same helper.
    val file = File(helper.writableDatabase.path)
    helper.close()
    SQLiteDatabase.deleteDatabase(file)
}

@RunWith(RobolectricTestRunner::class)
class ContentDatabaseTest {
    @Before
    fun setUp() = freshDatabase()

    /**
     * Builds one LOOK download row. The size defaults to zero, and the url may be null so that a
     * test can break the table's url constraint.
     */
    private fun image(url: String?, ref: String, size: Long = 0) =
        DownloadImageInfo.builder().setUrl(url).setReferenceId(ref).setType(DownloadImageDao.Type.LOOK).setSize(size).build()

    @Test
    fun downloadImageRowsRoundTrip() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        // Three rows share two urls. The not-downloaded list holds distinct urls, so u1 appears
        // once even though two rows use it.
        DownloadImageDao.INSTANCE.insertOrReplace(db, listOf(image("u1", "look1"), image("u1", "look2"), image("u2", "look1")))
        assertEquals(listOf("u1", "u2"), DownloadImageDao.INSTANCE.getNotDownloadedUrls(db, DownloadImageDao.Type.LOOK).sorted())

        // updateByUrl touches every row with url u1. The look2 row therefore gets the path as
        // well, and u1 drops out of the not-downloaded list.
        DownloadImageDao.INSTANCE.updateByUrl(db, "u1", "/files/u1.png", 100)
        assertEquals(listOf("u2"), DownloadImageDao.INSTANCE.getNotDownloadedUrls(db, DownloadImageDao.Type.LOOK))
        assertEquals("/files/u1.png", DownloadImageDao.INSTANCE.getByReferenceId(db, "look2").single().path)
        // Rows sharing a url count once.
        assertEquals(100L, DownloadImageDao.getSizeSummation(db, DownloadImageDao.Type.LOOK))

        // Deleting by reference id removes both look1 rows, the one on u1 and the one on u2. That
        // leaves u1 with only look2 and leaves u2 with no rows.
        DownloadImageDao.INSTANCE.deleteByReferenceId(db, "look1")
        assertEquals(listOf("look2"), DownloadImageDao.INSTANCE.getByUrl(db, "u1").map { it.referenceId })
        assertEquals(emptyList<DownloadImageInfo>(), DownloadImageDao.INSTANCE.getByUrl(db, "u2"))
    }

    @Test
    fun baseDaoWritesAListInOneTransaction() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        // The second row breaks the table's NOT NULL url, so the first is rolled back with it.
        runCatching { DownloadImageDao.INSTANCE.insertOrReplace(db, listOf(image("u1", "look1"), image(null, "look1"))) }
        assertEquals(emptyList<DownloadImageInfo>(), DownloadImageDao.INSTANCE.getAll(db))

        // The same url and reference are written twice, first as a list and then as a single row.
        // Only one row remains and it has the later size of 7, so the second write replaces the
        // first rather than adding to it.
        DownloadImageDao.INSTANCE.insertOrReplace(db, listOf(image("u1", "look1", 5)))
        DownloadImageDao.INSTANCE.insertOrReplace(db, image("u1", "look1", 7))
        assertEquals(listOf(7L), DownloadImageDao.INSTANCE.getAll(db).map { (it as DownloadImageInfo).size })
    }

    @Test
    fun idSystemComponentKeepsEveryUserUntilItsRowGoes() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        // pattern1 is inserted twice with different referenced ids. The query returns both ids in
        // insert order, and the version stays 3 even though the second insert passes 0.
        IdSystemDao.insert(db, TemplateRecord("pattern1", "look1", 3))
        IdSystemDao.insert(db, TemplateRecord("pattern1", "sku1", 0))
        // save records pattern2 with a size of 40. The summation comes out as exactly 40, so the
        // two pattern1 inserts add nothing to it.
        IdSystemDao.save(db, TemplateRecord("pattern2", listOf("sku1"), 40, ""))

        val record = IdSystemDao.queryByGuid(db, "pattern1").get()
        assertEquals(listOf("look1", "sku1"), record.referencedIds)
        assertEquals(3L, record.version)
        assertEquals(listOf("pattern1", "pattern2"), IdSystemDao.getIdsBySkuGuid(db, "sku1").sorted())
        assertEquals(40L, IdSystemDao.getSizeSummation(db))
        // Deleting pattern1 leaves pattern2 as the only record that references sku1.
        IdSystemDao.deleteByIds(db, listOf("pattern1"))
        assertEquals(listOf("pattern2"), IdSystemDao.getByReferencedId(db, "sku1").map { it.id })
    }
}
