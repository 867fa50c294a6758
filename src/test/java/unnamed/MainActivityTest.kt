/*
 * Checks that a started activity builds its share handler and window tracker, records a fetched
 * page, and returns empty settings through an unchanged update.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startCreatesThePartsAndRunsAJob() = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.share)
        assertNotNull(activity.windows)
        assertEquals(setOf("Start"), (FetchPagesJob(2, activity.pages, listOf(PageKey("Start"))).run() as Map<*, *>).keys)
        val first = CoroutineUtils.suspendCall { activity.settings.updateData({ values, _ -> values }, it) }
        // The test expects empty values because no settings were stored before this update.
        assertEquals(KeyedValues(emptyMap()), first)
    }
}
