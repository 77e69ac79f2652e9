/*
 * Keeps the session token encrypted in the "session" preferences, using an AES-GCM key held in
 * Android Keystore under a fixed alias. key creates that key on first use and reuses it
 * afterwards. save encrypts with a fresh IV and stores the IV and ciphertext together. read
 * reverses this and clears the entry when it cannot be decrypted, and clear removes the entry.
 */
package ru.landarex.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TokenStore {
    private static final String ALIAS = "landarex-session-v1";

    /**
     * The key is generated inside the keystore once per alias; later calls return a handle to the
     * same key.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    static void save(Context context, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a random one, read back with getIV; each save gets
        // a new IV.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Stored as "<iv>:<ciphertext>", both Base64.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        // A failed commit becomes an IOException, so login fails instead of keeping a token that
        // would not survive a restart.
        if (!context
                .getSharedPreferences("session", Context.MODE_PRIVATE)
                .edit()
                .putString("token", stored)
                .commit()) {
            throw new IOException("storage");
        }
    }

    static String read(Context context) {
        try {
            String stored = context
                    .getSharedPreferences("session", Context.MODE_PRIVATE)
                    .getString("token", "");
            if (stored.isEmpty())
                return "";
            // Base64 never produces ':', so a well-formed entry splits into exactly the IV and the
            // ciphertext.
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit GCM tag makes doFinal throw if the data was altered or the key changed.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                    128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Any failure (malformed entry, missing key, tag mismatch) removes the entry and
            // returns "", so the app starts signed out instead of failing on the same data at
            // every launch.
            clear(context);
            return "";
        }
    }

    /**
     * commit is synchronous, so the token is gone before the caller continues.
     */
    static void clear(Context context) {
        context
                .getSharedPreferences("session", Context.MODE_PRIVATE)
                .edit()
                .remove("token")
                .commit();
    }
}
