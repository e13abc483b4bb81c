/*
 * Keeps a local message history in SQLite and encrypts each body with AES-GCM under a key held in
 * the Android Keystore. The row's id, peer, direction and timestamp are bound as associated data,
 * so a body copied into another row fails to decrypt. upsert encrypts and writes, recent reads and
 * decrypts, and exportRecoveryMaterial and restoreRecoveryMaterial carry the whole table as
 * plaintext JSON through those same two paths. applyRetentionDays prunes rows by age. The public
 * methods synchronize on the instance, so calls on one store don't interleave.
 */
package net.jaltalia.secure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryStore extends SQLiteOpenHelper {
  private static final String DB = "jaltalia_history.db";
  /**
   * Names the Keystore entry that key() creates on first use and reuses afterwards.
   */
  private static final String KEY_ALIAS = "jaltalia_history_aes_v1";

  HistoryStore(Context c) {
    super(c, DB, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE messages (" +
      "logical_id TEXT PRIMARY KEY," +
      "peer_wallet TEXT NOT NULL," +
      "direction TEXT NOT NULL," +
      "created_at TEXT," +
      "status TEXT," +
      "body BLOB NOT NULL," +
      "updated_ms INTEGER NOT NULL)");
    // Index over peer_wallet, then created_at.
    db.execSQL("CREATE INDEX idx_history_peer_time ON messages(peer_wallet, created_at)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {}

  /**
   * logical_id is the primary key, so writing an existing id replaces the whole row, re-encrypting
   * the body under a new IV; body must not be null.
   */
  synchronized void upsert(String logicalId, String peerWallet, boolean outgoing, String createdAt, String status, String body) throws Exception {
    String direction = outgoing ? "out" : "in";
    byte[] aad = aad(logicalId, peerWallet, direction, createdAt);
    byte[] encrypted = encrypt(body.getBytes(StandardCharsets.UTF_8), aad);
    ContentValues v = new ContentValues();
    v.put("logical_id", logicalId);
    v.put("peer_wallet", peerWallet);
    v.put("direction", direction);
    // Null becomes "" here, and aad maps a null createdAt to "" as well, so the AAD rebuilt on
    // read matches the one used now.
    v.put("created_at", createdAt == null ? "" : createdAt);
    v.put("status", status == null ? "" : status);
    v.put("body", encrypted);
    // Breaks ties in recent between rows with equal created_at.
    v.put("updated_ms", System.currentTimeMillis());
    getWritableDatabase().insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  synchronized JSONArray recent(int limit) throws Exception {
    JSONArray out = new JSONArray();
    // A limit of zero or less drops the LIMIT clause, which is how exportRecoveryMaterial reads
    // every row.
    String limitSql = limit > 0 ? Integer.toString(limit) : null;
    try (Cursor cursor = getReadableDatabase().query("messages", null, null, null, null, null,
      "created_at DESC, updated_ms DESC", limitSql)) {
      while (cursor.moveToNext()) {
        out.put(row(cursor));
      }
    }
    return out;
  }

  synchronized byte[] exportRecoveryMaterial() throws Exception {
    // Yields every row, newest first, with bodies decrypted into plain JSON text.
    return recent(0).toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The delete and all reinserts share one transaction, so a failure on any row rolls the table
   * back to its previous contents.
   */
  synchronized void restoreRecoveryMaterial(byte[] material) throws Exception {
    JSONArray rows = new JSONArray(new String(material, StandardCharsets.UTF_8));
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      db.delete("messages", null, null);
      // Walks the newest-first export backwards, so the oldest row is written first.
      for (int i = rows.length() - 1; i >= 0; i--) {
        JSONObject row = rows.getJSONObject(i);
        // upsert's getWritableDatabase returns the same open database, and the monitor is
        // reentrant, so these writes join the transaction above.
        upsert(row.getString("logical_id"), row.getString("peer_wallet"), "out".equals(row.getString("direction")),
          row.optString("created_at", ""), row.optString("status", ""), row.optString("body", ""));
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * A body whose key columns were changed fails its tag check, and the exception aborts the whole
   * recent call.
   */
  private JSONObject row(Cursor c) throws Exception {
    String logicalId = c.getString(c.getColumnIndexOrThrow("logical_id"));
    String peerWallet = c.getString(c.getColumnIndexOrThrow("peer_wallet"));
    String direction = c.getString(c.getColumnIndexOrThrow("direction"));
    String createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
    byte[] aad = aad(logicalId, peerWallet, direction, createdAt);
    byte[] stored = c.getBlob(c.getColumnIndexOrThrow("body"));
    byte[] plain = decrypt(stored, aad);
    try {
      JSONObject out = new JSONObject();
      out.put("logical_id", logicalId);
      out.put("peer_wallet", peerWallet);
      out.put("direction", direction);
      out.put("created_at", createdAt);
      out.put("status", c.getString(c.getColumnIndexOrThrow("status")));
      out.put("body", new String(plain, StandardCharsets.UTF_8));
      return out;
    } finally {
      // Wipes the plaintext bytes; the String made from them remains.
      Arrays.fill(plain, (byte) 0);
    }
  }

  synchronized void applyRetentionDays(Integer days) {
    if (days == null) return;
    // Null means no pruning; values below 1 are raised to 1, so days = 30 gives the modifier "-30
    // days".
    int safe = Math.max(1, days);
    // A created_at that datetime cannot parse yields NULL, the comparison is not true, and that
    // row is kept.
    getWritableDatabase().execSQL("DELETE FROM messages WHERE datetime(created_at) < datetime('now', ?)",
      new Object[] { "-" + safe + " days" });
  }

  private static byte[] aad(String logicalId, String peerWallet, String direction, String createdAt) {
    // Joined as "id|peer|direction|createdAt".
    return (logicalId + "|" + peerWallet + "|" + direction + "|" + (createdAt == null ? "" : createdAt))
      .getBytes(StandardCharsets.UTF_8);
  }

  // Stored layout: one byte IV length, the IV, then ciphertext with tag.
  private byte[] encrypt(byte[] plain, byte[] aad) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed: the key requires randomized encryption, so the provider picks the IV and
    // getIV reads it back.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(aad);
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(plain);
    ByteBuffer out = ByteBuffer.allocate(1 + iv.length + encrypted.length);
    // With a 12-byte IV and a 100-byte body the record is 1 + 12 + 116 = 129 bytes.
    out.put((byte) iv.length).put(iv).put(encrypted);
    return out.array();
  }

  private byte[] decrypt(byte[] stored, byte[] aad) throws Exception {
    ByteBuffer in = ByteBuffer.wrap(stored);
    // Reads the length byte as unsigned, accepts 12 to 32, and requires at least one byte after
    // the IV.
    int ivLen = in.get() & 0xff;
    if (ivLen < 12 || ivLen > 32 || in.remaining() <= ivLen)
      throw new GeneralSecurityException("invalid history record");
    byte[] iv = new byte[ivLen];
    in.get(iv);
    byte[] encrypted = new byte[in.remaining()];
    in.get(encrypted);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Assumes a 128-bit tag for the records written by encrypt.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad);
    return cipher.doFinal(encrypted);
  }

  /**
   * Loads the Keystore on every call and generates the AES key only if the alias is absent.
   */
  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias(KEY_ALIAS)) {
      KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
      gen.generateKey();
    }
    return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
  }
}
