/*
 * Checks page recording against the process's shared page database: a single delayed fetch,
 * loading that leaves out unknown pages, and fetching several pages at once.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * getInstance gives the one database of the application, so records made elsewhere in the
     * process are visible here.
     */
    private val database = DatabaseProvider.getInstance(activity)

    @Test
    fun fetchOnePageRecordsItAfterTheDelay() = runBlocking {
        val start = System.currentTimeMillis()
        FetchPageJob("Home", activity.pages, 200).run()
        assertTrue(System.currentTimeMillis() - start >= 200)
        // The assertion expects the record to be written only after the 200 ms wait.
        assertTrue(database.load(listOf(PageKey("Home")))["Home"]!! >= start + 200)
    }

    @Test
    fun loadPagesLeavesOutMissingOnes() = runBlocking {
        database.record(PageKey("Home"))
        val loaded = FetchPagesJob(0, activity.pages, listOf(PageKey("Home"), PageKey("Missing"))).run()
        assertEquals(database.load(listOf(PageKey("Home"))), loaded)
        // load keeps only names that have a row, so Missing is absent from the result.
        assertEquals(setOf("Home"), (loaded as Map<*, *>).keys)
    }

    @Test
    fun fetchPagesRecordsEachPage() = runBlocking {
        val start = System.currentTimeMillis()
        val keys = listOf(PageKey("A"), PageKey("B"))
        val fetched = FetchPagesJob(1, activity.pages, keys).run() as Map<*, *>
        assertEquals(setOf("A", "B"), fetched.keys)
        assertTrue(fetched.values.all { it as Long >= start })
        assertEquals(fetched, database.load(keys))
    }
}
