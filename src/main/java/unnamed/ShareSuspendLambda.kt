/*
 * Bundles five two-argument suspend blocks, each a resumable state machine selected by variant.
 * invoke calls create, which copies the captured source and extra into a fresh instance with the
 * call's argument as receiver, and then runs invokeSuspend. Variant 0 starts a producer job that
 * feeds a channel and emits everything from it into a collector. Variant 1 reads the store's
 * state, emits the current value and then collects later updates from its cache. Variant 2 sends
 * an update message to the store's actor and awaits the deferred answer. Variant 3 builds an
 * Intent on an IO context and starts a share, reporting failures to a callback, and variant 4
 * registers a window listener until the producer closes.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException

/**
 * Suspend lambda shared by several call sites; [variant] selects which block runs.
 */
class ShareSuspendLambda : LambdaContinuation, Function2<Any?, Any?, Any?> {
    /**
     * Resume point of the running block; 0 starts it, and each variant throws
     * IllegalStateException for any label it never sets.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    val variant: Int

    /**
     * Input fixed at construction: a ChannelFlowSpec, StoreImpl, update function, argument map or
     * Activity, depending on the variant.
     */
    @JvmField
    val extra: Any?

    @JvmField
    var source: Any? = null

    /**
     * Holds the invoke argument (scope, collector or producer) in most variants and the
     * ShareHandler in variant 3; it also keeps values across suspensions.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Variant 3 captures all its inputs here, so create can rebuild it without the invoke
     * argument.
     */
    constructor(handler: ShareHandler, call: PendingCall, arguments: Map<*, *>?, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 3
        receiver = handler
        source = call
        extra = arguments
    }

    constructor(store: StoreImpl, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 1
        extra = store
    }

