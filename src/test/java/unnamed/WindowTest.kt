/*
 * Checks that the activity's window layout stream first yields the window's current bounds, and
 * that its backend listener is gone once collection ends.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowTest {
    @Test
    fun layoutGivesTheBoundsAndUnregistersWhenCollectionStops() = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val layouts = activity.windows.windowLayoutInfo(activity)
        // Wrapping the collection in a Flow lets first() cancel it after one value, and that
        // cancellation is expected to unregister the listener.
        val first = object : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                CoroutineUtils.collect(layouts, CoroutineUtils.collector { collector.emit(it) })
            }
        }.first()
        assertEquals(activity.windowManager.currentWindowMetrics.bounds, first)
        assertEquals(emptySet<Any>(), (activity.windows.backend as ActivityWindowBackend).listeners)
    }
}
