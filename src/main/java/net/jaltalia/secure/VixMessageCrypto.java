/*
 * Builds and opens per-device message envelopes. encryptOutbound draws a random 32-byte content
 * key and encrypts the UTF-8 text with AES-GCM, using the serialized meta JSON as associated data.
 * It wraps that key twice, once for the recipient device through an ephemeral X25519 or P-256
 * agreement and once for the sender's own device, each through HKDF-SHA256 and AES-GCM.
 * decryptInbound and decryptSent reverse these paths: they check the meta's protocol and
 * addressing, rebuild the wrap key from the shared secret plus the stored salt and info, unwrap
 * the content key, then decrypt the body against the shipped meta bytes. All members are static;
 * the only outside state is the CryptoBox passed in, which supplies shared secrets, its own
 * agreement public key and signatures.
 */
package net.jaltalia.secure;

import android.util.Base64;

import com.google.crypto.tink.subtle.X25519;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * JaltaLia Messaging — VIX-MSG/2.1 hybrid envelope crypto.
 *
 *   ECDH-P256 / X25519 + HKDF-SHA256 wrap the 32-byte message content key,
 *   AES-256-GCM protects the message, and ECDSA-P256 signs the envelope.
 */
final class VixMessageCrypto {
    /**
     * Static helpers only, so instantiation is blocked.
     */
    private VixMessageCrypto() {}

    /* ===================================================================== */
    /*  DECRYPT — inbound message addressed to this device                    */
    /* ===================================================================== */

