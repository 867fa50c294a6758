package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Base of the suspend lambdas: a resume runs [invokeSuspend] with the value, or with a [Failure] for an
 * exception, and hands its outcome on to [completion] unless it suspended again.
 */
abstract class LambdaContinuation(arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(input: Any?): Any?

    open fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            invokeSuspend(result.getOrElse { Failure(it) })
        } catch (e: Throwable) {
            completion!!.resumeWith(Result.failure(e))
            return
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion!!.resumeWith(Result.success(outcome))
        }
    }
}

/** The input of a lambda resumed with an exception. */
class Failure(@JvmField val exception: Throwable?)

object ResultUtil {
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception
}

/** Runs the explicit-continuation code from Kotlin suspend functions and back. */
object CoroutineUtils {
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception!!
    }

    fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>?): Any? =
        startCall(completion) { kotlinx.coroutines.withContext(context) { call(block, this) } }

    fun launch(scope: CoroutineScope, block: Function2<Any?, Any?, Any?>): Job = scope.launch { call(block, this) }

    /** Starts [block] with [completion]: its result, or the suspend marker when it suspends. */
    fun startCall(completion: Continuation<Any?>?, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(completion!!)

    /** Suspends until the call, given this coroutine's continuation, has its result. */
    suspend fun suspendCall(block: (Continuation<Any?>) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn(block)

    suspend fun call(function: Function2<Any?, Any?, Any?>, value: Any?): Any? = suspendCall { function.invoke(value, it) }

    suspend fun collect(source: StateSource, collector: Collector): Any? = suspendCall { source.collect(collector, it) }

    suspend fun emit(collector: Collector, value: Any?): Any? = suspendCall { collector.emit(value, it) }

    fun collector(block: suspend (Any?) -> Unit) = Collector { value, completion -> startCall(completion) { block(value) } }
}
