/*
 * Carries what a loader fragment needs to start an app: the bootstrap URL, an optional cookie
 * value, theme, open type, banner flag and the machine instance id that finds its context.
 */
package tech.pritafen.eitri.android.views

import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.publicModels.ThemeConfig

data class EitriAppLoaderInput (
    val bootstrapUrl:               String,
    val albCookie:                  String? = null,
    val theme:                      ThemeConfig? = null,
    val openType:                   EitriAppOpenType? = null,
    var showWorkspaceBanner:        Boolean = false,
    val EITRI_MACHINE_INSTANCE_ID:  String,
    val eitriAppContext:            EitriAppContext
)
