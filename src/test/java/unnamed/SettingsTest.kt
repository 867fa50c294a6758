/*
 * Checks the settings store from end to end: writes that survive reopening the file, observers
 * that see the stored values and then each update, reading one key, failed updates, closing,
 * unreadable files, and operators that resume after a suspended emit. Collected values go to an
 * unlimited channel that the test reads from.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val store = controller.get().settings
    private val name = ValueKey("name")
    private val values = Channel<Any?>(Channel.UNLIMITED)

    private fun named(value: String) = KeyedValues(mapOf(name to value))

    /**
     * Keeps the other keys and sets name to the given value, replacing any earlier one.
     */
    private fun naming(value: String): Function2<Any?, Any?, Any?> = { values, _ -> KeyedValues((values as KeyedValues).values + (name to value)) }

    private suspend fun update(target: StoreImpl, transform: Function2<Any?, Any?, Any?>) = CoroutineUtils.suspendCall { target.updateData(transform, it) }

    private suspend fun collect(source: StateSource) = CoroutineUtils.collect(source, CoroutineUtils.collector { values.send(it) })

    @Test
    fun updateWritesTheNewValues() = runBlocking {
        assertEquals(named("Ada"), update(store, naming("Ada")))
        // A second store on the same file reads the written values back.
        val reopened = StoreImpl(File(controller.get().filesDir, "settings"), CoroutineScope(Dispatchers.IO))
        val reading = launch { collect(reopened) }
        assertEquals(named("Ada"), values.receive())
        // A store collection does not end on its own, so it is cancelled.
        reading.cancel()
    }

    @Test
    fun observeGivesTheStoredValuesThenUpdates() = runBlocking {
        val observing = launch { collect(store) }
        assertEquals(KeyedValues(emptyMap()), values.receive())
        update(store, naming("Grace"))
        assertEquals(named("Grace"), values.receive())
        observing.cancel()
    }

    @Test
    fun readOneSettingByItsKey() = runBlocking {
        update(store, naming("Ada"))
        // Kind 0 maps each KeyedValues to the value under name, so the strings themselves are
        // collected.
        val reading = launch { collect(FlowOperator(store, name, 0, false)) }
        assertEquals("Ada", values.receive())
        update(store, naming("Grace"))
        assertEquals("Grace", values.receive())
        reading.cancel()
    }

    @Test
    fun failedUpdatesUnreadableFilesAndTheStoreClosing() = runBlocking {
        update(store, naming("Ada"))
        val failed = runCatching { update(store, { _, _ -> throw IllegalStateException("no update") }) }
        assertEquals("no update", failed.exceptionOrNull()?.message)
        val observing = async { runCatching { collect(store) } }
        assertEquals(named("Ada"), values.receive())
        // Destroying the activity cancels the store's scope, which makes the state final and
        // closes its update channel.
        controller.destroy()
        assertNull(observing.await().exceptionOrNull())
        assertTrue(runCatching { update(store, naming("Grace")) }.isFailure)

        // Plain text is not a serialized map, so reading it gives a ReadFailure and collecting
        // fails.
        val broken = File(controller.get().filesDir, "broken").apply { writeText("not settings") }
        assertTrue(runCatching { collect(StoreImpl(broken, CoroutineScope(Dispatchers.IO))) }.isFailure)
    }

    @Test
    fun operatorsGoOnWhereASuspendedEmitLeftOff() = runBlocking {
        fun sourceOf(vararg states: Any?) = StateSource { collector, completion ->
            CoroutineUtils.startCall(completion) { states.forEach { CoroutineUtils.emit(collector, it) } }
        }
        // The delay makes each emit suspend, so each operator has to resume where its emit left
        // off.
        val slowly = CoroutineUtils.collector { delay(1); values.send(it) }
        for (kind in 0..3) {
            CoroutineUtils.collect(FlowOperator(sourceOf(named("Ada"), named("Grace")), name, kind, false), slowly)
            assertEquals(listOf("Ada", "Grace"), listOf(values.receive(), values.receive()))
        }
        // Kind 16 takes values while the PredicateLambda is true, which stops at FinalState, so
        // Linus is never sent.
        val taking = FlowOperator(sourceOf(named("Ada"), named("Grace"), FinalState, named("Linus")), PredicateLambda(2, null), 16, false)
        CoroutineUtils.collect(taking, slowly)
        // The empty tryReceive shows that nothing came after Grace.
        assertEquals(listOf(named("Ada"), named("Grace"), null), listOf(values.receive(), values.receive(), values.tryReceive().getOrNull()))
    }
}
