/*
 * Keeps the suspended state of MachineLoader.prefetchResources, the application context and a
 * label, across a suspension. invokeSuspend resumes that call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation state for [MachineLoader.prefetchResources].
 */
class ContextLookupContinuation(
    val owner: MachineLoader,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var appContext: Context? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        // The sign bit is set on label while its low bits stay the same. The call is then
        // re-entered with null and false in place of its original arguments.
        return this.owner.prefetchResources(null, false, this as Continuation<Unit>)
    }
}
