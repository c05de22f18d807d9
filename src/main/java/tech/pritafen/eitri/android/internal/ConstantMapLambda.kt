/*
 * Suspend callable that returns the map it was constructed with.
 */
package tech.pritafen.eitri.android.internal

class ConstantMapLambda(private val map: Map<*, *>) {
    suspend operator fun invoke(): Map<*, *> {
        return map
    }
}