    constructor(source: Any?, extra: Any?, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        this.source = source
        this.extra = extra
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        // Each call runs on a new instance, so label and saved fields never carry over between
        // invocations.
        return (create(completion as Continuation<Any?>?, value) as ShareSuspendLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        when (variant) {
            0 -> {
                val lambda = ShareSuspendLambda(source as Collector?, extra as ChannelFlowSpec?, completion, 0)
                lambda.receiver = value
                return lambda
            }
            1 -> {
                val lambda = ShareSuspendLambda(extra as StoreImpl, completion)
                lambda.receiver = value
                return lambda
            }
            2 -> {
                val lambda = ShareSuspendLambda(source as StoreImpl?, extra as Function2<Any?, Any?, Any?>?, completion, 2)
                lambda.receiver = value
                return lambda
            }
            // The invoke argument is dropped for variant 3; the handler, call and arguments come
            // from this instance.
            3 -> return ShareSuspendLambda(receiver as ShareHandler, source as PendingCall, extra as Map<*, *>?, completion)
            else -> {
                val lambda = ShareSuspendLambda(source as WindowTracker?, extra as Activity?, completion, 4)
                lambda.receiver = value
                return lambda
            }
        }
    }

    override fun invokeSuspend(input: Any?): Any? {
        var result = input
        var outcome: Any? = Unit
        when (variant) {
            0 -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    val collector = source as Collector
                    val spec = extra as ChannelFlowSpec
                    val context = spec.context
                    val capacity = spec.capacity
                    // A spec capacity of -3 is passed to the channel as BUFFERED; every other capacity
                    // passes through unchanged.
                    val effectiveCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                    val overflow = spec.overflow
                    val producer = ChannelLambda(spec, null, 1)
                    val channel = Channel<Any?>(effectiveCapacity, overflow)
                    val scopeContext = CoroutineHelpers.newContext(scope.coroutineContext, context, true)
                    // Fall back to the default dispatcher when the context has no interceptor.
                    val jobContext = if (scopeContext !== Dispatchers.Default && scopeContext[ContinuationInterceptor] == null) scopeContext + Dispatchers.Default else scopeContext
                    val job = ProducerJob(jobContext, channel)
                    // ATOMIC start schedules the producer in a way that cannot be cancelled before
                    // it begins running.
                    job.start(CoroutineStart.ATOMIC, job, producer)
                    // The scope is not needed once the job has started, so the reference is
                    // cleared before suspending.
                    receiver = null
                    this.label = 1
                    // Label 1 is set first because emitAllFromChannel may suspend; on resume the
                    // block only rethrows a failure.
                    val emitted = CoroutineHelpers.emitAllFromChannel(collector, job, true, this)
                    if (emitted === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            // Labels: 0 reads the state on the store scope's context, 1 resumes after that read, 2
            // after emitting the first value and 3 after collecting updates.
            1 -> {
                val store = extra as StoreImpl
                val label = this.label
                var state: DataState
                var collector: Collector
                run loaded@{
                    if (label != 0) {
                        if (label != 1) {
                            if (label != 2) {
                                if (label == 3) {
                                    CoroutineUtils.throwOnFailure(result)
                                    return outcome
                                }
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            state = source as DataReady
                            collector = receiver as Collector
                            CoroutineUtils.throwOnFailure(result)
                            return@loaded
                        }
                        collector = receiver as Collector
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        CoroutineUtils.throwOnFailure(result)
                        collector = receiver as Collector
                        receiver = collector
                        this.label = 1
                        val read = CoroutineUtils.withContext(store.scope.coroutineContext, StoreReadLambda(store, null, 2), this)
                        if (read === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        result = read
                    }
                    state = result as DataState
                    // Only a ready state yields a first value, and it is emitted before
                    // subscribing so the collector sees the current data at once.
                    if (state is DataReady) {
                        val value = state.value
                        receiver = collector
                        // The ready state is kept in source because the update pipeline below is
                        // built from it after a resume at label 2.
                        source = state
                        this.label = 2
                        if (collector.emit(value, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        // After the read, an uninitialized state throws IllegalStateException, a
                        // read failure rethrows its error, and a final state ends the flow without
                        // emitting.
                        if (state is UninitializedState) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        if (state is ReadFailure) {
                            throw state.error
                        }
                        if (state is FinalState) {
                            return outcome
                        }
                    }
                }
                // Updates come from the cache flow, pass through read, predicate and state steps
                // built from the last state, and are finished by a DataStoreSuspendLambda on the
                // store.
                val flow = store.cache.flow
                val readLambda = StoreReadLambda(store, null, 0)
                val fromCache = FlowOperator(readLambda, flow, 14, false)
                val predicate = PredicateLambda(2, null)
                val filtered = FlowOperator(fromCache, predicate, 16, false)
                val stateLambda = StateLambda(state, null, 0)
                val transformed = FlowOperator(filtered, stateLambda, 15, false)
                val wrapped = Wrapper(13, transformed)
                val completionLambda = DataStoreSuspendLambda(store, null)
                val updates = FlowOperator(wrapped, completionLambda, 13, false)
                // The references are cleared before the long-running collect so that this frame
                // does not keep them alive.
                receiver = null
                source = null
                this.label = 3
                if (collector is ThrowingCollector) {
                    // A ThrowingCollector rethrows its stored error instead of collecting
                    // anything.
                    throw collector.error
                }
                val collected = updates.collect(collector, this)
                if (collected !== COROUTINE_SUSPENDED) {
                    return outcome
                }
                return COROUTINE_SUSPENDED
            }
            2 -> {
                // Hands the update function to the store's actor and returns whatever the deferred
                // answer resolves to.
                val store = source as StoreImpl
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                        return result
                    }
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    // The deferred travels inside the message, and awaiting it below is how the
                    // answer comes back.
                    val deferred = DeferredResult(true)
                    deferred.initParentJob(null)
                    val state = store.cache.currentState()
                    val message = UpdateMessage(extra as Function2<Any?, Any?, Any?>?, deferred, state, scope.coroutineContext)
                    val actor = store.actor
                    val sent = actor.channel.trySend(message)
                    // A closed channel rethrows its close cause, or a ClosedSendChannelException
                    // when it was closed without one.
                    if (sent is ChannelClosed) {
                        val cause = sent.cause
                        throw cause ?: ClosedSendChannelException("Channel was closed normally")
                    }
                    if (sent !is ChannelFailure) {
                        // Only the first pending message starts the consumer.
                        if ((actor.counter.value as AtomicInteger).getAndIncrement() == 0) {
                            CoroutineUtils.launch(actor.scope, ChannelLambda(actor, null, 6))
                        }
                        this.label = 1
                        // The awaited value is returned directly here, or through the label 1
                        // branch after a suspension.
                        result = deferred.await(this)
                        return result
                    }
                    // A send that failed without the channel being closed throws here.
                    throw IllegalStateException("Check failed.")
                }
            }
            3 -> {
                // The intent is built on the handler's IO context and then used to start the
                // share; a non-cancellation error marks the share state done, clears its pending
                // entry and reports the error through the callback.
                val call = source as PendingCall
                val callback = call.result as ResultCallback
                val stateOwner = call.state as FlowOperator
                val handler = receiver as ShareHandler
                val label = this.label
                var failure: Throwable? = null
                run attempt@{
                    if (label != 0) {
                        if (label != 1) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        try {
                            CoroutineUtils.throwOnFailure(result)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that it is never reported as a share
                            // failure.
                            throw e
                        } catch (e: Throwable) {
                            failure = e
                            return@attempt
                        }
                    } else {
                        CoroutineUtils.throwOnFailure(result)
                        try {
                            val dispatcher = handler.ioContext
                            val intentLambda = StateLambda(handler, extra as Map<*, *>?, null)
                            this.label = 1
                            result = CoroutineUtils.withContext(dispatcher, intentLambda, this)
                            if (result === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            failure = e
                            return@attempt
                        }
                    }
                    try {
                        ShareHandler.startShare(handler, result as Intent?)
                        val error = ResultUtil.exceptionOrNull(outcome)
                        if (error == null) {
                            return outcome
                        }
                        val shareState = stateOwner.target as ShareState
                        shareState.done.set(true)
                        shareState.pending = null
                        callback.error("Share failed", error.message, error)
                        return outcome
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // The captured error is wrapped as a failed result and then unwrapped again for
                // reporting.
                val failed = Failure(failure)
                val error = ResultUtil.exceptionOrNull(failed)
                if (error == null) {
                    return outcome
                }
                // The share state is closed out before the error reaches the callback.
                val shareState = stateOwner.target as ShareState
                shareState.done.set(true)
                shareState.pending = null
                callback.error("Share failed", error.message, error)
                return outcome
            }
            else -> {
                // Registers a listener that feeds the producer for the given activity, then
                // suspends until the producer closes, at which point the removal action built from
                // the same tracker and listener runs.
                val tracker = source as WindowTracker
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val producer = receiver as ProducerJob
                    val listener = ConsumerAdapter(1, producer)
                    tracker.backend.registerListener(extra as Activity?, DirectExecutor(), listener)
                    val removal = RemoveListenerAction(1, tracker, listener)
                    this.label = 1
                    // Label 1 is set first; a resume after awaitClose only rethrows a failure.
                    if (ProducerUtils.awaitClose(producer, removal, this) === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
        }
    }
}
