/*
 * Creates, stores and uses this device's two P-256 key pairs: one derives shared secrets by ECDH
 * and the other signs data with SHA256withECDSA. Every operation reloads the key it needs from
 * SecureStore by a fixed name. So ensureKeys, or restoreAgreementKeys for the agreement pair, must
 * have run before use. Public keys leave as Base64 JSON bundles tagged with their algorithm, and
 * only the agreement pair can be exported and restored.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.json.JSONObject;

/**
 * The device's P-256 key pairs: one for ECDH key agreement, one for ECDSA envelope signatures.
 * Private keys are PKCS#8 and public keys X.509, both kept in SecureStore.
 */
final class CryptoBox {
    /**
     * These store names locate the keys; under a changed name, the stored keys are not found and
     * ensureKeys makes a new pair.
     */
    private static final String AGREEMENT_PRIVATE = "vix_device_ecdh_private_v1";
    private static final String AGREEMENT_PUBLIC = "vix_device_ecdh_public_v1";
    private static final String SIGNING_PRIVATE = "vix_device_ecdsa_private_v1";
    private static final String SIGNING_PUBLIC = "vix_device_ecdsa_public_v1";

    private final SecureStore store;

    CryptoBox(Context context) { store = new SecureStore(context); }

    /** Creates only the key pairs that are not stored yet. */
    void ensureKeys() throws Exception {
        // A pair missing either half is regenerated whole, so the private and public keys written
        // by save come from one generation. The two pairs are checked separately.
        if (!store.contains(AGREEMENT_PRIVATE) || !store.contains(AGREEMENT_PUBLIC)) save(generate(), AGREEMENT_PRIVATE, AGREEMENT_PUBLIC);
        if (!store.contains(SIGNING_PRIVATE) || !store.contains(SIGNING_PUBLIC)) save(generate(), SIGNING_PRIVATE, SIGNING_PUBLIC);
    }

    String agreementBundle() throws Exception { return bundle(agreementPublic(), "ECDH-P256"); }

    String signingBundle() throws Exception { return bundle(publicKey(SIGNING_PUBLIC), "ECDSA-P256-SHA256"); }

    PublicKey agreementPublic() throws Exception { return publicKey(AGREEMENT_PUBLIC); }

    /**
     * Returns the raw ECDH secret from this device's agreement private key and the peer's public
     * key; init or doPhase throws if the peer key is not a usable EC key.
     */
    byte[] deriveShared(PublicKey peer) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey(AGREEMENT_PRIVATE));
        agreement.doPhase(peer, true);
        return agreement.generateSecret();
    }

    byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey(SIGNING_PRIVATE));
        signature.update(data);
        return signature.sign();
    }

    byte[] exportAgreementPrivate() throws Exception { return store.get(AGREEMENT_PRIVATE); }

    byte[] exportAgreementPublic() throws Exception { return store.get(AGREEMENT_PUBLIC); }

    /** Both keys are parsed before either is stored, so malformed material changes nothing. */
    void restoreAgreementKeys(byte[] privateKey, byte[] publicKey) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        // These parses only validate the bytes: the results are discarded and the given bytes are
        // what gets stored.
        factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        factory.generatePublic(new X509EncodedKeySpec(publicKey));
        store.put(AGREEMENT_PRIVATE, privateKey);
        store.put(AGREEMENT_PUBLIC, publicKey);
    }

    private static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private void save(KeyPair pair, String privateName, String publicName) throws Exception {
        byte[] encoded = pair.getPrivate().getEncoded();
        // The private encoding is zeroed even if put throws, and the private key is written before
        // the public one.
        try { store.put(privateName, encoded); } finally { Arrays.fill(encoded, (byte) 0); }
        store.put(publicName, pair.getPublic().getEncoded());
    }

    private PrivateKey privateKey(String name) throws Exception {
        byte[] encoded = store.get(name);
        try {
            // The encoding read from the store is zeroed whether parsing succeeds or fails.
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    private PublicKey publicKey(String name) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(store.get(name)));
    }

    private static String bundle(PublicKey key, String alg) throws Exception {
        // The cast holds because every key here comes from the EC KeyFactory or generator. The
        // bundle JSON is encoded with NO_WRAP, so the Base64 has no line breaks.
        JSONObject bundle = VixMessageCrypto.p256Bundle((ECPublicKey) key);
        bundle.put("alg", alg);
        return Base64.encodeToString(bundle.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
