/*
 * Stores byte values in a private SharedPreferences file, each encrypted with AES-GCM under a
 * single AES key in the Android Keystore, which is created on first use. A record is Base64 of [IV
 * length byte][IV][ciphertext with tag], and the preference name is bound as associated data, so a
 * record copied under another name fails to decrypt. The public methods are synchronized on the
 * instance.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    private static final String PREFS = "jaltalia_secure_store";
    private static final String ALIAS = "jaltalia_secure_store_aes_v1";
    private final SharedPreferences prefs;
    SecureStore(Context context) { prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    synchronized void put(String key, byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key requires randomized encryption, so the cipher chooses the IV itself and it is
        // read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] aad = key.getBytes(StandardCharsets.UTF_8);
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(value);
        ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + ciphertext.length);
        buffer.put((byte) iv.length).put(iv).put(ciphertext);
        // commit writes synchronously before returning, unlike apply.
        prefs.edit().putString(key, Base64.encodeToString(buffer.array(), Base64.NO_WRAP)).commit();
    }

    synchronized byte[] get(String key) throws Exception {
        String encoded = prefs.getString(key, null);
        if (encoded == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));
        // The length byte is read unsigned. A record is rejected unless the IV length is 12 to 32
        // and at least one byte follows the IV: a length byte of 12 with 10 bytes left is
        // rejected.
        int ivLength = buffer.get() & 0xff;
        if (ivLength < 12 || ivLength > 32 || buffer.remaining() <= ivLength) {
            throw new GeneralSecurityException("invalid secure record");
        }
        byte[] iv = new byte[ivLength];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        // An altered record, a different preference name or a changed keystore key makes doFinal
        // throw instead of returning data.
        return cipher.doFinal(ciphertext);
    }

    synchronized void remove(String key) { prefs.edit().remove(key).commit(); }
    /**
     * Checks only that an entry exists; it does not decrypt, so an unreadable record still counts.
     */
    synchronized boolean contains(String key) { return prefs.contains(key); }

    /**
     * Loads the keystore on each call and generates the key only when the alias is missing: AES
     * for encrypt and decrypt, GCM, no padding, randomized encryption required.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    }
}
