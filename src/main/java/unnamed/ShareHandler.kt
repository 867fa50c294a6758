/*
 * Shares text through the system chooser and hands the chooser's result to the caller's callback.
 * share stores the callback in the ShareState, arms it and launches ShareSuspendLambda in the
 * handler's scope. startShare opens the chooser with REQUEST_CODE, and the activity's
 * onActivityResult then answers the ShareState. StateLambda builds the chooser intent in one
 * variant and compares data versions in the other.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

interface ResultCallback {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}

class PendingCall(@JvmField val result: Any?, @JvmField val state: Any?)

/** The callback waiting for the chooser's result; it is answered once. */
class ShareState {
    /**
     * This starts true, so an answer before any share is ignored; share clears it, and the first
     * answer sets it again.
     */
    @JvmField
    val done = AtomicBoolean(true)

    @Volatile
    @JvmField
    var pending: ResultCallback? = null

    fun answer(result: Any?) {
        // compareAndSet lets exactly one answer through per share, and any later answer before the
        // next share is dropped.
        if (done.compareAndSet(false, true)) {
            pending?.success(result)
            pending = null
        }
    }
}

class ShareHandler(@JvmField val activity: Activity, private val scope: CoroutineScope) {
    @JvmField
    val ioContext = Dispatchers.IO

    // Never collected: it only carries the share state to the share lambda.
    @JvmField
    val state = FlowOperator(ShareState(), null, 0, false)

    /** Shares the arguments' text and subject through a chooser; [callback] gets its result. */
    fun share(arguments: Map<*, *>?, callback: ResultCallback) {
        val shareState = state.target as ShareState
        // The callback is stored before done is cleared, so an answer that wins the compareAndSet
        // finds it.
        shareState.pending = callback
        shareState.done.set(false)
        CoroutineUtils.launch(scope, ShareSuspendLambda(this, PendingCall(callback, state), arguments, null))
    }

    companion object {
        const val REQUEST_CODE = 0x5348

        fun startShare(handler: ShareHandler, intent: Intent?) = handler.activity.startActivityForResult(intent, REQUEST_CODE)
    }
}

/**
 * Variant 0 is true for a ready state not newer than [state]; the other constructor builds the share
 * intent from the handler's arguments.
 */
class StateLambda : LambdaContinuation, Function2<Any?, Any?, Any?> {
    @JvmField
    val variant: Int

    @JvmField
    val state: DataState?

    @JvmField
    val handler: ShareHandler?

    @JvmField
    val arguments: Map<*, *>?

    @JvmField
    var receiver: Any? = null

    constructor(state: DataState?, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        this.state = state
        handler = null
        arguments = null
    }

    constructor(handler: ShareHandler, arguments: Map<*, *>?, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 1
        state = null
        this.handler = handler
        this.arguments = arguments
    }

    /**
     * Each call builds a fresh lambda bound to the given completion and keeps the call's first
     * argument as receiver, so one instance can serve many calls.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val lambda = if (variant == 0) {
            StateLambda(state, completion as Continuation<Any?>?, 0)
        } else {
            StateLambda(handler!!, arguments, completion as Continuation<Any?>?)
        }
        lambda.receiver = value
        return lambda.invokeSuspend(Unit)
    }

    override fun invokeSuspend(input: Any?): Any? {
        CoroutineUtils.throwOnFailure(input)
        if (variant == 0) {
            val value = receiver
            // For example, with state at version 3, a DataReady at version 2 or 3 gives true, one
            // at version 4 gives false, and any other state gives false.
            return value is DataReady && value.version <= (state as DataReady).version
        }
        // A missing or null text throws here; subject may be absent and is then put as a null
        // extra.
        val text = arguments?.get("text") as String? ?: throw IllegalArgumentException("Non-null value required for 'text'")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, arguments?.get("subject") as String?)
        return Intent.createChooser(send, null)
    }
}
