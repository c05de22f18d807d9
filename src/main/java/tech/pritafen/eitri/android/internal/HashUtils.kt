/*
 * Derives a fixed-length lowercase hex string from the SHA-256 digest of a string's UTF-8 bytes.
 */
package tech.pritafen.eitri.android.internal

import java.security.MessageDigest

object HashUtils {

    fun Byte.toHex(): CharSequence = "%02x".format(this)

    fun sha256Short(str: String): String {
        val bytes = str.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256")
        // The 32-byte digest becomes 64 hex characters, and take(32) keeps the first 32, which
        // cover the first 16 digest bytes.
        return digest.digest(bytes).joinToString("") { it.toHex() }.take(32)
    }
}
