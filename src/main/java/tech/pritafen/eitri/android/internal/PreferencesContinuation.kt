/*
 * Carries StorageService2.getString across suspensions, keeping the resume point in label, a
 * Preferences key and the latest resumed value. invokeSuspend stores the result, sets the sign bit
 * of label and re-enters getString with null and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.Continuation

/**
 * Continuation state for StorageService2.getString.
 */
internal class PreferencesContinuation(val owner: StorageService2, completion: Continuation<Any?>) :
    kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var state: Any? = null
    var key: Preferences.Key<*>? = null
    var value: Any? = null
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.value = result.value
        label = label or Int.MIN_VALUE
        return owner.getString(null, this)
    }
}
