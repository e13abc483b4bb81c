/*
 * Holds one Ed25519 signing key as a Tink keyset and keeps it in SecureStore under a fixed slot.
 * Factories either create it (loadOrCreate), rebuild it from a full serialized keyset (restore) or
 * from a 32-byte seed plus public key (restoreFromSeed, restorePortable), and then hand the handle
 * to the private constructor. The constructor caches the public key read from the primary private
 * key proto. Addresses hash that key's hex form, and signHex signs through the same handle.
 */
package net.jaltalia.secure;

import android.content.Context;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.PublicKeySign;
import com.google.crypto.tink.proto.Ed25519PrivateKey;
import com.google.crypto.tink.proto.Ed25519PublicKey;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.signature.SignatureConfig;
import com.google.crypto.tink.signature.SignatureKeyTemplates;
import com.google.crypto.tink.subtle.Ed25519Sign;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class VixWallet {
    /**
     * Shared storage slot: loadOrCreate reads it, and the restore methods write it, replacing the
     * keyset that the next load would return.
     */
    private static final String STORE_KEY = "vix_wallet_ed25519_keyset_v1";

    private final KeysetHandle handle;
    private final byte[] publicKey;

    /**
     * The public key is read once from the primary key, so primaryPrivateKey throws if the keyset
     * has no key with the primary ID.
     */
    private VixWallet(KeysetHandle handle) throws Exception {
        this.handle = handle;
        this.publicKey = extractPublicKey(handle);
        if (publicKey.length != 32) throw new GeneralSecurityException("invalid Ed25519 public key");
    }

    static VixWallet loadOrCreate(Context context) throws Exception {
        // Registration comes before the handle is generated or parsed and before getPrimitive is
        // used, so Tink knows the Ed25519 key type.
        SignatureConfig.register();
        SecureStore store = new SecureStore(context);
        byte[] serialized = store.get(STORE_KEY);
        KeysetHandle handle;
        if (serialized == null) {
            // The RAW output prefix leaves signatures as the bare 64 bytes that signHex checks
            // for, without a Tink key-ID prefix.
            handle = KeysetHandle.generateNew(SignatureKeyTemplates.ED25519WithRawOutput);
            byte[] keyset = CleartextKeysetHandle.getKeyset(handle).toByteArray();
            try {
                store.put(STORE_KEY, keyset);
            } finally {
                // The local serialized copy is wiped even when put throws.
                Arrays.fill(keyset, (byte) 0);
            }
        } else {
            try {
                handle = CleartextKeysetHandle.fromKeyset(Keyset.parseFrom(serialized));
            } finally {
                // The bytes returned by the store are zeroed after parsing, whether or not parsing
                // succeeds.
                Arrays.fill(serialized, (byte) 0);
            }
        }
        return new VixWallet(handle);
    }

    byte[] exportRecoveryMaterial() throws Exception {
        // Returns the whole serialized keyset, private key included, in the form that restore and
        // addressFromRecoveryMaterial parse.
        return CleartextKeysetHandle.getKeyset(handle).toByteArray();
    }

    byte[] exportPrivateSeed() throws Exception {
        // The key value of the private proto is the 32-byte seed that restoreFromSeed accepts.
        byte[] seed = primaryPrivateKey(handle).getKeyValue().toByteArray();
        if (seed.length != 32) throw new GeneralSecurityException("invalid Ed25519 seed");
        return seed;
    }

    byte[] exportPublicKey() {
        // Returns a copy, so callers cannot change the cached key.
        return publicKey.clone();
    }

    static byte[] publicKeyFromSeed(byte[] seed) throws Exception {
        if (seed == null || seed.length != 32) throw new GeneralSecurityException("invalid Ed25519 recovery seed");
        return Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).getPublicKey();
    }

    static VixWallet restoreFromSeed(Context context, byte[] seed) throws Exception {
        // Derives the matching public key so the consistency check in restorePortable passes; the
        // derived copy is zeroed afterwards.
        byte[] publicKey = publicKeyFromSeed(seed);
        try {
            return restorePortable(context, seed, publicKey);
        } finally {
            Arrays.fill(publicKey, (byte) 0);
        }
    }

    // Builds a single-key raw Ed25519 keyset from the seed and public key, checks they match, then persists it.
    static VixWallet restorePortable(Context context, byte[] seed, byte[] publicKey) throws Exception {
        SignatureConfig.register();
        if (seed == null || seed.length != 32 || publicKey == null || publicKey.length != 32) {
            throw new GeneralSecurityException("invalid portable Ed25519 recovery key");
        }
        Ed25519PublicKey publicProto = Ed25519PublicKey.newBuilder()
                .setVersion(0)
                .setKeyValue(ByteString.copyFrom(publicKey))
                .build();
        Ed25519PrivateKey privateProto = Ed25519PrivateKey.newBuilder()
                .setVersion(0)
                .setKeyValue(ByteString.copyFrom(seed))
                .setPublicKey(publicProto)
                .build();
        // Uses Tink's Ed25519 private key type URL, a single key with ID 1 marked primary, and a
        // RAW prefix, which matches what loadOrCreate generates.
        KeyData keyData = KeyData.newBuilder()
                .setTypeUrl("type.googleapis.com/google.crypto.tink.Ed25519PrivateKey")
                .setValue(privateProto.toByteString())
                .setKeyMaterialType(KeyData.KeyMaterialType.ASYMMETRIC_PRIVATE)
                .build();
        Keyset.Key key = Keyset.Key.newBuilder()
                .setKeyData(keyData)
                .setStatus(KeyStatusType.ENABLED)
                .setKeyId(1)
                .setOutputPrefixType(OutputPrefixType.RAW)
                .build();
        Keyset keyset = Keyset.newBuilder().setPrimaryKeyId(1).addKey(key).build();
        KeysetHandle handle = CleartextKeysetHandle.fromKeyset(keyset);
        VixWallet wallet = new VixWallet(handle);
        // The constructor reads the public key embedded in the private proto, which is the
        // caller's, so the key derived from the seed is what shows a mismatch.
        if (!Arrays.equals(publicKeyFromSeed(seed), publicKey)) {
            throw new GeneralSecurityException("portable Ed25519 public key mismatch");
        }
        // The keyset is persisted only after the mismatch check, so a bad seed and key pair throws
        // before the stored keyset is touched.
        byte[] serialized = keyset.toByteArray();
        try {
            new SecureStore(context).put(STORE_KEY, serialized);
        } finally {
            Arrays.fill(serialized, (byte) 0);
        }
        return wallet;
    }

    static VixWallet restore(Context context, byte[] serialized) throws Exception {
        SignatureConfig.register();
        Keyset keyset = Keyset.parseFrom(serialized);
        KeysetHandle handle = CleartextKeysetHandle.fromKeyset(keyset);
        // Constructing the wallet validates the parsed keyset before the write, so malformed
        // material throws and the stored keyset stays as it was.
        VixWallet wallet = new VixWallet(handle);
        new SecureStore(context).put(STORE_KEY, serialized);
        return wallet;
    }

    static String addressFromRecoveryMaterial(byte[] serialized) throws Exception {
        SignatureConfig.register();
        // Parses and derives the address only; nothing is stored.
        KeysetHandle handle = CleartextKeysetHandle.fromKeyset(Keyset.parseFrom(serialized));
        return new VixWallet(handle).address();
    }

    String publicKeyHex() {
        return hex(publicKey);
    }

    // Address is "VIX" followed by the first 61 hex chars of SHA-256 over the lowercase public key hex.
    static String addressFromPublicKey(byte[] publicKey) throws Exception {
        if (publicKey == null || publicKey.length != 32) throw new GeneralSecurityException("invalid Ed25519 public key");
        String payload = hex(publicKey).toLowerCase(Locale.US);
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.US_ASCII)));
        // SHA-256 gives 32 bytes, which hex to 64 chars; keeping 61 of them after the 3-char
        // prefix makes every address 64 characters long.
        return "VIX" + digest.substring(0, 61);
    }

    String address() throws Exception {
        String payload = publicKeyHex().toLowerCase(Locale.US);
        // Same derivation as addressFromPublicKey applied to the cached key, so
        // addressFromPublicKey(exportPublicKey()) equals address().
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.US_ASCII)));
        return "VIX" + digest.substring(0, 61);
    }

    String signHex(String message) throws Exception {
        PublicKeySign signer = handle.getPrimitive(PublicKeySign.class);
        // The message is signed as UTF-8 bytes; a 64-byte signature becomes 128 hex characters.
        byte[] signature = signer.sign(message.getBytes(StandardCharsets.UTF_8));
        if (signature.length != 64) throw new GeneralSecurityException("unexpected Ed25519 signature size");
        return hex(signature);
    }

    private static Ed25519PrivateKey primaryPrivateKey(KeysetHandle handle) throws Exception {
        Keyset keyset = CleartextKeysetHandle.getKeyset(handle);
        int primaryId = keyset.getPrimaryKeyId();
        // Matches on the primary key ID and parses that key's data value as an Ed25519 private
        // key, without checking its type URL.
        for (Keyset.Key key : keyset.getKeyList()) {
            if (key.getKeyId() == primaryId) {
                return Ed25519PrivateKey.parseFrom(key.getKeyData().getValue());
            }
        }
        throw new GeneralSecurityException("VIX wallet primary key missing");
    }

    private static byte[] extractPublicKey(KeysetHandle handle) throws Exception {
        Ed25519PrivateKey privateKey = primaryPrivateKey(handle);
        return privateKey.getPublicKey().getKeyValue().toByteArray();
    }

    /**
     * Each byte is masked to 0..255 and split into nibbles; for example (byte)0xA5 is -91, which
     * masks to 165, giving high nibble 10 ('a') and low nibble 5, so the output is "a5". The
     * output is always 2n characters, and an empty array gives "".
     */
    static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            out[i * 2] = alphabet[value >>> 4];
            out[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(out);
    }
}
