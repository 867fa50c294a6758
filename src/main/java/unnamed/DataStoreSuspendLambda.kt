/*
 * Runs one of two three-argument suspend blocks as a resumable state machine. invoke builds a
 * fresh instance for each call and drives invokeSuspend, where label 0 starts the work and label 1
 * marks a resume. Variant 0 awaits StoreImpl.readAndInit on the store captured at construction and
 * ignores the invoke arguments. Variant 1 runs SuspendTask.execute on the first argument and
 * returns whatever that call returns.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Three-argument suspend lambda; [variant] selects which block runs.
 */
class DataStoreSuspendLambda : LambdaContinuation, Function3<Any?, Any?, Any?, Any?> {
    /**
     * Resume point: 0 before the first step and 1 once the suspending call has been started; any
     * other value throws IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    val variant: Int

    @JvmField
    var receiver: Any? = null

    /**
     * Variant 0 keeps its store in receiver so that invoke can copy it into each new instance.
     */
    constructor(store: StoreImpl, completion: Continuation<Any?>?) : super(3, completion) {
        variant = 0
        receiver = store
    }

    /**
     * The variant is always 1 whatever arity is passed; the task arrives later through receiver.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        variant = 1
    }

    override fun invoke(first: Any?, second: Any?, completion: Any?): Any? {
        when (variant) {
            0 -> {
                // A new instance per call keeps label state separate between calls; the first and
                // second arguments are unused in this variant.
                return DataStoreSuspendLambda(receiver as StoreImpl, completion as Continuation<Any?>?).invokeSuspend(Unit)
            }
            else -> {
                val lambda = DataStoreSuspendLambda(3, completion as Continuation<Any?>?)
                lambda.receiver = first
                return lambda.invokeSuspend(Unit)
            }
        }
    }

    override fun invokeSuspend(input: Any?): Any? {
        var result = input
        when (variant) {
            0 -> {
                val label = this.label
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    CoroutineUtils.throwOnFailure(result)
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val store = receiver as StoreImpl
                    this.label = 1
                    if (StoreImpl.readAndInit(store, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            else -> {
                val label = this.label
                if (label != 0) {
                    if (label == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val task = receiver as SuspendTask
                    this.label = 1
                    // The task's result, COROUTINE_SUSPENDED included, is returned unchanged, so
                    // the caller sees the suspension directly.
                    result = SuspendTask.execute(task, this)
                }
                return result
            }
        }
    }
}
