/*
 * Holds one bottom-tab app's slug, workspaceId and title, each nullable.
 */
package tech.pritafen.eitri.android.publicModels

data class BottomTabSimulationApp(val slug: String?, val workspaceId: String?, val title: String?)
