/*
 * Encrypts a content URI into a temporary cache file under a new random AES-256-GCM key and
 * 12-byte IV, and hashes the ciphertext with SHA-256 as it is written. The results travel in a
 * Prepared, which descriptor turns into JSON that carries the key and IV beside the file metadata.
 * decryptTo takes that JSON and a ciphertext file and writes the plaintext to an output URI.
 * encrypt must run before descriptor, and once encrypt returns the temp file belongs to the
 * caller.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class EncryptedFileTransfer {
  private EncryptedFileTransfer() {}

  static Prepared encrypt(Context context, Uri sourceUri) throws Exception {
    String name = displayName(context, sourceUri);
    String mime = context.getContentResolver().getType(sourceUri);
    if (mime == null || mime.trim().isEmpty()) {
      mime = "application/octet-stream";
    }
    // clearBytes holds the provider's declared size, not a counted one, and is -1 when the
    // provider gives none.
    long clearSize = declaredSize(context, sourceUri);
    // The key and IV are drawn fresh on each call, so no two files share a key/IV pair.
    byte[] key = new byte[32];
    byte[] iv = new byte[12];
    SecureRandom rng = new SecureRandom();
    rng.nextBytes(key);
    rng.nextBytes(iv);
    // Built from the 32 hex digits of a random UUID with its dashes removed, after the fixed
    // prefix.
    String fileId = "vixfile_" + UUID.randomUUID().toString().replace("-", "");
    File encrypted = File.createTempFile("jaltalia-upload-", ".bin", context.getCacheDir());
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag makes the file 16 bytes longer than the source: a 1000-byte source gives a
    // 1016-byte file.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    // The digest is taken over the ciphertext as it is written to disk.
    try (
      InputStream in = context.getContentResolver().openInputStream(sourceUri);
      FileOutputStream raw = new FileOutputStream(encrypted);
      DigestOutputStream digest = new DigestOutputStream(raw, sha256);
      CipherOutputStream out = new CipherOutputStream(digest, cipher)
    ) {
      // A null resource is skipped at close, so the throw here still lets raw, digest and out
      // close in reverse order.
      if (in == null) throw new IOException("Unable to open selected file.");
      byte[] buffer = new byte[65536];
      int read;
      // Closing out at the end of the try writes the final block and tag through the digest, so
      // the hash taken below covers the tag.
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
      }
    } catch (Exception e) {
      // The caller gets no reference to the temp file on failure, so it is removed here.
      encrypted.delete();
      throw e;
    }
    Prepared prepared = new Prepared();
    prepared.fileId = fileId;
    prepared.name = name;
    prepared.mime = mime;
    prepared.clearBytes = clearSize;
    prepared.encryptedFile = encrypted;
    // Measured on disk after the streams have closed, so it includes the tag.
    prepared.cipherBytes = encrypted.length();
    prepared.sha256 = VixWallet.hex(sha256.digest());
    prepared.keyB64 = Base64.encodeToString(key, Base64.NO_WRAP);
    prepared.ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP);
    // Only the raw arrays are wiped; the Base64 strings in prepared still hold the key and IV.
    Arrays.fill(key, (byte) 0);
    Arrays.fill(iv, (byte) 0);
    return prepared;
  }

  /**
   * Anyone holding this JSON can decrypt the file, since it carries the key and IV; expires_at is
   * left out when expiry is null.
   */
  static JSONObject descriptor(Prepared prepared, String expiry) throws Exception {
    JSONObject descriptor = new JSONObject();
    descriptor.put("vix_type", "file");
    descriptor.put("version", 1);
    descriptor.put("file_id", prepared.fileId);
    descriptor.put("name", prepared.name);
    descriptor.put("mime", prepared.mime);
    descriptor.put("clear_bytes", prepared.clearBytes);
    descriptor.put("ciphertext_bytes", prepared.cipherBytes);
    descriptor.put("ciphertext_sha256", prepared.sha256);
    descriptor.put("file_key_b64", prepared.keyB64);
    descriptor.put("file_iv_b64", prepared.ivB64);
    if (expiry != null) descriptor.put("expires_at", expiry);
    return descriptor;
  }

  /**
   * Reads only file_key_b64 and file_iv_b64 from the descriptor; the size and hash fields are not
   * consulted here.
   */
  static void decryptTo(Context context, File encrypted, JSONObject descriptor, Uri output) throws Exception {
    byte[] key = Base64.decode(descriptor.getString("file_key_b64"), Base64.NO_WRAP);
    byte[] iv = Base64.decode(descriptor.getString("file_iv_b64"), Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    try (
      InputStream raw = new FileInputStream(encrypted);
      CipherInputStream input = new CipherInputStream(raw, cipher);
      OutputStream out = context.getContentResolver().openOutputStream(output, "w")
    ) {
      if (out == null) throw new IOException("Unable to open destination file.");
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
    } finally {
      // Runs even when decryption or the copy throws, so the decoded key and IV never outlive the
      // call.
      Arrays.fill(key, (byte) 0);
      Arrays.fill(iv, (byte) 0);
    }
  }

  /**
   * Tries the provider's DISPLAY_NAME, then the URI's last path segment, then a fixed label; query
   * errors only lead to the fallback.
   */
  private static String displayName(Context c, Uri uri) {
    try (Cursor cursor = c.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        if (name != null && !name.trim().isEmpty()) return name;
      }
    } catch (Exception ignored) {}
    String path = uri.getLastPathSegment();
    return path == null || path.trim().isEmpty() ? "JaltaLia file" : path;
  }

  /**
   * Returns -1 when the query throws, yields no row, or the SIZE column is null.
   */
  static long declaredSize(Context c, Uri uri) {
    try (Cursor cursor = c.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
    } catch (Exception ignored) {}
    return -1L;
  }

  static final class Prepared {
    String fileId;
    String name;
    String mime;
    long clearBytes;
    long cipherBytes;
    String sha256;
    String keyB64;
    String ivB64;
    File encryptedFile;
  }
}
