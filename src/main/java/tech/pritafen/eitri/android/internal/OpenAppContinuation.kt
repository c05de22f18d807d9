@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl
import tech.pritafen.eitri.android.models.OpenEitriAppIntent

/**
 * Continuation state for [EitriAppPlayerService.loadPublishedInput].
 */
class OpenAppContinuation(
    val owner: EitriAppPlayerService,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    /**
     * intent and appId keep loadPublishedInput's locals across suspension.
     */
    var intent: OpenEitriAppIntent? = null
    var appId: String? = null
    var result: Any? = null
    var label: Int = 0

    /**
     * Resumes loadPublishedInput with this object as its continuation.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit of label marks this continuation as resumed.
        this.label = this.label or Int.MIN_VALUE
        return this.owner.loadPublishedInput(null, this)
    }
}
