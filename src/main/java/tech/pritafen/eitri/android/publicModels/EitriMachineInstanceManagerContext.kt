/*
 * Pairs the main EitriMachine with its stack; EitriMachineInstanceManager keeps one such instance
 * as its shared context.
 */
package tech.pritafen.eitri.android.publicModels

import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.customNavigation.EitriMachineStack

data class EitriMachineInstanceManagerContext(
    var mainMachine: EitriMachine,
    var mainStack: EitriMachineStack,
)
