/*
 * All three fields are nullable; fileExtension is an Array, so generated equality compares it by
 * reference.
 */
package tech.pritafen.eitri.android.service.model

data class OpenFilePickerInput(
    val fileExtension: Array<String>?,
    val maxSize: Int?,
    val allowsMultipleSelection: Boolean?
)
