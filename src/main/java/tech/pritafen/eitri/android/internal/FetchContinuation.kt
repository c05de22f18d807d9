/*
 * Keeps the suspended state of AppStorageService.listKeys: a resume label, two state slots, a name
 * and the last resumed value. invokeSuspend stores the result, sets the sign bit of label, then
 * calls listKeys again with null and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation

// Continuation state for AppStorageService.listKeys.
internal class FetchContinuation(val owner: AppStorageService, completion: Continuation<Any?>) :
    kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var stateA: Any? = null
    var stateB: Any? = null
    var name: String? = null
    var value: Any? = null
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.value = result.value
        label = label or Int.MIN_VALUE
        return owner.listKeys(null, this)
    }
}
