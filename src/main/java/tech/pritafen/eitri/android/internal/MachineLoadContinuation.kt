/*
 * Continuation that resumes MachineLoader.createMachine. On resume it keeps the result, sets the
 * sign bit of label, and hands itself back to createMachine, whose return value it returns.
 */
package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import tech.pritafen.eitri.android.EitriMachine

private class MachineLoadContinuation(
    private val owner: MachineLoader,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var pending: Any? = null

    var pendingArg: Any? = null

    var machine: EitriMachine? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.Companion.MIN_VALUE
        return owner.createMachine(this)
    }
}
