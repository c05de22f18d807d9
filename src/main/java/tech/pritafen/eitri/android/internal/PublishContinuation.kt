/*
 * Stores the suspended state of EitriHttpRequester.streamRequest, including the event bus and
 * request id, between suspensions. invokeSuspend re-enters that call with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus

/**
 * Continuation state for [EitriHttpRequester.streamRequest].
 */
class PublishContinuation(
    val owner: EitriHttpRequester,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var first: Any? = null
    var second: Any? = null
    var eventBus: SharedMethodEventBus? = null
    var requestId: String? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        // The sign bit of label is set before the call, keeping the low bits. All three arguments
        // are passed as null, so the resumed call has only these fields.
        return this.owner.streamRequest(null, null, null, this as Continuation<Unit>)
    }
}
