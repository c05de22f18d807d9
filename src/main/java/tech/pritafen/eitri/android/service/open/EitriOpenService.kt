package tech.pritafen.eitri.android.service.open

import java.lang.ref.WeakReference

import tech.pritafen.eitri.android.SuperApp

open class EitriOpenService {
    internal var superApp: WeakReference<SuperApp>? = null
    internal fun requireSuperApp(): SuperApp {
        // Throws when superApp was never set or the SuperApp was garbage-collected.
        return superApp?.get() ?: throw Exception("invalid.eitri.machine")
    }
}
