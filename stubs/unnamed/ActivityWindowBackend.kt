// Stand-in for the device's window backend, which this build cannot have: it reports the activity's
// current window bounds to each listener when it registers, and keeps the listeners until they unregister.
package unnamed

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

class ActivityWindowBackend : WindowBackend {
    @JvmField
    val listeners: MutableSet<Consumer<Any?>> = ConcurrentHashMap.newKeySet()

    override fun registerListener(activity: Activity?, executor: Executor, consumer: Consumer<Any?>) {
        listeners.add(consumer)
        val bounds = activity!!.windowManager.currentWindowMetrics.bounds
        executor.execute { consumer.accept(bounds) }
    }

    override fun unregisterListener(consumer: Consumer<Any?>) {
        listeners.remove(consumer)
    }
}
