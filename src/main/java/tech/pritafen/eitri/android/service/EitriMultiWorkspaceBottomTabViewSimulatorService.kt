/*
 * Builds a bottom-tab view from a simulation definition and starts it on the main thread. Each app
 * in the definition becomes a TabViewItem whose RunInput carries the app slug and its init params.
 * The tab UI comes from BottomTabProvider, using the host's simulation view provider. It is
 * wrapped with the items in a TabViewInput and run by an EitriBottomTabView built over the given
 * machine and a new stack for it.
 */
package tech.pritafen.eitri.android.service

import com.google.gson.JsonObject
import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.internal.BottomTabProvider

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.customNavigation.EitriBottomTabView
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.publicModels.TabViewInput
import tech.pritafen.eitri.android.publicModels.TabViewItem
import tech.pritafen.eitri.android.publicModels.TabViewLayout
import tech.pritafen.eitri.android.service.model.EitriBottomTabViewSimulation
import tech.pritafen.eitri.android.utils.EitriAppUrlResolver
import tech.pritafen.eitri.android.utils.toJsonOrgObject

class EitriMultiWorkspaceBottomTabViewSimulatorService {

    suspend fun runSimulation(
        simulationDefinition: EitriBottomTabViewSimulation,
        context: Context,
        eitriMachine: EitriMachine
    ) {
        // Creating and running the tab view happen on the main dispatcher, and the caller stays
        // suspended until run returns.
        withContext(Dispatchers.Main) {
            val eitriBottomTabViewController = EitriBottomTabView(eitriMachine, EitriMachineStack(eitriMachine))
            val eitriApps = ArrayList<TabViewItem>()

            // A null app list gives an empty tab array. Tabs keep the definition's order.
            for (eitriApp in simulationDefinition.eitriApps.orEmpty()) {

                // The JSON object form wins when both forms are set. The string form is used only
                // when it is absent. If the string cannot be converted, the tab gets null params.
                val initParams: JSONObject? = let {
                    val rawInitParams: JsonObject? = eitriApp.initParams
                    val rawInitializationParams: String? = eitriApp.initializationParams

                    when {
                        rawInitParams != null -> rawInitParams.toJsonOrgObject()
                        rawInitializationParams != null -> EitriAppUrlResolver.convertStringInitParamsToJson(rawInitializationParams)
                            ?.toJsonOrgObject()

                        else -> null
                    }
                }

                eitriApps.add(
                    TabViewItem(
                        RunInput(
                            context,
                            null,
                            eitriApp.slug,
                            initParams
                        )
                    )
                )
            }

            // The host's tab UI for the simulation, or the built-in tab bar with one title per
            // app, in the same order as eitriApps.
            val tabUi = BottomTabProvider().resolveTabUi(
                simulationDefinition,
                eitriMachine.superApp.bottomTabSimulationViewProvider
            ) as EitriCustomAbstractTabUI

            // The no-animation flag is passed along with the layout and items.
            val input =
                TabViewInput(
                    TabViewLayout(tabUi),
                    eitriApps.toTypedArray(),
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                )

            eitriBottomTabViewController.run(input)
        }
    }
}
