/*
 * Forwards each emitted value to a downstream collector after either looking it up by key or
 * checking it with a predicate. Variants 0 to 3 cast the value to KeyedValues, read the entry for
 * the stored ValueKey and emit that entry; they differ only in the continuation class they use.
 * Variant 4, set by the PredicateLambda constructor, awaits the predicate on the value, throws
 * FlowAbortedException when it returns false, and otherwise emits the original value unchanged.
 * Each emit is a state machine whose label and saved values live on a continuation, which is
 * reused when the call is being resumed.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Collector that maps or filters each value before passing it downstream; [variant] selects the behaviour.
 */
class MappingFlow : Collector {
    /**
     * Values 0 to 3 select a keyed lookup; any other value, including the 4 set by the predicate
     * constructor, selects the filter.
     */
    @JvmField
    val variant: Int

    /**
     * Holds a ValueKey for the lookup variants and a PredicateLambda for the filter; emit casts it
     * according to variant, so a mismatched pair fails with a cast error.
     */
    @JvmField
    val mapper: Any?

    @JvmField
    val downstream: Collector

    constructor(mapper: PredicateLambda?, downstream: Collector) {
        variant = 4
        this.mapper = mapper
        this.downstream = downstream
    }

    /**
     * The variant comes from the caller; with a value above 3, emit casts the key to
     * PredicateLambda.
     */
    constructor(downstream: Collector, mapper: ValueKey?, variant: Int) {
        this.variant = variant
        this.downstream = downstream
        this.mapper = mapper
    }

    /**
     * Returns Unit when the downstream finished without suspending and COROUTINE_SUSPENDED
     * otherwise; on resume, emit is called again with the same continuation.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>?): Any? {
        var outcome: Any? = Unit
        when (variant) {
            0 -> {
                // Reuse the caller's continuation when it is being resumed.
                val continuation = run resume@{
                    if (completion is MapEmitContinuation) {
                        val label = completion.label
                        // The sign bit marks a continuation handed back for resumption, so it is
                        // cleared and the saved label is reused; otherwise a new continuation is
                        // built and the call starts at label 0.
                        if ((label and Int.MIN_VALUE) != 0) {
                            completion.label = label - Int.MIN_VALUE
                            return@resume completion
                        }
                    }
                    MapEmitContinuation(this, completion)
                }
                val result = continuation.result
                val label = continuation.label
                // Label 1 means the downstream emit already finished after suspending, so only its
                // failure, if any, is rethrown.
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    // The looked-up entry is passed on without any check.
                    val mapped = (value as KeyedValues).get(mapper as ValueKey?)
                    // The label is set before the call so that a later resume skips the lookup and
                    // goes straight to the label 1 branch.
                    continuation.label = 1
                    if (downstream.emit(mapped, continuation) === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            // Same steps as variant 0, with its own continuation type so that a resumed frame is
            // matched only to this branch.
            1 -> {
                val continuation = run resume@{
                    if (completion is MapValueContinuation) {
                        val label = completion.label
                        if ((label and Int.MIN_VALUE) != 0) {
                            completion.label = label - Int.MIN_VALUE
                            return@resume completion
                        }
                    }
                    MapValueContinuation(this, completion)
                }
                val result = continuation.result
                val label = continuation.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val mapped = (value as KeyedValues).get(mapper as ValueKey?)
                    continuation.label = 1
                    if (downstream.emit(mapped, continuation) === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            2 -> {
                val continuation = run resume@{
                    if (completion is MapItemContinuation) {
                        val label = completion.label
                        if ((label and Int.MIN_VALUE) != 0) {
                            completion.label = label - Int.MIN_VALUE
                            return@resume completion
                        }
                    }
                    MapItemContinuation(this, completion)
                }
                val result = continuation.result
                val label = continuation.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val mapped = (value as KeyedValues).get(mapper as ValueKey?)
                    continuation.label = 1
                    if (downstream.emit(mapped, continuation) === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            3 -> {
                val continuation = run resume@{
                    if (completion is MapEntryContinuation) {
                        val label = completion.label
                        if ((label and Int.MIN_VALUE) != 0) {
                            completion.label = label - Int.MIN_VALUE
                            return@resume completion
                        }
                    }
                    MapEntryContinuation(this, completion)
                }
                val result = continuation.result
                val label = continuation.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val mapped = (value as KeyedValues).get(mapper as ValueKey?)
                    continuation.label = 1
                    if (downstream.emit(mapped, continuation) === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            else -> {
                val continuation = run resume@{
                    if (completion is FilterEmitContinuation) {
                        val label = completion.label
                        if ((label and Int.MIN_VALUE) != 0) {
                            completion.label = label - Int.MIN_VALUE
                            return@resume completion
                        }
                    }
                    FilterEmitContinuation(this, completion)
                }
                var result = continuation.result
                val label = continuation.label
                var item = value
                val count: Int
                // Label 1 resumes after the predicate suspended and label 2 after the downstream
                // emit suspended; label 2 only rethrows a failure.
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            CoroutineUtils.throwOnFailure(result)
                            return outcome
                        }
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // The value and count were parked on the continuation before suspending,
                    // because the locals of the first call no longer exist.
                    count = continuation.pendingCount
                    val saved = continuation.pendingValue
                    CoroutineUtils.throwOnFailure(result)
                    item = saved
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val predicate = mapper as PredicateLambda
                    // The value is saved here so that the emit after a suspended predicate still
                    // gets the original item.
                    continuation.pendingValue = item
                    count = 0
                    continuation.pendingCount = 0
                    continuation.label = 1
                    // When the predicate does not suspend, its Boolean result falls through to the
                    // check below within the same call.
                    result = predicate.invoke(item, continuation)
                    if (result === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // A rejected value ends the collection.
                if (!(result as Boolean)) {
                    throw FlowAbortedException(this)
                }
                continuation.pendingValue = null
                continuation.pendingCount = count
                continuation.label = 2
                // The item that passed the predicate is emitted unchanged, unlike in the lookup
                // variants.
                if (downstream.emit(item, continuation) !== COROUTINE_SUSPENDED) {
                    return outcome
                }
                outcome = COROUTINE_SUSPENDED
                return outcome
            }
        }
    }
}
