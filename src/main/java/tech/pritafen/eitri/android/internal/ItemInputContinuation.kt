/*
 * Holds the suspended state of AppStorageService.clearItems between resumptions: the storage
 * options, a keys array, untyped slots for input, cursor, item and value, and index, count and
 * total counters. On resume it records the result, sets the sign bit of continuationState and
 * calls clearItems again with a null first argument and this object as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import tech.pritafen.eitri.android.service.model.StorageOptions

/** State machine mirror for [AppStorageService.clearItems]. */
internal class ItemInputContinuation(
    val owner: AppStorageService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var itemInput: Any? = null

    @JvmField var options: Any? = null

    @JvmField var storageOptions: StorageOptions? = null

    @JvmField var keys: Array<String>? = null

    @JvmField var cursor: Any? = null

    @JvmField var item: Any? = null

    @JvmField var value: Any? = null

    @JvmField var index: Int = 0

    @JvmField var count: Int = 0

    @JvmField var total: Int = 0

    @JvmField var result: Any? = null

    @JvmField var continuationState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        continuationState = continuationState or Integer.MIN_VALUE
        return owner.clearItems(null, this)
    }
}
