/*
 * Switches the navigation bar to a light appearance on the activity currently tracked for the
 * super app instance.
 */
package tech.pritafen.eitri.android.internal

import androidx.core.view.WindowCompat
import tech.pritafen.eitri.android.service.SuperAppService

internal class LightNavigationBarSetter(
    private val service: SuperAppService,
) {
    suspend fun setLightNavigationBars() {
        val superApp = service.getSuperAppInstance()
        // If the activity reference is cleared or the activity has no window, nothing happens.
        EitriInstanceState.of(superApp.instanceId).activityRef.get()?.window?.let { window ->
            val windowInsetsController =
                WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.isAppearanceLightNavigationBars = true
        }
    }
}
