/*
 * Wraps an array of CertificatePinningDomain entries, read back through getUrls().
 */
package tech.pritafen.eitri.android.publicModels

data class CertificatePinningConfig(private val urls: Array<CertificatePinningDomain>) {
    fun getUrls() = urls
}
