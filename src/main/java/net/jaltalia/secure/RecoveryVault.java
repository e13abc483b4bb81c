/*
 * Keeps the 32-byte wallet seed in SecureStore under one key and uses it to back up and restore an
 * encrypted snapshot of the wallet, agreement keys, contacts and history through the server. The
 * seed yields two values: a recovery id (SHA-256 over a fixed label plus the seed, hex-encoded)
 * that names the server record, and an AES-GCM key from HKDF with a fresh random salt on each
 * upload. Upload builds a JSON package, gzips it, encrypts it with the id as associated data and
 * posts it. Restore fetches by id, reverses those steps, checks the wallet address and hands each
 * part back to its owner. Seeds and derived keys are zero-filled in finally blocks.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class RecoveryVault {
    /**
     * Store key for the seed; every method here that reads or writes the seed uses it.
     */
    private static final String SECRET_KEY = "vix_recovery_entropy_v1";
    private static final byte[] ID_LABEL = "JALTALIA-RECOVERY-ID-v1|".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KDF_INFO = "JALTALIA-RECOVERY-VAULT-v1".getBytes(StandardCharsets.US_ASCII);

    private final Context context;
    private final SecureStore store;

    RecoveryVault(Context context) {
        this.context = context.getApplicationContext();
        this.store = new SecureStore(context);
    }

    boolean hasSecret() throws Exception {
        return store.contains(SECRET_KEY);
    }

    /**
     * Rewrites the stored seed only when it is missing or differs from the wallet's, then encodes
     * the wallet's seed as a phrase. Anything other than 32 bytes is rejected before the store is
     * touched.
     */
    String ensurePhrase(VixWallet wallet) throws Exception {
        byte[] seed = wallet.exportPrivateSeed();
        try {
            if (seed.length != 32) throw new IllegalStateException("Wallet recovery seed is invalid.");
            byte[] stored = store.get(SECRET_KEY);
            try {
                if (stored == null || !Arrays.equals(stored, seed)) store.put(SECRET_KEY, seed);
            } finally {
                if (stored != null) Arrays.fill(stored, (byte) 0);
            }
            return RecoveryPhrase.encode(context, seed);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /**
     * Replaces any stored seed with the phrase's seed; a decode failure throws before anything is
     * written.
     */
    void adoptPhrase(String phrase) throws Exception {
        byte[] seed = RecoveryPhrase.decode(context, phrase);
        try { store.put(SECRET_KEY, seed); } finally { Arrays.fill(seed, (byte) 0); }
    }

    /**
     * Gives the server record name for a phrase without storing the seed.
     */
    String recoveryIdForPhrase(String phrase) throws Exception {
        byte[] seed = RecoveryPhrase.decode(context, phrase);
        try { return recoveryId(seed); } finally { Arrays.fill(seed, (byte) 0); }
    }

    void upload(ApiClient api, VixWallet wallet, CryptoBox box, ContactBook contacts,
                HistoryStore history, String deviceId) throws Exception {
        byte[] seed = wallet.exportPrivateSeed();
        if (seed == null || seed.length != 32) throw new IllegalStateException("Wallet recovery seed is unavailable.");
        // Stored before any network work, so the local copy is updated even if the upload later
        // fails.
        store.put(SECRET_KEY, seed);
        byte[] salt = new byte[32], iv = new byte[12];
        // A new salt on each upload gives a new key each time, and GCM gets a fresh 12-byte IV.
        new SecureRandom().nextBytes(salt); new SecureRandom().nextBytes(iv);
        try {
            String id = recoveryId(seed);
            byte[] snapshot = packageJson(wallet, box, contacts, history, deviceId);
            byte[] gz = gzip(snapshot);
            byte[] key = hkdf(seed, salt, KDF_INFO);
            // Binding the recovery id as associated data makes decryption fail if the ciphertext
            // is read back under a different id.
            byte[] ciphertext = encrypt(key, iv, id.getBytes(StandardCharsets.US_ASCII), gz);
            Arrays.fill(key, (byte) 0); Arrays.fill(gz, (byte) 0);
            String ciphertextB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            // The limit is on the Base64 text, about 4/3 of the ciphertext size, and the
            // ciphertext is 16 bytes longer than gz because of the 128-bit tag.
            if (ciphertextB64.length() > 11_500_000) {
                throw new IllegalStateException("Encrypted recovery history is too large for this beta vault.");
            }
            JSONObject body = new JSONObject();
            body.put("recovery_id", id); body.put("version", 1);
            body.put("ciphertext_b64", ciphertextB64);
            body.put("iv_b64", Base64.encodeToString(iv, Base64.NO_WRAP));
            body.put("salt_b64", Base64.encodeToString(salt, Base64.NO_WRAP));
            // The seed and package go out only inside the ciphertext; the body's version 1 labels
            // this envelope, not the package.
            api.post("/recovery/vault", body);
        } finally {
            Arrays.fill(seed, (byte) 0); Arrays.fill(salt, (byte) 0); Arrays.fill(iv, (byte) 0);
        }
    }

    /**
     * Three outcomes: a found record is decrypted and applied (vaultRestored true); a not-found
     * reply restores the wallet from the phrase alone (false); any other failure propagates.
     */
    RestoreResult restore(ApiClient api, String phrase, CryptoBox box, ContactBook contacts,
                          HistoryStore history) throws Exception {
        byte[] seed = RecoveryPhrase.decode(context, phrase);
        try {
            String id = recoveryId(seed);
            try {
                JSONObject record = api.getPublic("/recovery/vault/" + id);
                byte[] salt = Base64.decode(record.getString("salt_b64"), Base64.NO_WRAP);
                byte[] iv = Base64.decode(record.getString("iv_b64"), Base64.NO_WRAP);
                byte[] ciphertext = Base64.decode(record.getString("ciphertext_b64"), Base64.NO_WRAP);
                byte[] key = hkdf(seed, salt, KDF_INFO);
                // A wrong key, IV, id or altered ciphertext fails the GCM tag check here, before
                // any local state changes.
                byte[] gz = decrypt(key, iv, id.getBytes(StandardCharsets.US_ASCII), ciphertext);
                byte[] plain = gunzip(gz);
                Arrays.fill(key, (byte) 0); Arrays.fill(gz, (byte) 0);
                JSONObject payload;
                byte[] walletSeed = null;
                try {
                    payload = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                    RestoreResult result = restorePackage(payload, box, contacts, history);
                    // Packages from version 2 on carry their own wallet seed, which is stored in
                    // place of the phrase seed; version 1 packages keep the phrase seed.
                    if (payload.optInt("version", 0) >= 2 && payload.has("wallet_seed_b64")) {
                        walletSeed = b64d(payload.getString("wallet_seed_b64"));
                    }
                    // Reached only after restorePackage succeeds, so a failed restore leaves the
                    // stored seed as it was.
                    store.put(SECRET_KEY, walletSeed != null ? walletSeed : seed);
                    return result;
                } finally {
                    if (walletSeed != null) Arrays.fill(walletSeed, (byte) 0);
                    Arrays.fill(plain, (byte) 0); Arrays.fill(salt, (byte) 0);
                    Arrays.fill(iv, (byte) 0); Arrays.fill(ciphertext, (byte) 0);
                }
            } catch (IOException error) {
                // Only an IOException whose message contains this text takes the fallback; all
                // other I/O errors are rethrown.
                if (error.getMessage() != null && error.getMessage().contains("Recovery vault not found")) {
                    // No vault on the server: restore the wallet from the phrase alone,
                    // with empty contacts and history.
                    VixWallet wallet = VixWallet.restoreFromSeed(context, seed);
                    contacts.restoreRecoveryMaterial("{}".getBytes(StandardCharsets.UTF_8));
                    history.restoreRecoveryMaterial("[]".getBytes(StandardCharsets.UTF_8));
                    store.put(SECRET_KEY, seed);
                    // Device id is empty because no package supplied one.
                    return new RestoreResult(wallet.address(), "", false);
                }
                throw error;
            }
        } finally { Arrays.fill(seed, (byte) 0); }
    }

    /**
     * Builds a version 3 package with the wallet seed, public key and keyset, the agreement key
     * pair, and contact and history material, each Base64-encoded, plus address, device id and
     * creation time. Each exported array is zeroed once the JSON text has been turned into bytes.
     */
    private byte[] packageJson(VixWallet wallet, CryptoBox box, ContactBook contacts,
                               HistoryStore history, String deviceId) throws Exception {
        byte[] wallet_material = wallet.exportRecoveryMaterial();
        byte[] wallet_seed = wallet.exportPrivateSeed();
        byte[] wallet_public = wallet.exportPublicKey();
        byte[] dh_priv = box.exportAgreementPrivate(); byte[] dh_pub = box.exportAgreementPublic();
        byte[] contact_material = contacts.exportRecoveryMaterial();
        byte[] history_material = history.exportRecoveryMaterial();
        try {
            JSONObject root = new JSONObject();
            root.put("version", 3); root.put("recovery_mode", "wallet-seed");
            root.put("wallet_address", wallet.address());
            root.put("device_id", deviceId);
            root.put("wallet_seed_b64", b64(wallet_seed));
            root.put("wallet_public_b64", b64(wallet_public));
            root.put("wallet_keyset_b64", b64(wallet_material));
            root.put("agreement_private_b64", b64(dh_priv));
            root.put("agreement_public_b64", b64(dh_pub));
            root.put("contacts_b64", b64(contact_material));
            root.put("history_b64", b64(history_material));
            root.put("created_at_ms", System.currentTimeMillis());
            return root.toString().getBytes(StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(wallet_material, (byte) 0); Arrays.fill(wallet_seed, (byte) 0);
            Arrays.fill(wallet_public, (byte) 0);
            if (dh_priv != null) Arrays.fill(dh_priv, (byte) 0);
            Arrays.fill(dh_pub, (byte) 0); Arrays.fill(contact_material, (byte) 0);
            Arrays.fill(history_material, (byte) 0);
        }
    }

    /**
     * Accepts versions 1 to 3. From version 2 on, the address is checked against the public key
     * and the wallet is rebuilt from seed and public key; version 1 checks and rebuilds from the
     * keyset. The address is compared ignoring case, and a mismatch throws before the wallet, box,
     * contacts or history are restored.
     */
    private RestoreResult restorePackage(JSONObject root, CryptoBox box, ContactBook contacts,
                                         HistoryStore history) throws Exception {
        int version = root.optInt("version", 0);
        if (version != 1 && version != 2 && version != 3) throw new IllegalArgumentException("Unsupported recovery package version.");
        // The keyset field is optional and decoded only when present.
        byte[] keys = root.has("wallet_keyset_b64") ? b64d(root.getString("wallet_keyset_b64")) : null;
        byte[] wallet_seed = version >= 2 ? b64d(root.getString("wallet_seed_b64")) : null;
        byte[] wallet_public = version >= 2 ? b64d(root.getString("wallet_public_b64")) : null;
        byte[] dh_priv = b64d(root.getString("agreement_private_b64")); byte[] dh_pub = b64d(root.getString("agreement_public_b64"));
        byte[] book = b64d(root.getString("contacts_b64")); byte[] inbox = b64d(root.getString("history_b64"));
        try {
            VixWallet wallet;
            String expected = root.getString("wallet_address");
            if (version >= 2) {
                if (!expected.equalsIgnoreCase(VixWallet.addressFromPublicKey(wallet_public))) {
                    throw new GeneralSecurityException("Recovery wallet address validation failed.");
                }
                wallet = VixWallet.restorePortable(context, wallet_seed, wallet_public);
            } else {
                if (!expected.equalsIgnoreCase(VixWallet.addressFromRecoveryMaterial(keys))) {
                    throw new GeneralSecurityException("Recovery wallet address validation failed.");
                }
                wallet = VixWallet.restore(context, keys);
            }
            box.restoreAgreementKeys(dh_priv, dh_pub);
            contacts.restoreRecoveryMaterial(book); history.restoreRecoveryMaterial(inbox);
            // Device id falls back to empty when the package has none.
            return new RestoreResult(wallet.address(), root.optString("device_id", ""), true);
        } finally {
            if (keys != null) Arrays.fill(keys, (byte) 0);
            if (wallet_seed != null) Arrays.fill(wallet_seed, (byte) 0);
            if (wallet_public != null) Arrays.fill(wallet_public, (byte) 0);
            Arrays.fill(dh_priv, (byte) 0); Arrays.fill(dh_pub, (byte) 0); Arrays.fill(book, (byte) 0); Arrays.fill(inbox, (byte) 0);
        }
    }

    private static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
    private static byte[] b64d(String text) { return Base64.decode(text, Base64.NO_WRAP); }
    /**
     * Hashes the label followed by the seed, so the id is a fixed function of the seed and the
     * same phrase always finds the same record.
     */
    private static String recoveryId(byte[] seed) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(ID_LABEL); digest.update(seed); return VixWallet.hex(digest.digest());
    }

    /**
     * HKDF-SHA256 with one expand block: PRK = HMAC(salt, seed), then output = HMAC(PRK, info ‖
     * 0x01), which gives 32 bytes for an AES-256 key. The PRK is zeroed after use.
     */
    private static byte[] hkdf(byte[] seed, byte[] salt, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(seed);
        try {
            mac.init(new SecretKeySpec(prk, "HmacSHA256")); mac.update(info); mac.update((byte) 1);
            return mac.doFinal();
        } finally { Arrays.fill(prk, (byte) 0); }
    }

    /**
     * AES-GCM with a 128-bit tag; the output is the input length plus 16 bytes.
     */
    private static byte[] encrypt(byte[] key, byte[] iv, byte[] aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad); return cipher.doFinal(data);
    }

    private static byte[] decrypt(byte[] key, byte[] iv, byte[] aad, byte[] ciphertext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad); return cipher.doFinal(ciphertext);
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so raw is read only after the block ends.
        try (GZIPOutputStream gz = new GZIPOutputStream(raw)) { gz.write(data); }
        return raw.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = gz.read(buffer)) >= 0) raw.write(buffer, 0, read);
        }
        return raw.toByteArray();
    }

    /**
     * Result of a restore: the wallet address, the device id from the package (empty when none was
     * applied), and whether vault data was applied.
     */
    static final class RestoreResult {
        final String walletAddress, deviceId; final boolean vaultRestored;
        RestoreResult(String w, String d, boolean r) { walletAddress = w; deviceId = d; vaultRestored = r; }
    }
}
