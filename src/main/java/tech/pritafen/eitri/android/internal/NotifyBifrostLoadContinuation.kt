/*
 * Stops the loading state on the machine context's current fragment. It returns Unit when a
 * fragment is set and null when none is.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.SuperAppService

internal class NotifyBifrostLoadContinuation(
    private val service: SuperAppService
) {
    // Returns null when the host has already been released
    internal suspend fun notifyBifrostLoad(): Unit? {
        val instance = this.service.getSuperApp()
        return instance.getEitriMachineContext().currentFragment?.let {
            it.stopLoading("notifyBifrostLoad")
            Unit
        }
    }
}
