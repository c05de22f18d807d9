package tech.pritafen.eitri.android.internal;

import android.content.Context;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

import kotlin.text.Charsets;

/**
 * AEAD (AES-256-GCM) storage cipher backed by Google Tink.
 *
 * <p>The keyset is kept in shared preferences, wrapped by a master key
 * in the AndroidKeyStore — see `getAead`. Each value is bound to an AAD
 * that includes the given key name.
 */
public final class StorageCipher {
    /**
     * Only one instance is intended. The Aead lives in a static field, so every instance would
     * share it anyway.
     */
    public static final StorageCipher INSTANCE = new StorageCipher();



    private static final String MASTER_KEYSET_PREF = "master_keyset";
    private static final String PREF_FILE = "tink_prefs";
    private static final String MASTER_KEY_URI = "android-keystore://master_key";

    /**
     * volatile so the unlocked first read in getAead sees a fully built Aead.
     */
    public static volatile Aead AEAD;

    /**
     * Encrypts `plaintext` with AES-256-GCM. The key name is folded into
     * the AAD so ciphertext bytes can't be copied between keys.
     */
    public final byte[] encrypt( String plaintext,
                           String keyNamePrefixed,
                           Context context) {
        Aead aead = getAead(context);
        // The same prefix and key name must be passed to decrypt. Renaming a key leaves its stored
        // values undecryptable.
        byte[] aad = ("eitri_storage:" + keyNamePrefixed)
                .getBytes(Charsets.UTF_8);
        try {
            // Tink AES-GCM uses a fresh random nonce per call, so equal plaintexts encrypt to
            // different bytes.
            return aead.encrypt(plaintext.getBytes(Charsets.UTF_8), aad);
        } catch (GeneralSecurityException e) {
            throw rethrow(e);
        }
    }

    /**
     * Reverses [encrypt]. Throws on tampered ciphertext, AAD mismatch, or
     * any key error.
     */
    public final String decrypt( byte[] ciphertext,
                           String keyNamePrefixed,
                           Context context) {
        Aead aead = getAead(context);
        byte[] aad = ("eitri_storage:" + keyNamePrefixed)
                .getBytes(Charsets.UTF_8);
        try {
            // A wrong key name, altered bytes or a different keyset all end here as
            // GeneralSecurityException.
            byte[] plaintext = aead.decrypt(ciphertext, aad);
            return new String(plaintext, Charsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw rethrow(e);
        }
    }

    /** Lazy-init AEAD; single instance per process. */
    public final Aead getAead( Context context) {
        // Double-checked locking: a lock-free fast path, then a re-check under the lock.
        Aead cached = AEAD;
        if (cached != null) return cached;
        synchronized (this) {
            Aead again = AEAD;
            if (again != null) return again;
            try {
                // AEAD key types must be registered before the keyset is read or generated.
                AeadConfig.register();
                // The keyset is stored under master_keyset in the tink_prefs file and is generated
                // as AES256_GCM on first use. The application context avoids holding an activity.
                KeysetHandle handle = new AndroidKeysetManager.Builder()
                        .withSharedPref(context.getApplicationContext(),
                                MASTER_KEYSET_PREF, PREF_FILE)
                        .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                        .withMasterKeyUri(MASTER_KEY_URI)
                        .build()
                        .getKeysetHandle();
                Aead fresh = handle.getPrimitive(RegistryConfiguration.get(), Aead.class);
                AEAD = fresh;
                return fresh;
            } catch (GeneralSecurityException | IOException e) {
                // A failure leaves AEAD null, so the next call retries the whole setup.
                throw rethrow(e);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
