/*
 * Acts as another device of the messaging service, using the app's own wallet, key and envelope
 * classes with SharedPreferences names prefixed by peer_. authorize must run first: it signs a
 * server challenge with the wallet and keeps the returned device token, which send, read, sent and
 * the file upload need. send looks the recipient up in the directory and posts one envelope per
 * listed device.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A second phone built from the app's own classes, with storage under other names. */
final class Peer {
    final VixWallet wallet;
    final CryptoBox box;
    final String deviceId = "peer-device";
    final ApiClient api = new ApiClient(null);
    final Context context;

    Peer(Context base) throws Exception {
        context = new PrefixedContext(base, "peer_");
        wallet = VixWallet.loadOrCreate(context);
        box = new CryptoBox(context);
        box.ensureKeys();
    }

    Peer authorize() throws Exception {
        // First step of wallet sign-in: the public challenge call names the address and the
        // device.
        JSONObject challenge = api.postPublic("/auth/wallet/challenge", new JSONObject().put("chain_address", wallet.address()).put("device_id", deviceId));
        // Second step returns the device token. The registration carries the wallet key, its
        // signature over the challenge text and both Base64 key bundles.
        api.setToken(api.postPublic("/auth/wallet/register", new JSONObject()
                .put("challenge_id", challenge.getString("challenge_id"))
                .put("chain_address", wallet.address()).put("public_key_hex", wallet.publicKeyHex())
                .put("signature_hex", wallet.signHex(challenge.getString("challenge"))).put("device_id", deviceId)
                .put("public_key_b64", box.agreementBundle()).put("signing_public_key_b64", box.signingBundle()))
                .getString("device_token"));
        return this;
    }

    void send(String to, String text) throws Exception {
        JSONObject dir = api.getPublic("/directory/" + ApiClient.enc(to));
        JSONArray devices = dir.getJSONArray("devices");
        // One submit per device in the directory entry; a wallet with no devices gets nothing and
        // raises no error.
        for (int i = 0; i < devices.length(); i++) {
            api.post("/messages/submit", VixMessageCrypto.encryptOutbound(text, wallet.address(), deviceId, dir.getString("wallet"), devices.getJSONObject(i), box));
        }
    }

    /** Encrypts and uploads a document, then sends its descriptor, as the app does. */
    void sendFile(Uri uri, String to) throws Exception {
        EncryptedFileTransfer.Prepared prepared = EncryptedFileTransfer.encrypt(context, uri);
        JSONObject upload = api.uploadEncryptedFile(to, prepared.encryptedFile, prepared.fileId, prepared.sha256);
        send(to, EncryptedFileTransfer.descriptor(prepared, upload.getString("expires_at")).toString());
    }

    /** Decrypted bodies of this phone's inbox, newest first. */
    List<String> read() throws Exception {
        // include_read keeps messages that were already read, so repeated reads return the same
        // list; at most 100 are fetched.
        JSONArray messages = api.get("/messages/inbox/" + wallet.address() + "?limit=100&include_read=true").getJSONArray("messages");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) out.add(VixMessageCrypto.decryptInbound(messages.getJSONObject(i), box, wallet.address(), deviceId));
        return out;
    }

    /**
     * The first entry of the sent list, which the tests treat as the latest.
     */
    JSONObject sent() throws Exception { return api.get("/messages/sent/" + wallet.address()).getJSONArray("messages").getJSONObject(0); }
}
