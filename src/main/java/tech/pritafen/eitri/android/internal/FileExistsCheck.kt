/*
 * Reports whether the wrapped File exists by delegating to File.exists.
 */
package tech.pritafen.eitri.android.internal

import java.io.File

/** File existence check */
internal class FileExistsCheck(
    private val file: File
) {
    fun exists(): Boolean = file.exists()
}
