/*
 * Checks helper contracts in the common library. The Rx helpers keep source order, turn failures
 * into nulls or pass them on, and build arrays of the requested type. The Iterables views skip
 * empty parts and nulls, and the reversed view is live over its backing list. deepEquals compares
 * arrays by content and by array type. The date-span helpers round partial units up and keep a
 * negative sign on the day count.
 */
package com.renvivel.common

import com.renvivel.common.java7.Objects
import com.renvivel.common.rx.Observables
import com.renvivel.common.rx.Singles
import com.renvivel.common.utility.DateTimeUtils
import com.renvivel.common.utility.Iterables
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures
import com.renvivel.thirdparty.io.reactivex.Observable
import com.renvivel.thirdparty.io.reactivex.Single
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CommonHelpersTest {
    @Test
    fun rxHelpersKeepOrderAndPassFailuresOn() {
        val sources = listOf(Single.just("a"), Single.error(IOException()), Single.just("c"))
        // successfulAsList puts null at the failed source's position instead of failing the whole
        // list, so "a" and "c" keep their places.
        assertEquals(listOf("a", null, "c"), Singles.successfulAsList(sources).blockingGet())

        // Runnable::run runs the future's callback on the calling thread, so the failure with
        // message "x" is already there when test() subscribes.
        val failed = Singles.fromListenableFuture(Futures.immediateFailedFuture<String>(IOException("x")), Runnable::run)
        assertEquals("x", failed.test().errors().single().message)

        // Passing the array class makes the result a String[] rather than an Object[]; the
        // javaClass check below depends on that.
        val array = Observables.array(Array<String>::class.java).apply(Observable.just("p", "q"))
        assertArrayEquals(arrayOf("p", "q"), array)
        assertEquals(Array<String>::class.java, array.javaClass)
    }

    @Test
    fun iterablesSkipEmptyPartsAndNullsAndReverseALiveList() {
        // Empty lists at the start, in the middle and at the end add nothing, leaving 1, 2, 3.
        val concat = Iterables.concat(listOf(), listOf(1, 2), listOf(), listOf(3), listOf())
        assertEquals(listOf(1, 2, 3), concat.toList())
        assertEquals(listOf(1, 3), Iterables.nonNulls(listOf(null, 1, null, 3, null)).toList())

        val items = mutableListOf(1, 2, 3)
        // reverse returns a view, not a copy. The 4 added afterwards is the first element it
        // yields, and iterator.remove() deletes that 4 from items itself.
        val reversed = Iterables.reverse(items)
        items.add(4)
        val iterator = reversed.iterator()
        assertEquals(4, iterator.next())
        iterator.remove()
        assertEquals(listOf(1, 2, 3), items)
        assertEquals(listOf(3, 2, 1), reversed.toList())
    }

    @Test
    fun deepEqualsComparesArraysByContentAndType() {
        assertTrue(Objects.deepEquals(arrayOf(intArrayOf(1), arrayOf("a")), arrayOf(intArrayOf(1), arrayOf("a"))))
        // Unlike ==, the comparison treats NaN elements as equal.
        assertTrue(Objects.deepEquals(doubleArrayOf(Double.NaN), doubleArrayOf(Double.NaN)))
        // Equal contents in different primitive array types do not count as equal.
        assertFalse(Objects.deepEquals(intArrayOf(1), longArrayOf(1)))
        assertFalse(Objects.deepEquals(null, intArrayOf()))
    }

    @Test
    fun dateSpansRoundUpAndKeepTheSignOnDays() {
        val start = Date(0)
        // later is 26.5 hours after start. spanInDaysAndHours gives 1 day plus 2.5 hours, rounded
        // up to 3. With the arguments swapped only the day count turns negative (-1, 3).
        // spanInDays rounds 26.5 hours up to 2 days, or -2 when swapped.
        val later = Date(26 * DateTimeUtils.MILLISECONDS_HOUR + DateTimeUtils.MILLISECONDS_HOUR / 2)
        assertEquals(android.util.Pair(1, 3), DateTimeUtils.spanInDaysAndHours(later, start))
        assertEquals(android.util.Pair(-1, 3), DateTimeUtils.spanInDaysAndHours(start, later))
        assertEquals(2, DateTimeUtils.spanInDays(later, start))
        assertEquals(-2, DateTimeUtils.spanInDays(start, later))

        // The text is parsed with the two listed patterns and the flag. The result is pinned to an
        // exact epoch-millisecond value.
        val parsed = DateTimeUtils.parseDate("20240301", true, DateTimeUtils.DATE_PATTERN_LIVE, DateTimeUtils.DATE_PATTERN_DAY)
        assertEquals(1709251200000L, parsed.time)
    }
}
