/*
 * Holds the suspended state of MethodRegistry.dispatch between resumptions: label records where to
 * continue, stateA to stateE carry values across suspensions, and invokeSuspend re-enters dispatch
 * with this object. The file-level suppression is needed because ContinuationImpl and Result.value
 * are internal to the Kotlin standard library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

// Continuation state for MethodRegistry.dispatch.
internal class EitriLoaderContinuation(
    val owner: MethodRegistry,
    completion: kotlin.coroutines.jvm.internal.ContinuationImpl
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var stateA: Any? = null
    var stateB: Any? = null
    var stateC: Any? = null
    var stateD: Any? = null
    var stateE: Any? = null
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.stateE = result.value
        // Sets the sign bit and keeps the lower bits; label 1 becomes -2147483647.
        label = label or Int.MIN_VALUE
        return owner.dispatch(
            null,
            null,
            null,
            this
        )
    }
}
