package tech.pritafen.eitri.android.service.open

import java.lang.ref.WeakReference

import tech.pritafen.eitri.android.internal.MachineLoader

open class EitriOpenService {
    internal var superApp: WeakReference<MachineLoader>? = null
    internal fun requireSuperApp(): MachineLoader {
        // Throws when superApp was never set or the MachineLoader was garbage-collected.
        return superApp?.get() ?: throw Exception("invalid.eitri.machine")
    }
}
