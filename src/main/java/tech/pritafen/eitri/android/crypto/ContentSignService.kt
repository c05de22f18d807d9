/*
 * Signs text with an EC private key using SHA256withECDSA and checks such signatures against an EC
 * public key. The String overloads take PEM-style or bare Base64 key text, strip the BEGIN/END
 * marker lines, decode the Base64 into PKCS#8 (private) or X.509 (public) bytes and build keys
 * with an EC KeyFactory, then delegate to the key-object overloads. Text is always turned into
 * UTF-8 bytes before signing or verifying, so a signature only validates against the exact same
 * string.
 */
package tech.pritafen.eitri.android.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

class ContentSignService {
    fun sign(text: String, privateKey: String): String {
        // Base64.DEFAULT wraps long output with line breaks, and trim removes only the outer
        // whitespace, so a signature longer than one line still carries an inner newline.
        return Base64.encodeToString(
            this.sign(
                text,
                this.convertPrivateKey(privateKey)
            ), Base64.DEFAULT
        ).trim()
    }

    fun sign(text: String, privateKey: PrivateKey): ByteArray {
        val signer = Signature.getInstance(signatureAlgorithm)
        signer.initSign(privateKey)
        signer.update(
            text.toByteArray(
                Charsets.UTF_8
            )
        )
        return signer.sign()
    }

    fun validate(text: String, signature: String, publicKey: String): Boolean {
        return this.validate(
            text,
            signature.toByteArray(Charsets.UTF_8).let {
                // Base64.DEFAULT decoding skips line breaks, so a string produced by the String
                // sign overload decodes back to the same signature bytes.
                Base64.decode(
                    it,
                    Base64.DEFAULT
                )
            },
            this.convertPublicKey(publicKey)
        )
    }

    fun validate(text: String, signature: ByteArray, publicKey: PublicKey): Boolean {
        val verifier = Signature.getInstance(signatureAlgorithm)
        verifier.initVerify(publicKey)
        verifier.update(
            text.toByteArray(
                Charsets.UTF_8
            )
        )
        // A mismatch returns false, but signature bytes that are not a valid ECDSA encoding can
        // make verify throw SignatureException instead.
        return verifier.verify(signature)
    }

    private fun convertPrivateKey(privateKeyString: String): PrivateKey {
        val candidateKey = this.cleanKeyStr(privateKeyString)
        val encodedBytes = Base64.decode(candidateKey, Base64.DEFAULT)
        val keySpec = PKCS8EncodedKeySpec(encodedBytes)

        val keyFactory: KeyFactory = KeyFactory.getInstance(keyFactoryAlgorithm)
        return keyFactory.generatePrivate(keySpec)
    }

    private fun convertPublicKey(publicKeyString: String): PublicKey {
        val candidateKey = this.cleanKeyStr(publicKeyString)
        val encodedBytes = Base64.decode(candidateKey, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(encodedBytes)

        val keyFactory: KeyFactory = KeyFactory.getInstance(keyFactoryAlgorithm)
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Each regex removes a marker from "-----" to the end of its line, because "." does not match
     * a newline. The Base64 body and its line breaks remain, and the decoder skips those breaks.
     */
    private fun cleanKeyStr(candidate: String): String {
        return candidate
            .replace(Regex("-----BEGIN.*"), "")
            .replace(Regex("-----END.*"), "")
    }
}

private const val signatureAlgorithm = "SHA256withECDSA"
private const val keyFactoryAlgorithm = "EC"
