/*
 * Pairs one domain with its public key hashes, each exposed through a getter that returns the
 * private field.
 */
package tech.pritafen.eitri.android.publicModels

data class CertificatePinningDomain(
    private val domain: String,
    private val publicKeyHashes: Array<String>,
) {
    fun getDomain() = domain
    fun getPublicKeyHashes() = publicKeyHashes
}
