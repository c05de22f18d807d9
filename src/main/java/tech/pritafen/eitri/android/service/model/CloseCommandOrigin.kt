package tech.pritafen.eitri.android.service.model

/** Indica quem disparou a ação de fechar a miniapp Eitri (native app, etc.). */
enum class CloseCommandOrigin {
    EITRI_APP,
    /**
     * Default origin in CloseEitriAppOptions when no origin is passed.
     */
    NATIVE_APP
}
