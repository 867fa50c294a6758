package unnamed

import android.app.Activity
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** A flow whose values [block] sends from a producer, through a channel of [capacity]. */
class ChannelFlowSpec(
    @JvmField val block: Function2<Any?, Any?, Any?>,
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val overflow: BufferOverflow,
) : StateSource {
    override fun collect(collector: Collector, completion: Continuation<Any?>?): Any? = CoroutineUtils.startCall(completion) {
        kotlinx.coroutines.coroutineScope { CoroutineUtils.call(ShareSuspendLambda(collector, this@ChannelFlowSpec, null, 0), this) }
    }
}

/** Variant 1 runs a channel flow's block with the producer; variant 6 is the store actor's consumer. */
class ChannelLambda(@JvmField val source: Any?, completion: Continuation<Any?>?, @JvmField val variant: Int) :
    LambdaContinuation(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    @JvmField
    var receiver: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? {
        val lambda = ChannelLambda(source, completion as Continuation<Any?>?, variant)
        lambda.receiver = value
        return lambda.invokeSuspend(Unit)
    }

    override fun invokeSuspend(input: Any?): Any? {
        CoroutineUtils.throwOnFailure(input)
        if (label != 0) return input
        label = 1
        if (variant == 1) return (source as ChannelFlowSpec).block.invoke(receiver, this)
        val actor = source as UpdateActor
        // Takes messages until every message counted by the sender has been handled.
        return CoroutineUtils.startCall(this) {
            do {
                val message = actor.channel.receive() as UpdateMessage
                message.deferred.complete(runCatching { actor.store.update(message) })
            } while ((actor.counter.value as AtomicInteger).decrementAndGet() != 0)
        }
    }
}

object CoroutineHelpers {
    fun newContext(base: CoroutineContext, added: CoroutineContext, isNew: Boolean): CoroutineContext = base + added

    /** Emits each value of the producer's channel until it is closed; cancels the channel at the end when [consume]. */
    fun emitAllFromChannel(collector: Collector, producer: ProducerJob, consume: Boolean, completion: Continuation<Any?>?): Any? =
        CoroutineUtils.startCall(completion) {
            try {
                for (value in producer.channel) CoroutineUtils.emit(collector, value)
            } finally {
                if (consume) producer.channel.cancel()
            }
        }
}

/** A coroutine that sends to [channel], closing it when its block ends. */
class ProducerJob(@JvmField val context: CoroutineContext, @JvmField val channel: Channel<Any?>) {
    fun start(mode: CoroutineStart, receiver: Any?, block: Function2<Any?, Any?, Any?>) {
        CoroutineScope(context).launch(start = mode) { CoroutineUtils.call(block, receiver) }
            .invokeOnCompletion { channel.close(it) }
    }
}

object ProducerUtils {
    /** Waits until the producer's channel is closed or cancelled, then runs [block]. */
    fun awaitClose(producer: ProducerJob, block: () -> Unit, completion: Continuation<Any?>?): Any? = CoroutineUtils.startCall(completion) {
        try {
            suspendCancellableCoroutine<Unit> { waiting -> producer.channel.invokeOnClose { waiting.resume(Unit) } }
        } finally {
            block()
        }
    }
}

/** The device's window layout reports, registered per activity. */
interface WindowBackend {
    fun registerListener(activity: Activity?, executor: Executor, consumer: Consumer<Any?>)

    fun unregisterListener(consumer: Consumer<Any?>)
}

class WindowTracker(@JvmField val backend: WindowBackend) {
    /** The activity's window layout, and each change of it while collected. */
    fun windowLayoutInfo(activity: Activity): StateSource =
        ChannelFlowSpec(ShareSuspendLambda(this, activity, null, 4), EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
}

/** Sends each value it is given to the producer's channel. */
class ConsumerAdapter(kind: Int, private val producer: ProducerJob) : Consumer<Any?> {
    override fun accept(value: Any?) {
        producer.channel.trySend(value)
    }
}

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}

class RemoveListenerAction(kind: Int, private val tracker: WindowTracker, private val listener: Consumer<Any?>) : () -> Unit {
    override fun invoke() = tracker.backend.unregisterListener(listener)
}
