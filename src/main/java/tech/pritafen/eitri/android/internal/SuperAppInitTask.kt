package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.SuperAppService

/**
 * Task: applies the status-bar appearance to the activity bound to the
 * [SuperAppService]'s Super App instance.
 */
internal class SuperAppInitTask(
    private val service: SuperAppService,
) {
    /**
     * Creates the Super App's context if missing; the activity comes from a reference that may
     * already be cleared.
     */
    fun run() {
        val superApp = service.valueOfSuperApp
        WindowUtils.setStatusBarDark(
            MachineStateRecovery.getOrCreateContext(superApp.instanceId).activityRef.get(),
            false
        )
    }
}
