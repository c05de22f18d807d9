/*
 * Closes the machine instance's event bridge service, skipping it when either is null.
 */
package tech.pritafen.eitri.android.internal

internal suspend fun CloseFunctionHost.closeFunctionCoroutine() {
    machineInstance.eventBridge?.service?.close()
}
