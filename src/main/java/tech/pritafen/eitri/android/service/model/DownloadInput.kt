/*
 * Download request: source url, optional HttpConfig, target fileName, and shared defaulting to
 * false.
 */
package tech.pritafen.eitri.android.service.model

data class DownloadInput(
    val url: String,
    val httpConfig: HttpConfig?,
    val fileName: String,
    val shared: Boolean = false,
)
