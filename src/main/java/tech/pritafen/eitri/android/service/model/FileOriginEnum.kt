/*
 * Names where a file came from, each entry carrying a string value.
 */
package tech.pritafen.eitri.android.service.model

enum class FileOriginEnum(val value: String) {
    IO("IO"),
    PICKER("PICKER"),
    ;

    companion object {
        /**
         * Matches case-sensitively on value and returns null when no entry matches.
         */
        fun fromValue(value: String): FileOriginEnum? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
