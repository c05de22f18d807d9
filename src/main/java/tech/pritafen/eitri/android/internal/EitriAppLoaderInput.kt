/*
 * Bundles the inputs for one app load as immutable values: bootstrap URL, optional cookie and
 * theme, open type, banner flag, owning machine instance and context, and a start delay.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.publicModels.ThemeConfig

internal data class EitriAppLoaderInput(
    val bootstrapUrl: String,
    val albCookie: String?,
    val theme: ThemeConfig?,
    val openType: EitriAppOpenType? = null,
    val showWorkspaceBanner: Boolean = false,
    val EITRI_MACHINE_INSTANCE_ID: String,
    val eitriAppContext: EitriAppContext,
    val initialDelay: Long = 0,
)
