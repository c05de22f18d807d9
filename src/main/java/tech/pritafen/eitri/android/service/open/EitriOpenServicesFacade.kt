package tech.pritafen.eitri.android.service.open

import tech.pritafen.eitri.android.internal.MachineLoader

class EitriOpenServicesFacade(
    val biometricService: OpenBiometricService
) {

    companion object {
        /**
         * Every service built here shares this MachineLoader, and each holds it weakly.
         */
        internal fun make(superApp: MachineLoader): EitriOpenServicesFacade {
            return EitriOpenServicesFacade(
                biometricService = OpenBiometricService.make(superApp)
            )
        }
    }
}
