/*
 * Combines two X509 trust managers. A server chain passes if the custom manager accepts it, and
 * otherwise falls back to the system manager. Client chains are checked by the system manager
 * only. The accepted issuers are the union of both managers' lists.
 */
package tech.pritafen.eitri.android.internal;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import kotlin.collections.ArraysKt;

public final class PinnedTrustManager implements X509TrustManager {

   public final X509TrustManager customTrustManager;
    
    public final X509TrustManager systemTrustManager;

   @Override
   public void checkClientTrusted( X509Certificate[] chain, String authType) throws CertificateException {
    systemTrustManager.checkClientTrusted(chain, authType);
   }

   // Accepts the chain if either the custom CA store or the system store trusts it.
   @Override
   public void checkServerTrusted( X509Certificate[] chain,  String authType) {
      try {
         // The custom manager is tried first. A chain it accepts never reaches the system check,
         // and its rejection exception is discarded.
         this.customTrustManager.checkServerTrusted(chain, authType);
         Log.d("CertPinService", "Certificate validated using custom CA trust store");
      } catch (Exception e) {
        try {
            this.systemTrustManager.checkServerTrusted(chain, authType);
            Log.d("CertPinService", "Certificate validated using system CA trust store");
        } catch (Exception e1) {
            Log.e("CertPinService", "Certificate validation failed with both custom and system trust managers");
            // Only the system manager's exception reaches the caller, rethrown without wrapping,
            // so validation fails with that error.
            throw rethrow(e1);
        }
      }


   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      X509Certificate[] arr1 = this.customTrustManager.getAcceptedIssuers();
      // A null issuer array from either manager counts as empty. The result lists the custom
      // issuers first, then the system issuers.
      arr1 = arr1 != null ? arr1 : new X509Certificate[0];
      X509Certificate[] arr2 = this.systemTrustManager.getAcceptedIssuers();
      arr2 = arr2 != null ? arr2 : new X509Certificate[0];
      return ArraysKt.plus(arr1, arr2);
   }

   public PinnedTrustManager( X509TrustManager customTrustManager,  X509TrustManager systemTrustManager) {
      super();
      this.customTrustManager = customTrustManager;
      this.systemTrustManager = systemTrustManager;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
