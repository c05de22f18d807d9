/*
 * Groups what a shared method receives: its JSON data and slug, an Android UI context,
 * open-service access, the executing app, an event bus and an optional caller machine id.
 */
package tech.pritafen.eitri.android.publicModels

import android.content.Context
import org.json.JSONObject
import tech.pritafen.eitri.android.service.open.EitriOpenServicesFacade

data class SharedMethodParams(
    val data: JSONObject,
    val slug: String,
    val androidUIContext: Context,
    val openServices: EitriOpenServicesFacade,
    val eitriAppExecutingMethod: EitriAppExecutingMethod,
    val eventBus: SharedMethodEventBus,
    val callerEitriMachineInstanceId: String? = null
)
