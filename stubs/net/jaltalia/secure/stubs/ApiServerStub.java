// Stand-in for the messaging API that ApiClient calls, which can't be had here: a small
// HTTP server on loopback doing the real work (wallet signature checks, device registry and
// tokens, mailboxes, receipts, plan limits, recovery vaults, encrypted files), state in memory.
// start() binds a free port and points ApiClient's jaltalia.api.url setting at it.
package net.jaltalia.secure.stubs;

import com.google.crypto.tink.subtle.Ed25519Verify;
import com.google.crypto.tink.subtle.Hex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServerStub {
    /** Plan limits; a test may lower them. */
    public int savedContactsLimit = 25;
    public int retentionDays = 30;
    public long maxFileBytes = 10L << 20;
    public long storageBytes = 100L << 20;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> challenges = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> wallet, device id
    private final Map<String, Account> accounts = new HashMap<>(); // lower-case wallet -> account
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> vaults = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();

    private static final class Account {
        String wallet, alias = "";
        final Map<String, JSONObject> devices = new HashMap<>();
        final Set<String> contacts = new LinkedHashSet<>();
    }

    private static final class StoredFile {
        String sender, recipient;
        byte[] bytes;
    }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private ApiServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("jaltalia.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static ApiServerStub start() throws IOException { return new ApiServerStub(); }

    public void stop() { server.stop(0); }

    /** The app has no call that sets an alias; the code that starts the server gives one. */
    public synchronized void setAlias(String wallet, String alias) { accounts.get(wallet.toLowerCase(Locale.US)).alias = alias; }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            Object result = route(exchange.getRequestMethod() + " " + path, exchange, query, body);
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                type = "application/octet-stream";
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            answer = error(f.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error("Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    }

    private Object route(String call, HttpExchange exchange, Map<String, String> query, byte[] raw) throws Exception {
        if (call.startsWith("GET /directory/")) return directory(account(tail(call, "GET /directory/")));
        if (call.startsWith("GET /recovery/vault/")) {
            JSONObject vault = vaults.get(tail(call, "GET /recovery/vault/"));
            if (vault == null) throw new Failure(404, "Recovery vault not found");
            return vault;
        }
        if (call.equals("POST /auth/wallet/challenge")) return challenge(json(raw));
        if (call.equals("POST /auth/wallet/register")) return register(json(raw));
        String[] session = tokens.get(bearer(exchange));
        if (session == null) throw new Failure(401, "Device session is missing or has ended.");
        Account me = accounts.get(session[0].toLowerCase(Locale.US));
        if (call.equals("GET /auth/session")) return ok().put("wallet", me.wallet).put("device_id", session[1]);
        if (call.equals("POST /auth/logout")) {
            tokens.remove(bearer(exchange));
            return ok();
        }
        if (call.equals("POST /messages/submit")) return submit(me, session[1], json(raw));
        if (call.startsWith("GET /messages/inbox/")) return mailbox(me, tail(call, "GET /messages/inbox/"), "recipient_wallet", query);
        if (call.startsWith("GET /messages/sent/")) return mailbox(me, tail(call, "GET /messages/sent/"), "sender_wallet", query);
        if (call.equals("POST /messages/receipt")) return receipt(me, json(raw));
        if (call.equals("POST /contacts/save")) {
            String peer = account(json(raw).getString("peer_wallet")).wallet;
            if (!me.contacts.contains(peer) && me.contacts.size() >= savedContactsLimit) {
                throw new Failure(403, "Your plan's saved-contact limit is reached.");
            }
            me.contacts.add(peer);
            return ok();
        }
        if (call.equals("GET /account/policy")) return new JSONObject().put("policy", policy(me));
        if (call.equals("GET /wallet/status")) return new JSONObject().put("wallet", me.wallet).put("transactions_enabled", false);
        if (call.equals("POST /recovery/vault")) {
            JSONObject vault = json(raw);
            vaults.put(vault.getString("recovery_id"), vault);
            return ok();
        }
        if (call.equals("POST /files/upload")) return upload(me, query, raw);
        if (call.startsWith("GET /files/")) {
            StoredFile file = files.get(tail(call, "GET /files/"));
            if (file == null || !(file.sender.equals(me.wallet) || file.recipient.equals(me.wallet))) throw new Failure(404, "Encrypted file not found.");
            return file.bytes;
        }
        throw new Failure(404, "Unknown API call: " + call);
    }

    private JSONObject challenge(JSONObject body) throws Exception {
        String id = "ch_" + Hex.encode(bytes(16));
        JSONObject challenge = new JSONObject()
                .put("challenge", "Device authorization|" + body.getString("chain_address") + "|"
                        + body.getString("device_id") + "|" + Hex.encode(bytes(32)))
                .put("chain_address", body.getString("chain_address"))
                .put("device_id", body.getString("device_id"));
        challenges.put(id, challenge);
        return new JSONObject().put("challenge_id", id).put("challenge", challenge.getString("challenge"));
    }

    /** The challenge is used once, whatever the outcome. */
    private JSONObject register(JSONObject body) throws Exception {
        JSONObject challenge = challenges.remove(body.getString("challenge_id"));
        String wallet = body.getString("chain_address");
        if (challenge == null) throw new Failure(401, "Unknown or used challenge.");
        if (!challenge.getString("chain_address").equals(wallet) || !challenge.getString("device_id").equals(body.getString("device_id"))) {
            throw new Failure(401, "Challenge was issued for another wallet or device.");
        }
        byte[] publicKey = Hex.decode(body.getString("public_key_hex"));
        if (publicKey.length != 32 || !wallet.equalsIgnoreCase(address(publicKey))) throw new Failure(401, "Wallet address does not match its public key.");
        try {
            new Ed25519Verify(publicKey).verify(Hex.decode(body.getString("signature_hex")),
                    challenge.getString("challenge").getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new Failure(401, "Wallet signature is invalid.");
        }
        Account account = accounts.computeIfAbsent(wallet.toLowerCase(Locale.US), k -> new Account());
        account.wallet = wallet;
        String deviceId = body.getString("device_id");
        account.devices.put(deviceId, new JSONObject()
                .put("device_id", deviceId)
                .put("public_key_b64", body.getString("public_key_b64"))
                .put("signing_public_key_b64", body.getString("signing_public_key_b64"))
                .put("name", body.optString("device_name", ""))
                .put("type", body.optString("device_type", "")));
        String token = "vixdev_" + Hex.encode(bytes(32));
        tokens.put(token, new String[] { wallet, deviceId });
        return ok().put("device_token", token).put("wallet", wallet);
    }

    private JSONObject directory(Account account) throws Exception {
        JSONArray devices = new JSONArray();
        for (JSONObject device : account.devices.values()) {
            devices.put(new JSONObject().put("device_id", device.getString("device_id")).put("public_key_b64", device.getString("public_key_b64")));
        }
        return new JSONObject().put("wallet", account.wallet).put("display_name", "")
                .put("public_alias", account.alias).put("devices", devices);
    }

    private JSONObject submit(Account me, String deviceId, JSONObject envelope) throws Exception {
        if (!me.wallet.equalsIgnoreCase(envelope.getString("sender_wallet")) || !deviceId.equals(envelope.getString("sender_device_id"))) {
            throw new Failure(403, "Envelope sender does not match this device session.");
        }
        Account recipient = account(envelope.getString("recipient_wallet"));
        if (!recipient.devices.containsKey(envelope.getString("recipient_device_id"))) throw new Failure(404, "Recipient device is not registered.");
        String createdAt = now(0);
        JSONObject stored = new JSONObject(envelope.toString()).put("created_at", createdAt).put("status", "sent");
        messages.add(stored);
        return ok().put("message_id", stored.getString("message_id")).put("created_at", createdAt);
    }

    private JSONObject mailbox(Account me, String wallet, String side, Map<String, String> query) throws Exception {
        if (!me.wallet.equalsIgnoreCase(wallet)) throw new Failure(403, "A mailbox can only be read by its own wallet.");
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        boolean includeRead = "true".equals(query.get("include_read"));
        JSONArray out = new JSONArray();
        for (int i = messages.size() - 1; i >= 0 && out.length() < limit; i--) {
            JSONObject message = messages.get(i);
            if (me.wallet.equalsIgnoreCase(message.getString(side)) && (includeRead || !"read".equals(message.getString("status")))) out.put(message);
        }
        return new JSONObject().put("messages", out);
    }

    private JSONObject receipt(Account me, JSONObject body) throws Exception {
        for (JSONObject message : messages) {
            if (message.getString("message_id").equals(body.getString("message_id")) && me.wallet.equalsIgnoreCase(message.getString("recipient_wallet"))) {
                message.put("status", body.getString("status"));
                return ok();
            }
        }
        throw new Failure(404, "Message not found.");
    }

    private JSONObject policy(Account me) throws Exception {
        return new JSONObject().put("plan_name", "Free")
                .put("saved_contacts_limit", savedContactsLimit).put("saved_contacts_count", me.contacts.size())
                .put("retention_days", retentionDays).put("max_file_bytes", maxFileBytes)
                .put("storage_bytes", storageBytes).put("encrypted_file_bytes", storedBytes(me));
    }

    private JSONObject upload(Account me, Map<String, String> query, byte[] bytes) throws Exception {
        if (bytes.length > maxFileBytes) throw new Failure(413, "File exceeds your plan's file-size limit.");
        if (storedBytes(me) + bytes.length > storageBytes) throw new Failure(413, "File exceeds your plan's encrypted-storage allowance.");
        if (!Hex.encode(MessageDigest.getInstance("SHA-256").digest(bytes)).equalsIgnoreCase(query.get("ciphertext_sha256"))) {
            throw new Failure(400, "Encrypted file hash does not match.");
        }
        StoredFile file = new StoredFile();
        file.sender = me.wallet;
        file.recipient = account(query.get("recipient_wallet")).wallet;
        file.bytes = bytes;
        files.put(query.get("file_id"), file);
        return ok().put("file_id", query.get("file_id")).put("expires_at", now(retentionDays));
    }

    private long storedBytes(Account me) {
        long total = 0;
        for (StoredFile file : files.values()) if (file.sender.equals(me.wallet)) total += file.bytes.length;
        return total;
    }

    /** A wallet or, without regard to case, an alias. */
    private Account account(String id) throws Failure {
        Account account = accounts.get(id.toLowerCase(Locale.US));
        if (account != null) return account;
        for (Account a : accounts.values()) if (!a.alias.isEmpty() && a.alias.equalsIgnoreCase(id)) return a;
        throw new Failure(404, "Unknown VIX identity: " + id);
    }

    private static String address(byte[] publicKey) throws Exception {
        String payload = Hex.encode(publicKey).toLowerCase(Locale.US);
        return "VIX" + Hex.encode(MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.US_ASCII))).substring(0, 61);
    }

    private static String now(int plusDays) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + plusDays * 86_400_000L));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String tail(String call, String prefix) throws Exception { return URLDecoder.decode(call.substring(prefix.length()), "UTF-8"); }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static JSONObject json(byte[] raw) throws Exception { return new JSONObject(new String(raw, StandardCharsets.UTF_8)); }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] bytes(int count) {
        byte[] out = new byte[count];
        random.nextBytes(out);
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
