/*
 * Turns each app in the simulation into a tab item whose run input carries the context, workspace
 * id, slug and optional start parameters. It then resolves the tab UI through the provider and the
 * optional suspend callback, and runs the bottom tab view with the items. Items keep the order of
 * simulation.eitriApps, and a null list gives a view with no items.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context

import org.json.JSONObject

import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.customNavigation.EitriBottomTabView
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.publicModels.BottomTabSimulation
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.publicModels.TabViewInput
import tech.pritafen.eitri.android.publicModels.TabViewItem
import tech.pritafen.eitri.android.publicModels.TabViewLayout
import tech.pritafen.eitri.android.service.model.EitriBottomTabViewSimulation
import tech.pritafen.eitri.android.utils.QueryStringParser

/** Bottom tab navigation setup */
internal class BottomTabSetup(
    private val machine: EitriMachine,
    private val stack: EitriMachineStack,
    private val simulation: EitriBottomTabViewSimulation,
    private val context: Context,
    private val provider: BottomTabProvider,
    private val uiCallback: (suspend (BottomTabSimulation) -> EitriCustomAbstractTabUI?)?
) {
    suspend fun build() {
        val view = EitriBottomTabView(machine, stack)
        val itemList = mutableListOf<TabViewItem>()

        simulation.eitriApps?.forEach { eitriApp ->
            val params = if (eitriApp.initParams != null) {
                // Serialising and re-parsing yields a new JSONObject from whatever initParams
                // holds; a toString that is not valid JSON throws JSONException out of build.
                JSONObject(eitriApp.initParams!!.toString())
            } else if (eitriApp.initializationParams != null) {
                // The query-string form is parsed into a JSON object and copied the same way; if
                // the parser returns null, params stays null and the tab still gets an item.
                val qsParams = eitriApp.initializationParams?.let { QueryStringParser.parseQueryToJsonObject(it) }
                qsParams?.let {
                    JSONObject(it.toString())
                }
            } else {
                null
            }

            itemList.add(
                TabViewItem(
                    eitriAppLoaderInput = RunInput(
                        context,
                        eitriApp.workspaceId,
                        eitriApp.slug,
                        params
                    )
                )
            )
        }

        // The tab UI is resolved only after every item is built, and the simulation and the
        // optional callback are both passed through unchanged.
        val tabUI = provider.resolveTabUi(simulation, uiCallback)

        view.run(
            input = TabViewInput(
                tabUI = TabViewLayout(tabUI),
                items = itemList.toTypedArray(),
                hideViewAfter = 65536
            )
        )
    }
}
