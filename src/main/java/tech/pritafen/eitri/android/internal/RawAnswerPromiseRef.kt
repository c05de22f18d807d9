/*
 * Function object that forwards a promise id, value and success flag to the receiver's
 * rawAnswerPromise.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.EitriAppMessageProcessor

class RawAnswerPromiseRef(
    private val receiver: EitriAppMessageProcessor
) : (String, String, Boolean) -> Unit {
    override fun invoke(promiseId: String, value: String, success: Boolean) {
        receiver.rawAnswerPromise(promiseId, value, success)
    }
}
