/*
 * Two levels an Eitri machine can be placed at: ROOT or INNER.
 */
package tech.pritafen.eitri.android.customNavigation

enum class EitriMachineLevel {
    ROOT,
    INNER,
}
