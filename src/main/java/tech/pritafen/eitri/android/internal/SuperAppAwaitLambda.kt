package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.EitriMachine

/**
 * Suspend lambda that waits for the machine's SuperApp instance to become available
 * and returns the awaited value.
 */
class SuperAppAwaitLambda(
    private val machine: EitriMachine
) {
    /**
     * Suspends the caller until ready is completed.
     */
    suspend operator fun invoke() = machine.superApp.ready.await()
}
