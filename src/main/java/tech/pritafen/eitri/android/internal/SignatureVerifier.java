/*
 * Checks that a message was signed by the holder of an EC key. The Base64 signature is decoded,
 * the PEM text is stripped to its Base64 body and parsed as an X.509 public key, and a
 * SHA256withECDSA check is run over the UTF-8 bytes of the message.
 */
package tech.pritafen.eitri.android.internal;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kotlin.text.Charsets;
import kotlin.text.Regex;

public abstract class SignatureVerifier {
   // Verifies a Base64 SHA256withECDSA signature of the message against a PEM EC public key
   public static boolean verifySignature(String message, String signatureText, String publicKeyText) {
      try {
         Charset charset = Charsets.UTF_8;
         byte[] signatureBytes = signatureText.getBytes(charset);
         byte[] signature = Base64.decode(signatureBytes, Base64.DEFAULT);
         // The pattern does not cross newlines, so only the marker lines are removed. The line
         // breaks left behind are skipped by Base64 decoding.
         String publicKeyPEM = (new Regex("-----BEGIN.*")).replace(publicKeyText, "");
         publicKeyPEM = (new Regex("-----END.*")).replace(publicKeyPEM, "");
         byte[] publicKeyDecoded = Base64.decode(publicKeyPEM, Base64.DEFAULT);
         X509EncodedKeySpec keySpecPublic = new X509EncodedKeySpec(publicKeyDecoded);
         // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an EC key. Any other key
         // format fails in generatePublic.
         KeyFactory factory = KeyFactory.getInstance("EC");
         PublicKey publicKey = factory.generatePublic(keySpecPublic);
         Signature sign = Signature.getInstance("SHA256withECDSA");
         sign.initVerify(publicKey);
         byte[] messageBytes = message.getBytes(charset);
         sign.update(messageBytes);
         // A well-formed signature that does not match returns false. Malformed Base64, a bad key
         // or a badly encoded signature throws instead.
         return sign.verify(signature);
      } catch (Throwable throwable) {
         // Every failure, checked or not, reaches the caller as the original throwable rather than
         // wrapped.
         throw sneakyThrow(throwable);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so nothing is checked here. The return type only lets
      // callers write throw in front of the call.
      throw (T) thrown;
   }
}
