/*
 * Lists the two kinds of file a picker can be asked for.
 */
package tech.pritafen.eitri.android.service.model

enum class FilePickerType { IMAGE, DOCUMENT }
