/*
 * Adapts an EitriMachine to a two-argument function forwarding each call to notifyCurrentEitriApp.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.EitriMachine

class NotifyCurrentEitriAppReference(private val machine: EitriMachine): (String, Any?) -> Unit  {
    override fun invoke(p1: String, p2: Any?) {
        machine.notifyCurrentEitriApp(p1, p2)
    }
}
