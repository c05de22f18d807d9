package tech.pritafen.eitri.android.internal

import android.util.Log
import java.util.concurrent.CancellationException
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.publicModels.BottomTabSimulation
import tech.pritafen.eitri.android.service.model.EitriBottomTabViewSimulation

/**
 * Builds the tab ui for a simulated bottom tab.
 *
 * Delegates to the supplied `bottomTabSimulationViewProvider` when the tab has a
 * `layoutSpec`, otherwise falls back to [CustomBottomTabUI] with the titles of the tab's apps.
 */
internal class BottomTabProvider() {

    /**
     * Returns the override's ui only when an override exists, the tab has a layoutSpec and the
     * override returns non-null. Every other case builds CustomBottomTabUI.
     */
    suspend fun resolveTabUi(
        tab: EitriBottomTabViewSimulation,
        override: (suspend (BottomTabSimulation) -> EitriCustomAbstractTabUI?)?,
    ): Any {
        override?.let {
            if (tab.hasLayoutSpec()) {
                val providerUi: EitriCustomAbstractTabUI? = provideTabView(tab, it)
                if (providerUi != null) {
                    return providerUi
                }
            }
        }
        val eitriApps = tab.eitriApps ?: emptyList()
        // Gives one title per app, in order, so the list size always matches the app count. Each
        // title falls back from title to slug to workspaceId, then to an empty string.
        val list = eitriApps.map { it.title ?: it.slug ?: it.workspaceId ?: "" }
        return CustomBottomTabUI().apply {
            tabTitles = list
        }
    }

    /**
     * Asks the provider to render the view for [tab]. Returns null if the provider throws or
     * returns null; the caller then falls back to [CustomBottomTabUI].
     */
    private suspend fun provideTabView(
        tab: EitriBottomTabViewSimulation,
        provider: suspend (BottomTabSimulation) -> EitriCustomAbstractTabUI?,
    ): EitriCustomAbstractTabUI? {
        return try {
            provider(tab.toPublicModel())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.w("MultiWorkspaceSimulator", "bottomTabSimulationViewProvider.error", cause)
            null
        }
    }
}
