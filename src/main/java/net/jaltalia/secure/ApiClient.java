/*
 * Sends JSON requests and raw file bodies to the messaging server over HttpURLConnection, and
 * turns each answer into a JSONObject, a hex digest or an IOException. Every public call first
 * goes through open, which builds the URL from the jaltalia.api.url property and may attach the
 * token. It then goes through json or one of the file paths, and ends in check, which turns a
 * non-2xx status into an IOException. The token field is the only state, and setToken may swap it
 * between calls.
 */
package net.jaltalia.secure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * JSON over HTTP to the messaging API. The server's base address is read from the
 * system property jaltalia.api.url at each call, with a loopback default. Calls with the device
 * token send it as a bearer token; the public ones send none.
 */
final class ApiClient {
    private static final String DEFAULT_BASE = "http://127.0.0.1:8787";

    /**
     * Volatile, so a token set on one thread is seen by the next open on another thread; null or
     * empty means no Authorization header is sent.
     */
    private volatile String token;

    ApiClient(String token) { this.token = token; }

    void setToken(String token) { this.token = token; }

    JSONObject get(String path) throws IOException { return json(open("GET", path, true), null); }

    JSONObject post(String path, JSONObject body) throws IOException { return json(open("POST", path, true), body); }

    JSONObject getPublic(String path) throws IOException { return json(open("GET", path, false), null); }

    JSONObject postPublic(String path, JSONObject body) throws IOException { return json(open("POST", path, false), body); }

    /**
     * Percent-encodes one path or query segment. URLEncoder does form encoding, which turns spaces
     * into plus signs, so those are swapped for %20; a literal plus is already %2B and is left
     * alone. Example: "bob vix" becomes "bob+vix", then "bob%20vix".
     */
    static String enc(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the ciphertext file as is; the server checks its SHA-256 and the plan's limits. */
    JSONObject uploadEncryptedFile(String recipientWallet, File file, String fileId, String sha256) throws IOException {
        HttpURLConnection c = open("POST", "/files/upload?file_id=" + enc(fileId) + "&recipient_wallet="
                + enc(recipientWallet) + "&ciphertext_sha256=" + enc(sha256), true);
        c.setDoOutput(true);
        // Fixed-length mode streams the file without buffering it whole and sends Content-Length
        // from the file size; it has to be set before getOutputStream.
        c.setFixedLengthStreamingMode(file.length());
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (InputStream in = new FileInputStream(file); OutputStream out = c.getOutputStream()) { copy(in, out); }
        return parse(read(c));
    }

    /** Writes the ciphertext to file and returns the SHA-256 hex of the bytes written. */
    String downloadEncryptedFile(String fileId, File file) throws IOException {
        HttpURLConnection c = open("GET", "/files/" + enc(fileId), true);
        try {
            // The status is checked before the output file is opened, so an error answer leaves
            // any existing file at that path untouched.
            check(c);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // DigestOutputStream hashes exactly the bytes written to the file, so the returned hex
            // can be compared with the descriptor's hash.
            try (InputStream in = c.getInputStream(); OutputStream out = new DigestOutputStream(new FileOutputStream(file), sha256)) { copy(in, out); }
            return VixWallet.hex(sha256.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String method, String path, boolean withToken) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jaltalia.api.url", DEFAULT_BASE) + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("Accept", "application/json");
        // The token is read once into a local, so the null check and the header see the same value
        // even if setToken runs in between.
        final String current = token;
        if (withToken && current != null && !current.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + current);
        return c;
    }

    private static JSONObject json(HttpURLConnection c, JSONObject body) throws IOException {
        // A null body means no request body, as for GET; otherwise doOutput and the content type
        // must be set before the output stream is opened.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        return parse(read(c));
    }

    private static JSONObject parse(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new IOException("Invalid server response.", e);
        }
    }

    private static String read(HttpURLConnection c) throws IOException {
        try {
            check(c);
            return text(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    /** A non-2xx answer becomes an IOException carrying the server's error text. */
    private static void check(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        if (status >= 200 && status < 300) return;
        String text = "";
        InputStream err = c.getErrorStream();
        if (err != null) {
            text = text(err);
            // A JSON error body yields its error field, so {"error":"Unknown VIX identity:
            // nobody.vix"} gives that text; a body that is not JSON, or has no error field, is
            // kept as it is.
            try { text = new JSONObject(text).optString("error", text); } catch (org.json.JSONException ignored) {}
        }
        // A missing or blank error body falls back to the status, for example "Server error 503".
        throw new IOException(text.trim().isEmpty() ? "Server error " + status : text);
    }

    private static String text(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = stream) { copy(in, out); }
        // The body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1. Neither stream is closed here; the
        // callers close them with try-with-resources.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
    }
}
