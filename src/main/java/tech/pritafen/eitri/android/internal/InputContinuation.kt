/*
 * Holds the suspended state of AppStorageService.clearAll between resumptions: a keys array, name,
 * path and extension strings, two untyped slots, two integer counters, the last result and the
 * state label. invokeSuspend stores the resume result, sets the label's sign bit and calls
 * clearAll again with this same object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** State machine mirror for [AppStorageService.clearAll]. */
internal class InputContinuation(
    val owner: AppStorageService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var keys: Array<String>? = null

    @JvmField var first: Any? = null

    @JvmField var name: String? = null

    @JvmField var path: String? = null

    @JvmField var extension: String? = null

    @JvmField var second: Any? = null

    @JvmField var step: Int = 0

    @JvmField var offset: Int = 0

    @JvmField var result: Any? = null

    @JvmField var continuationState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        continuationState = continuationState or Integer.MIN_VALUE
        return owner.clearAll(this)
    }
}
