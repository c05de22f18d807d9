/*
 * Hashes UTF-8 text with SHA-256 into lowercase hex, cut to hashLength characters. The full digest
 * is 64 characters, so larger lengths change nothing.
 */
package tech.pritafen.eitri.android.crypto

import java.security.MessageDigest

class SHAUtils {
    companion object {
        fun createHashSHA256(text: String, hashLength: Int = 64): String {
            return MessageDigest.getInstance("SHA-256").digest(
                text.toByteArray(
                    Charsets.UTF_8
                )
            ).joinToString("") { byte ->
                "%02x".format(byte)
            }.take(
                hashLength
            )
        }
    }
}
