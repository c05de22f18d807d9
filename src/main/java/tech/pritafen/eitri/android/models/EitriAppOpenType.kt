/*
 * Lists two open modes, each paired with the lowercase string held in type.
 */
package tech.pritafen.eitri.android.models

enum class EitriAppOpenType(val type: String) {
    WORKSPACE(type = "workspace"),
    RUN(type = "run")
}
