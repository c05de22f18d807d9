/*
 * This holds the run input and resume value for SuperAppController.runEitriApp.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.models.InternalRunInput

internal class RecoverContinuation(val owner: SuperAppController) {
    var label = 0
    var runInput: InternalRunInput? = null
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // This sets the highest bit of label, then calls runEitriApp with null and returns its
        // value.
        label = label or Int.MIN_VALUE
        return owner.runEitriApp(null)
    }
}
