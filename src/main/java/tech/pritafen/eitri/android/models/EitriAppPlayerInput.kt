/*
 * Bundles the inputs needed to start a player: open mode, URI, cookie, app context, optional
 * theme, tab simulation and intent flags.
 */
package tech.pritafen.eitri.android.models

import tech.pritafen.eitri.android.publicModels.ThemeConfig
import tech.pritafen.eitri.android.service.model.EitriBottomTabViewSimulation

data class EitriAppPlayerInput(
    val openType: EitriAppOpenType,
    val uri: String,
    val albCookie: String? = "",
    val eitriAppContext: EitriAppContext,
    val theme: ThemeConfig? = null,
    val bottomTabViewSimulation: EitriBottomTabViewSimulation? = null,
    val intentFlags: Int? = null,
    val initialDelay: Long = 0,
)
