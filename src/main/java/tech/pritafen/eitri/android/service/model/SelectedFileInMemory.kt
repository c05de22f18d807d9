/*
 * Pairs a file id and file name with the Android Uri that locates the file.
 */
package tech.pritafen.eitri.android.service.model

import android.net.Uri

data class SelectedFileInMemory(
    val fileId: String,
    val fileName: String,
    val url: Uri
)