    static String decryptInbound(JSONObject env, CryptoBox box,
                                 String myWallet, String myDeviceId) throws Exception {
        // aad_json carries both the exact bytes used as GCM associated data and a parsed meta
        // copy; the checks below read meta, while the body is decrypted against bytes_b64.
        JSONObject aadJson = env.getJSONObject("aad_json");
        byte[] aadBytes = b64(aadJson.getString("bytes_b64"));
        JSONObject meta = aadJson.getJSONObject("meta");

        if (!"VIX-MSG/2.1".equals(meta.optString("protocol")))
            throw new GeneralSecurityException("unsupported message protocol");
        // Wallets compare case-insensitively, matching the lowercasing in conversationId; device
        // ids must match exactly.
        if (!myWallet.equalsIgnoreCase(meta.optString("recipient_wallet")) ||
                !myDeviceId.equals(meta.optString("recipient_device_id")))
            throw new GeneralSecurityException("message not addressed to this device");

        JSONObject wrap = meta.getJSONObject("recipient_key_wrap");
        // Only ECDH-P256 recipient wraps are handled here; any other alg throws before any key
        // work.
        if (!"ECDH-P256".equals(wrap.optString("alg")))
            throw new GeneralSecurityException("unsupported recipient key agreement");

        // ECDH wrap: ephemeral public → shared secret → HKDF wrapping key
        PublicKey ephemeralPub = parseAgreementBundle(wrap.getString("ephemeral_public_key_b64"));
        // The secret comes from the box combined with the sender's ephemeral public key and is
        // zeroed right after HKDF.
        byte[] shared = box.deriveShared(ephemeralPub);

        byte[] salt = b64(wrap.getString("salt_b64"));
        byte[] info = b64(wrap.getString("info_b64"));
        // info serves both as HKDF info and as GCM associated data for the unwrap below, so a
        // changed info string alters the derived key and the authentication input at once.
        byte[] wrapKey = hkdfSha256(shared, salt, info);
        Arrays.fill(shared, (byte) 0);

        byte[] wrappedKey = b64(wrap.getString("wrapped_key_b64"));
        byte[] wrapIv = b64(wrap.getString("iv_b64"));
        // A wrong key, salt, info or altered wrapped key makes doFinal fail its tag check and
        // throw.
        byte[] ckBytes = aesGcmDecrypt(wrapKey, wrapIv, info, wrappedKey);
        Arrays.fill(wrapKey, (byte) 0);
        // AES also accepts 16- or 24-byte keys, so this check keeps the content key at AES-256
        // size.
        if (ckBytes.length != 32) {
            Arrays.fill(ckBytes, (byte) 0);
            throw new GeneralSecurityException("invalid content key size");
        }

        // Nested finally blocks clear the plaintext bytes after the String is built and clear the
        // content key whether body decryption succeeds or throws.
        try {
            byte[] iv = b64(env.getString("iv_b64"));
            byte[] ct = b64(env.getString("ciphertext_b64"));
            byte[] plain = aesGcmDecrypt(ckBytes, iv, aadBytes, ct);
            try {
                return new String(plain, StandardCharsets.UTF_8);
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        } finally {
            Arrays.fill(ckBytes, (byte) 0);
        }
    }

    /* ===================================================================== */
    /*  DECRYPT — this device's own sent message                              */
    /* ===================================================================== */

    static String decryptSent(JSONObject env, CryptoBox box,
                              String myWallet, String myDeviceId) throws Exception {
        // Same layout as decryptInbound, but the sender's own copy is opened through
        // sender_self_wrap, so the sender fields are checked.
        JSONObject aadJson = env.getJSONObject("aad_json");
        byte[] aadBytes = b64(aadJson.getString("bytes_b64"));
        JSONObject meta = aadJson.getJSONObject("meta");

        if (!"VIX-MSG/2.1".equals(meta.optString("protocol")))
            throw new GeneralSecurityException("unsupported message protocol");
        if (!myWallet.equalsIgnoreCase(meta.optString("sender_wallet")) ||
                !myDeviceId.equals(meta.optString("sender_device_id")))
            throw new GeneralSecurityException("message not sent by this device");

        JSONObject self = meta.getJSONObject("sender_self_wrap");
        // The self-wrap secret is the box's derivation against its own agreement public key, so
        // the same box recomputes it here without any ephemeral key being stored in the wrap.
        byte[] shared = box.deriveShared(box.agreementPublic());
        byte[] salt = b64(self.getString("salt_b64"));
        byte[] info = b64(self.getString("info_b64"));
        byte[] wrapKey = hkdfSha256(shared, salt, info);
        Arrays.fill(shared, (byte) 0);

        byte[] ckBytes = aesGcmDecrypt(wrapKey, b64(self.getString("iv_b64")),
                info, b64(self.getString("wrapped_key_b64")));
        Arrays.fill(wrapKey, (byte) 0);
        try {
            byte[] plain = aesGcmDecrypt(ckBytes, b64(env.getString("iv_b64")),
                    aadBytes, b64(env.getString("ciphertext_b64")));
            try {
                return new String(plain, StandardCharsets.UTF_8);
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        } finally {
            Arrays.fill(ckBytes, (byte) 0);
        }
    }

    /* ===================================================================== */
    /*  Parse "ECDH-P256" agreement bundle → ECPublicKey                      */
    /*  bundle = base64( JSON{ alg, jwk:{kty,crv,x,y} } )                     */
    /* ===================================================================== */

    private static PublicKey parseAgreementBundle(String bundleB64) throws Exception {
        // Expects the bundle layout given above; alg, kty and crv must all match before any
        // coordinate is used.
        byte[] raw = b64(bundleB64);
        JSONObject bundle = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (!"ECDH-P256".equals(bundle.optString("alg")))
            throw new GeneralSecurityException("unsupported agreement bundle");
        JSONObject jwk = bundle.getJSONObject("jwk");
        if (!"EC".equals(jwk.optString("kty")) || !"P-256".equals(jwk.optString("crv")))
            throw new GeneralSecurityException("invalid P-256 key bundle");
        // Signum 1 reads the JWK coordinates as unsigned big-endian, so a first byte of 0x80 or
        // higher does not produce a negative number.
        BigInteger x = new BigInteger(1, b64url(jwk.getString("x")));
        BigInteger y = new BigInteger(1, b64url(jwk.getString("y")));

        // KeyFactory needs explicit curve parameters, which are obtained by initializing EC
        // AlgorithmParameters with the secp256r1 name.
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), ecSpec));
    }

    /* ===================================================================== */
    /*  HKDF-SHA256 (RFC 5869) — single-block expand, 32 bytes out            */
    /* ===================================================================== */

    private static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info) throws Exception {
        // Extract step: PRK = HMAC(salt, ikm); an empty salt makes SecretKeySpec throw
        // IllegalArgumentException.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        try {
            // Expand step for one block only: T(1) = HMAC(PRK, info ‖ 0x01), which is 32 bytes,
            // exactly an AES-256 key; no other output length is possible.
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(info);
            mac.update((byte) 0x01);
            return mac.doFinal();   // first 32-byte block = OKM
        } finally {
            Arrays.fill(prk, (byte) 0);
        }
    }

    /* ===================================================================== */
    /*  AES-256-GCM decrypt (128-bit tag)                                     */
    /* ===================================================================== */

    private static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] aad, byte[] ctAndTag) throws Exception {
        // ctAndTag must end with the 16-byte tag; the AAD has to be supplied before doFinal, which
        // verifies the tag and throws on mismatch. Key length selects the AES variant.
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return c.doFinal(ctAndTag);
    }

    /* ===================================================================== */
    /*  ENCRYPT — build VIX-MSG/2.1 hybrid envelope for one recipient device   */
    /* ===================================================================== */

    static JSONObject encryptOutbound(String plaintext, String senderWallet,
                                      String senderDeviceId, String recipientWallet,
                                      JSONObject recipientDev, CryptoBox box) throws Exception {
        // recipientDev must provide device_id and public_key_b64, or getString throws.
        String recipientDeviceId = recipientDev.getString("device_id");
        String clientMessageId = "cm-" + UUID.randomUUID().toString();
        String conversationId = conversationId(senderWallet, recipientWallet);
        // The message id is the first 48 hex characters (24 bytes) of SHA-256 over
        // "clientMessageId|recipientDeviceId", so it depends on both the random id and the target
        // device.
        String messageId = "vixmsg_" + sha256Hex(clientMessageId + "|" + recipientDeviceId).substring(0, 48);

        // Fresh 32-byte AES-256 content key — wrapped separately for each device.
        byte[] contentKeyBytes = randomBytes(32);

        // Both wraps must be built before the encryption step below, whose finally block zeroes
        // the content key.
        JSONObject recipientKeyWrap = buildRecipientWrap(contentKeyBytes, senderWallet,
                senderDeviceId, recipientWallet, recipientDev, clientMessageId, conversationId);
        JSONObject senderSelfWrap = buildSenderWrap(contentKeyBytes, senderWallet,
                senderDeviceId, clientMessageId, conversationId, box);

        JSONObject meta = new JSONObject();
        meta.put("protocol", "VIX-MSG/2.1");
        // The suite names the recipient's agreement, e.g. "X25519+HKDF-SHA256+AES-256-GCM+SIGNED".
        meta.put("crypto_suite", recipientKeyWrap.getString("alg") + "+HKDF-SHA256+AES-256-GCM+SIGNED");
        meta.put("content_cipher", "AES-256-GCM");
        meta.put("key_derivation", "HKDF-SHA256");
        meta.put("client_message_id", clientMessageId);
        meta.put("message_id", messageId);
        meta.put("conversation_id", conversationId);
        meta.put("sender_wallet", senderWallet);
        meta.put("recipient_wallet", recipientWallet);
        meta.put("sender_device_id", senderDeviceId);
        meta.put("recipient_device_id", recipientDeviceId);
        // The timestamp sits inside meta and therefore inside the associated data.
        meta.put("timestamp", isoNow());
        meta.put("recipient_key_wrap", recipientKeyWrap);
        meta.put("sender_self_wrap", senderSelfWrap);

        // These exact bytes are shipped as bytes_b64, and both decrypt methods use them rather
        // than re-serializing meta.
        byte[] aadBytes = meta.toString().getBytes(StandardCharsets.UTF_8);
        // 12-byte random IV, the standard GCM nonce size, drawn for each message.
        byte[] iv = randomBytes(12);
        byte[] ciphertext;
        try {
            ciphertext = aesGcmEncrypt(contentKeyBytes, iv, aadBytes, plaintext.getBytes(StandardCharsets.UTF_8));
        } finally {
            // The content key is cleared even if encryption throws.
            Arrays.fill(contentKeyBytes, (byte) 0);
        }

        // ECDSA-P256 signature over (meta ‖ iv ‖ ciphertext).
        byte[] signature = box.sign(concat(aadBytes, iv, ciphertext));

        // The signature computed above covers aadBytes ‖ iv ‖ ciphertext, i.e. the meta bytes,
        // then the 12 IV bytes, then the ciphertext with its 16-byte tag; it is stored beside the
        // AAD bytes with its algorithm label.
        JSONObject aadJson = new JSONObject();
        aadJson.put("bytes_b64", b64s(aadBytes));
        aadJson.put("meta", meta);
        aadJson.put("signature_b64", b64s(signature));
        aadJson.put("signing_alg", "ECDSA-P256-SHA256");

        // Top-level routing fields repeat meta values in clear form, outside the associated data.
        JSONObject env = new JSONObject();
        env.put("message_id", messageId);
        env.put("conversation_id", conversationId);
        env.put("sender_wallet", senderWallet);
        env.put("recipient_wallet", recipientWallet);
        env.put("sender_device_id", senderDeviceId);
        env.put("recipient_device_id", recipientDeviceId);
        env.put("ciphertext_b64", b64s(ciphertext));
        env.put("iv_b64", b64s(iv));
        env.put("aad_json", aadJson);
        // The route hint is built after signing, so it is covered by neither the AAD nor the
        // signature.
        JSONObject routeHint = new JSONObject();
        routeHint.put("mode", "device-mailbox");
        routeHint.put("protocol", "VIX-MSG/2.1");
        routeHint.put("crypto_suite", meta.getString("crypto_suite"));
        routeHint.put("integrity", "signed-envelope");
        env.put("route_hint_json", routeHint);
        return env;
    }

    /**
     * Picks the agreement from the recipient bundle's alg and throws for any value other than
     * X25519 or ECDH-P256.
     */
    private static JSONObject buildRecipientWrap(byte[] contentKeyBytes, String senderWallet,
                                                 String senderDeviceId, String recipientWallet,
                                                 JSONObject recipientDev, String clientMessageId,
                                                 String conversationId) throws Exception {
        JSONObject recipientBundle = decodeBundle(recipientDev.getString("public_key_b64"));
        String alg = recipientBundle.getString("alg");
        JSONObject recipientJwk = recipientBundle.getJSONObject("jwk");

        byte[] shared;
        JSONObject ephBundle;
        // X25519 path: a fresh ephemeral private key is combined with the recipient's raw
        // base64url x coordinate, and the private bytes are zeroed once the secret is computed.
        if ("X25519".equals(alg)) {
            byte[] peerX = b64url(recipientJwk.getString("x"));
            byte[] ephPriv = X25519.generatePrivateKey();
            byte[] ephPub = X25519.publicFromPrivate(ephPriv);
            try {
                shared = X25519.computeSharedSecret(ephPriv, peerX);
            } finally {
                Arrays.fill(ephPriv, (byte) 0);
            }
            // The ephemeral public key is published as an OKP JWK inside a version-2 bundle.
            JSONObject ephJwk = new JSONObject();
            ephJwk.put("kty", "OKP");
            ephJwk.put("crv", "X25519");
            ephJwk.put("x", b64urls(ephPub));
            ephJwk.put("ext", true);
            ephBundle = new JSONObject();
            ephBundle.put("version", 2);
            ephBundle.put("alg", "X25519");
            ephBundle.put("jwk", ephJwk);
        } else if ("ECDH-P256".equals(alg)) {
            // The P-256 path re-decodes the same bundle through parseAgreementBundle, which also
            // enforces kty EC and crv P-256.
            PublicKey recipientPub = parseAgreementBundle(recipientDev.getString("public_key_b64"));
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            // A new ephemeral key pair per wrap; its public half goes into the bundle so the
            // recipient can repeat the agreement.
            KeyPair ephPair = kpg.generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(ephPair.getPrivate());
            ka.doPhase(recipientPub, true);
            shared = ka.generateSecret();
            ephBundle = p256Bundle((ECPublicKey) ephPair.getPublic());
        } else {
            throw new GeneralSecurityException("unsupported recipient agreement: " + alg);
        }

        // A fresh 32-byte salt per wrap, shipped in salt_b64.
        byte[] salt = randomBytes(32);
        // info binds protocol, message and conversation ids, both wallets and both device ids; it
        // is shipped in info_b64, so the receiver reads it instead of rebuilding it.
        byte[] info = ("JaltaLia-KeyWrap|VIX-MSG/2.1|" + clientMessageId + "|" + conversationId + "|" +
                senderWallet + "|" + recipientWallet + "|" + senderDeviceId + "|"
                + recipientDev.getString("device_id")).getBytes(StandardCharsets.UTF_8);
        byte[] wrapKey = hkdfSha256(shared, salt, info);
        Arrays.fill(shared, (byte) 0);

        byte[] wrapIv = randomBytes(12);
        // Wrapping the 32-byte key yields 48 bytes: 32 of ciphertext plus the 16-byte tag.
        byte[] wrappedKey = aesGcmEncrypt(wrapKey, wrapIv, info, contentKeyBytes);
        Arrays.fill(wrapKey, (byte) 0);

        JSONObject wrap = new JSONObject();
        wrap.put("alg", alg);
        // The ephemeral bundle is base64 of its JSON text; decryptInbound reads it back with
        // parseAgreementBundle.
        wrap.put("ephemeral_public_key_b64", b64s(ephBundle.toString().getBytes(StandardCharsets.UTF_8)));
        wrap.put("salt_b64", b64s(salt));
        wrap.put("info_b64", b64s(info));
        wrap.put("iv_b64", b64s(wrapIv));
        wrap.put("wrapped_key_b64", b64s(wrappedKey));
        return wrap;
    }

    /**
     * Mirrors the unwrap in decryptSent; info here leaves out recipient fields, since the copy is
     * only for the sender device.
     */
    private static JSONObject buildSenderWrap(byte[] contentKeyBytes, String senderWallet,
                                              String senderDeviceId, String clientMessageId,
                                              String conversationId, CryptoBox box) throws Exception {
        byte[] shared = box.deriveShared(box.agreementPublic());
        byte[] salt = randomBytes(32);
        byte[] info = ("JaltaLia-SelfWrap|VIX-MSG/2.1|" + clientMessageId + "|" + conversationId +
                "|" + senderWallet + "|" + senderDeviceId).getBytes(StandardCharsets.UTF_8);
        byte[] wrapKey = hkdfSha256(shared, salt, info);
        Arrays.fill(shared, (byte) 0);
        byte[] wrapIv = randomBytes(12);
        byte[] wrappedKey = aesGcmEncrypt(wrapKey, wrapIv, info, contentKeyBytes);
        Arrays.fill(wrapKey, (byte) 0);

        JSONObject wrap = new JSONObject();
        // The alg label here is a constant.
        wrap.put("alg", "ECDH-P256");
        wrap.put("salt_b64", b64s(salt));
        wrap.put("info_b64", b64s(info));
        wrap.put("iv_b64", b64s(wrapIv));
        wrap.put("wrapped_key_b64", b64s(wrappedKey));
        return wrap;
    }

    /**
     * Parses the bundle without checks; buildRecipientWrap examines alg itself.
     */
    private static JSONObject decodeBundle(String bundleB64) throws Exception {
        byte[] raw = b64(bundleB64);
        return new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    /**
     * Coordinates are padded to fixed 32-byte big-endian form before base64url encoding.
     */
    static JSONObject p256Bundle(ECPublicKey pub) throws Exception {
        JSONObject jwk = new JSONObject();
        jwk.put("kty", "EC");
        jwk.put("crv", "P-256");
        jwk.put("x", b64urls(unsignedFixed(pub.getW().getAffineX(), 32)));
        jwk.put("y", b64urls(unsignedFixed(pub.getW().getAffineY(), 32)));
        jwk.put("ext", true);
        JSONObject bundle = new JSONObject();
        bundle.put("version", 2);
        bundle.put("alg", "ECDH-P256");
        bundle.put("jwk", jwk);
        return bundle;
    }

    /**
     * toByteArray can return 33 bytes with a leading sign byte or fewer than 32. For 33 bytes
     * srcPos is 1 and len 32, so the sign byte is dropped; for 31 bytes srcPos is 0 and len 31,
     * copied into out[1..31], leaving out[0] zero.
     */
    private static byte[] unsignedFixed(BigInteger value, int size) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[size];
        int srcPos = Math.max(0, raw.length - size);
        int len = Math.min(raw.length, size);
        System.arraycopy(raw, srcPos, out, size - len, len);
        return out;
    }

    /**
     * Returns the ciphertext with the 16-byte tag appended, the layout aesGcmDecrypt expects.
     */
    private static byte[] aesGcmEncrypt(byte[] key, byte[] iv, byte[] aad, byte[] plain) throws Exception {
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, sk, new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return c.doFinal(plain);
    }

    /**
     * Each call fills a new array from a new SecureRandom.
     */
    private static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        new SecureRandom().nextBytes(out);
        return out;
    }

    /**
     * Sums lengths first so a single array is allocated, then copies each part in order.
     */
    private static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] p : parts) total += p.length;
        byte[] out = new byte[total];
        int off = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, out, off, p.length); off += p.length; }
        return out;
    }

    /**
     * Lowercasing and ordering the pair gives the same id whichever side sends, e.g. ("B", "a")
     * and ("a", "B") both hash "a|b"; 40 hex characters keep 20 digest bytes.
     */
    private static String conversationId(String a, String b) throws Exception {
        a = a.toLowerCase(Locale.US);
        b = b.toLowerCase(Locale.US);
        String pair = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
        return "vixc_" + sha256Hex(pair).substring(0, 40);
    }

    private static String sha256Hex(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(digest.length * 2);
        // Masking gives 0..255 and %02x keeps the leading zero, e.g. 0x0a becomes "0a".
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * UTC with milliseconds and a literal Z; a new formatter per call means no SimpleDateFormat is
     * shared between threads.
     */
    private static String isoNow() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    /**
     * NO_WRAP keeps the output on one line for JSON fields.
     */
    private static String b64s(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * URL-safe, unpadded encoding as JWK coordinates use.
     */
    private static String b64urls(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * DEFAULT decodes the standard alphabet used by b64s.
     */
    private static byte[] b64(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    /**
     * Decodes the unpadded URL-safe form written by b64urls.
     */
    private static byte[] b64url(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
