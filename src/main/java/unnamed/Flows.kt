package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

fun interface Collector {
    fun emit(value: Any?, completion: Continuation<Any?>?): Any?
}

fun interface StateSource {
    fun collect(collector: Collector, completion: Continuation<Any?>?): Any?
}

/** Stands for a collector that failed: any emit to it throws [error]. */
class ThrowingCollector(@JvmField val error: Throwable) : Collector {
    override fun emit(value: Any?, completion: Continuation<Any?>?): Any? = throw error
}

/** Thrown by [owner] to end a collection that needs no more values. */
class FlowAbortedException(@JvmField val owner: Any?) : CancellationException("Flow was aborted, no more elements needed")

data class ValueKey(val name: String)

data class KeyedValues(val values: Map<ValueKey, Any?>) {
    fun get(key: ValueKey?): Any? = values[key]
}

/** Continuation of a suspended [MappingFlow.emit]: resuming it stores the result and runs emit again at the step it left. */
open class EmitContinuation(@JvmField val flow: MappingFlow, completion: Continuation<Any?>?) : LambdaContinuation(1, completion) {
    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(input: Any?): Any? {
        result = input
        label = label or Int.MIN_VALUE
        return flow.emit(null, this)
    }
}

class MapEmitContinuation(flow: MappingFlow, completion: Continuation<Any?>?) : EmitContinuation(flow, completion)

class MapValueContinuation(flow: MappingFlow, completion: Continuation<Any?>?) : EmitContinuation(flow, completion)

class MapItemContinuation(flow: MappingFlow, completion: Continuation<Any?>?) : EmitContinuation(flow, completion)

class MapEntryContinuation(flow: MappingFlow, completion: Continuation<Any?>?) : EmitContinuation(flow, completion)

class FilterEmitContinuation(flow: MappingFlow, completion: Continuation<Any?>?) : EmitContinuation(flow, completion) {
    @JvmField
    var pendingValue: Any? = null

    @JvmField
    var pendingCount: Int = 0
}

/** Two-argument lambda: true while the value is not a [FinalState]. */
class PredicateLambda(arity: Int, completion: Continuation<Any?>?) : LambdaContinuation(arity, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var receiver: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? {
        val lambda = PredicateLambda(2, completion as Continuation<Any?>?)
        lambda.receiver = value
        return lambda.invokeSuspend(Unit)
    }

    override fun invokeSuspend(input: Any?): Any? {
        CoroutineUtils.throwOnFailure(input)
        return receiver !is FinalState
    }
}

/**
 * Operator on the flow [target]; [kind] selects it. 0 to 3 map each value by the key [second], 13 runs
 * the three-argument function [second] on completion, 14 runs the lambda [target] on start and then collects
 * [second], 15 drops values while the lambda [second] is true, and any other kind takes values while the
 * PredicateLambda [second] is true.
 */
class FlowOperator(@JvmField val target: Any?, @JvmField val second: Any?, @JvmField val kind: Int, flag: Boolean) : StateSource {
    override fun collect(collector: Collector, completion: Continuation<Any?>?): Any? = CoroutineUtils.startCall(completion) {
        when (kind) {
            0, 1, 2, 3 -> CoroutineUtils.collect(target as StateSource, MappingFlow(collector, second as ValueKey?, kind))
            13 -> {
                val action = second as Function3<Any?, Any?, Any?, Any?>
                try {
                    CoroutineUtils.collect(target as StateSource, collector)
                } catch (e: Throwable) {
                    CoroutineUtils.suspendCall { action.invoke(ThrowingCollector(e), e, it) }
                    throw e
                }
                CoroutineUtils.suspendCall { action.invoke(collector, null, it) }
            }
            14 -> {
                CoroutineUtils.call(target as Function2<Any?, Any?, Any?>, collector)
                CoroutineUtils.collect(second as StateSource, collector)
            }
            15 -> {
                var dropping = true
                CoroutineUtils.collect(target as StateSource, CoroutineUtils.collector { value ->
                    if (!dropping || CoroutineUtils.call(second as Function2<Any?, Any?, Any?>, value) != true) {
                        dropping = false
                        CoroutineUtils.emit(collector, value)
                    }
                })
            }
            else -> {
                val taking = MappingFlow(second as PredicateLambda?, collector)
                try {
                    CoroutineUtils.collect(target as StateSource, taking)
                } catch (e: FlowAbortedException) {
                    if (e.owner !== taking) throw e
                }
            }
        }
    }
}

/** Holds [value]; kind 13 collects the states of the flow [value] and emits each ready value. */
class Wrapper(kind: Int, @JvmField val value: Any?) : StateSource {
    override fun collect(collector: Collector, completion: Continuation<Any?>?): Any? =
        (value as StateSource).collect(Collector { state, next ->
            when (state) {
                is DataReady -> collector.emit(state.value, next)
                is ReadFailure -> throw state.error
                else -> Unit
            }
        }, completion)
}
