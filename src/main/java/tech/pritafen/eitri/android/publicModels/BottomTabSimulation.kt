/*
 * Pairs simulated bottom-tab apps with an optional JSON layout object.
 */
package tech.pritafen.eitri.android.publicModels

import org.json.JSONObject

data class BottomTabSimulation(val eitriApps: List<BottomTabSimulationApp>, val layout: JSONObject?)
