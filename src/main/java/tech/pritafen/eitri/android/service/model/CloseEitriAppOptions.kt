package tech.pritafen.eitri.android.service.model

/**
 * Parâmetros para o fecho do Eitri.
 *
 * - [origin] — quem está pedindo. Por padrão [CloseCommandOrigin.NATIVE_APP].
 */
data class CloseEitriAppOptions(
    val closeStack: Boolean?,
    val resetStack: Boolean? = null,
    val origin: CloseCommandOrigin = CloseCommandOrigin.NATIVE_APP,
)
