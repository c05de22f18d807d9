/*
 * Continuation that resumes NotificationService.loadSchedules. On resume it stores the result,
 * sets the sign bit of label and passes itself back to loadSchedules. The items, iterator and item
 * fields start as null.
 */
package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class IterateModulesContinuation(
    private val owner: NotificationService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var current: Any? = null

    var items: List<*>? = null

    var iterator: Iterator<*>? = null

    var item: Any? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.Companion.MIN_VALUE
        return owner.loadSchedules(this)
    }
}
