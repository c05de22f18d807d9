/*
 * Names the supported environments, each tied to its lowercase string value.
 */
package tech.pritafen.eitri.android.service

enum class EnvNames(val value: String) {
    LOCAL("local"),
    STAGING("staging"),
    PRODUCTION("production");
}
