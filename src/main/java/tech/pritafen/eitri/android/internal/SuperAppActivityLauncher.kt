package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.SuperAppService

class SuperAppActivityLauncher(private val service: SuperAppService) {

    /** Applies the dark status bar style to the activity currently held for the super app instance. */
    suspend fun launch() {
        val instance = service.getSuperAppInstance()
        // The instance id picks which held context is styled; the context is created if none
        // exists yet.
        ContextProvider.getOrCreateContext(instance.instanceId).activity.get().setStatusBarDark(true)
    }
}
