/*
 * Holds the suspended state of CameraPictureTaker.takePicture between resumptions. The fields
 * carry that call's working values across a suspension, and invokeSuspend re-enters the call with
 * this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import tech.pritafen.eitri.android.service.model.CameraTakePictureInput

/**
 * Continuation state for [CameraPictureTaker.takePicture].
 */
class CameraCaptureContinuation(
    val owner: CameraPictureTaker,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var input: CameraTakePictureInput? = null
    var resultHolder: ActivityHost? = null
    var data: Any? = null
    var uri: Uri? = null
    var scale: Float = 0f
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR with Int.MIN_VALUE sets only the sign bit and keeps the low bits, so label 1 becomes
        // Int.MIN_VALUE + 1. The call below passes null for the input, so these fields are the
        // only state it carries back.
        this.label = this.label or Int.MIN_VALUE
        return this.owner.takePicture(null, this as Continuation<Unit>)
    }
}
