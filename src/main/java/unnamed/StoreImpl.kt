/*
 * Keeps settings as KeyedValues in a file and publishes them as a state flow. readAndInit loads
 * the file under the store's lock into a DataReady at version 0, or into a ReadFailure that the
 * next read retries. update runs a message's transform on the loaded value; when the result
 * differs, it writes the result and publishes it one version higher. Ending the scope's job makes
 * the state final and closes the update channel, after which updates fail.
 */
package unnamed

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.completeWith

sealed class DataState

/**
 * version is 0 for freshly read values and grows by one with each stored change.
 */
class DataReady(@JvmField val value: Any?, @JvmField val version: Int) : DataState()

object UninitializedState : DataState()

class ReadFailure(@JvmField val error: Throwable) : DataState()

object FinalState : DataState()

/** The store's latest state, and the flow of its states. */
class StateCache {
    /**
     * DataReady has no equals of its own, so each new one counts as a change, but a slow collector
     * may still see only the latest state.
     */
    @JvmField
    val states = MutableStateFlow<DataState>(UninitializedState)

    /**
     * Collecting the state flow never ends by itself; a collection stops by cancellation or by an
     * emit that throws.
     */
    @JvmField
    val flow = StateSource { collector, completion ->
        CoroutineUtils.startCall(completion) { states.collect { CoroutineUtils.emit(collector, it) } }
    }

    fun currentState(): DataState = states.value
}

/** Answers trySend with unit, [ChannelClosed] or [ChannelFailure]. */
class BufferedChannel {
    private val channel = Channel<Any?>(Channel.UNLIMITED)

    fun trySend(element: Any?): Any? {
        val sent = channel.trySend(element)
        // A closed result also counts as a failure, so closed is checked first.
        return when {
            sent.isClosed -> ChannelClosed(sent.exceptionOrNull())
            sent.isFailure -> ChannelFailure()
            else -> Unit
        }
    }

    suspend fun receive(): Any? = channel.receive()

    fun close(cause: Throwable?) = channel.close(cause)
}

open class ChannelFailure

class ChannelClosed(@JvmField val cause: Throwable?) : ChannelFailure()

class UpdateMessage(
    @JvmField val transform: Function2<Any?, Any?, Any?>?,
    @JvmField val deferred: DeferredResult,
    @JvmField val state: DataState,
    @JvmField val context: CoroutineContext,
)

/** The result of an update, completed by the actor. */
class DeferredResult(active: Boolean) {
    /**
     * initParentJob must run before await or complete, and the deferred is then cancelled along
     * with the parent job.
     */
    private lateinit var deferred: CompletableDeferred<Any?>

    fun initParentJob(parent: Job?) {
        deferred = CompletableDeferred(parent)
    }

    fun await(completion: Continuation<Any?>?): Any? = CoroutineUtils.startCall(completion) { deferred.await() }

    fun complete(result: Result<Any?>) = deferred.completeWith(result)
}

/** Applies the updates one at a time in the store's scope. */
class UpdateActor(@JvmField val store: StoreImpl) {
    @JvmField
    val scope = store.scope

    @JvmField
    val channel = BufferedChannel()

    /**
     * The Wrapper only holds the count of messages the consumer still has to handle, and the
     * consumer stops when its decrement reaches zero.
     */
    @JvmField
    val counter = Wrapper(0, AtomicInteger(0))
}

/** Settings kept as [KeyedValues] in [file]; collecting the store gives its values, then every update. */
class StoreImpl(private val file: File, @JvmField val scope: CoroutineScope) : StateSource {
    @JvmField
    val cache = StateCache()

    @JvmField
    val actor = UpdateActor(this)

    init {
        // A scope without a Job registers nothing here. After this runs, readAndInit leaves
        // FinalState as it is, so update reports the store closed.
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            cache.states.value = FinalState
            actor.channel.close(cause)
        }
    }

    override fun collect(collector: Collector, completion: Continuation<Any?>?): Any? =
        ShareSuspendLambda(this, null).invoke(collector, completion)

    fun updateData(transform: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>?): Any? =
        CoroutineUtils.withContext(EmptyCoroutineContext, ShareSuspendLambda(this, transform, null, 2), completion)

    /** Applies the message's transform to the current value; a changed value is written and cached. */
    suspend fun update(message: UpdateMessage): Any? {
        val current = readAndInit(this, null)
        if (current is ReadFailure) throw current.error
        if (current !is DataReady) throw IllegalStateException("The store is closed")
        val value = kotlinx.coroutines.withContext(message.context) { CoroutineUtils.call(message.transform!!, current.value) }
        // KeyedValues compares by its map, so a transform that returns equal values writes nothing
        // and keeps the version: version 2 stays 2, while a changed name makes it 3.
        if (value != current.value) {
            // The whole file is rewritten as a HashMap from key names to values, which readAndInit
            // turns back into ValueKeys.
            ObjectOutputStream(file.outputStream()).use { out ->
                out.writeObject(HashMap((value as KeyedValues).values.mapKeys { it.key.name }))
            }
            // The new state is published only after the write has finished; if writing throws, the
            // cache keeps the old state and the update fails.
            cache.states.value = DataReady(value, current.version + 1)
        }
        return value
    }

    companion object {
        /** Reads the file into the cache while it holds no values yet; returns the cache's state. */
        @JvmStatic
        fun readAndInit(store: StoreImpl, completion: Continuation<Any?>?): Any? = synchronized(store) {
            val cache = store.cache
            val state = cache.currentState()
            // DataReady and FinalState are returned as they are, so once a read succeeds the file
            // is not read again.
            if (state is UninitializedState || state is ReadFailure) {
                cache.states.value = try {
                    val names = if (store.file.exists()) {
                        // A file that is not a serialized Map with String keys ends in the catch
                        // below as a ReadFailure.
                        ObjectInputStream(store.file.inputStream()).use { it.readObject() as Map<*, *> }
                    } else {
                        emptyMap<String, Any?>()
                    }
                    DataReady(KeyedValues(names.entries.associate { ValueKey(it.key as String) to it.value }), 0)
                } catch (e: Exception) {
                    ReadFailure(e)
                }
            }
            cache.currentState()
        }
    }
}

/** Runs readAndInit; variant 2 returns the state it leaves, any other variant unit. */
class StoreReadLambda(@JvmField val store: StoreImpl, completion: Continuation<Any?>?, @JvmField val variant: Int) :
    LambdaContinuation(2, completion), Function2<Any?, Any?, Any?> {
    override fun invoke(value: Any?, completion: Any?): Any? =
        StoreReadLambda(store, completion as Continuation<Any?>?, variant).invokeSuspend(Unit)

    override fun invokeSuspend(input: Any?): Any? {
        CoroutineUtils.throwOnFailure(input)
        val state = StoreImpl.readAndInit(store, this)
        return if (variant == 2) state else Unit
    }
}
