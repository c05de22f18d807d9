/*
 * Gives the current activity's navigation bar light icons, which suit a dark bar, through
 * WindowCompat. It does nothing when no activity or window is present.
 */
package tech.pritafen.eitri.android.internal

import androidx.core.view.WindowCompat
import tech.pritafen.eitri.android.service.SuperAppService

class NavigationBarAppearanceJob(private val service: SuperAppService) {

    suspend operator fun invoke() {
        val instance = service.getSuperAppInstance()
        val context = MachineRegistry.getOrCreate(instance.instanceId)
        context.currentActivity.get()?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightNavigationBars = false
            }
        }
    }

}
