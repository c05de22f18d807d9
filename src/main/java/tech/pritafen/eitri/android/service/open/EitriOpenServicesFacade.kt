package tech.pritafen.eitri.android.service.open

import tech.pritafen.eitri.android.SuperApp

class EitriOpenServicesFacade(
    val biometricService: OpenBiometricService
) {

    companion object {
        /**
         * Every service built here shares this SuperApp, and each holds it weakly.
         */
        internal fun make(superApp: SuperApp): EitriOpenServicesFacade {
            return EitriOpenServicesFacade(
                biometricService = OpenBiometricService.make(superApp)
            )
        }
    }
}
