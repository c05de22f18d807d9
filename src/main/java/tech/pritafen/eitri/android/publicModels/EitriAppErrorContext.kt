package tech.pritafen.eitri.android.publicModels

/** Context of an Eitri app error: the app's slug and whether it is running as a frame. */
data class EitriAppErrorContext(
    val slug: String,
    val runningAsFrame: Boolean
)
