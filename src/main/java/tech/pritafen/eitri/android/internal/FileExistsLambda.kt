/*
 * Checks whether a file exists, moving the blocking disk check onto the IO dispatcher.
 */
package tech.pritafen.eitri.android.internal

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun File.fileExists(): Boolean = withContext(Dispatchers.IO) { exists() }
