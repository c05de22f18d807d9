/*
 * Holds three untyped slots, the last result and a state label for FileService.runFileOperation
 * while it is suspended. Each resume stores the result, sets the label's sign bit and passes this
 * object back to runFileOperation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** State machine mirror for [FileService.runFileOperation]. */
internal class OwnerContinuation(
    val owner: FileService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var first: Any? = null

    @JvmField var second: Any? = null

    @JvmField var third: Any? = null

    @JvmField var result: Any? = null

    @JvmField var continuationState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        continuationState = continuationState or Integer.MIN_VALUE
        return owner.runFileOperation(this)
    }
}
