/*
 * Checks, with no server involved, the pieces the online jobs depend on: RecoveryPhrase encoding,
 * SecureStore records, HistoryStore rows with retention and recovery, and VixMessageCrypto
 * envelopes. Each test runs on the Robolectric application with a freshly installed keystore stub.
 * The envelope test builds its second device through a peer_-prefixed context.
 */
package net.jaltalia.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import net.jaltalia.secure.stubs.AndroidKeyStoreStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: phrase, stores, envelopes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Context context;

    @Before public void setUp() {
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test public void recoveryPhraseRoundTripAndRefusals() throws Exception {
        byte[] entropy = new byte[32];
        // Entropy bytes are 0, 7, 14 and so on up to 217 (i times 7), so no two bytes match.
        for (int i = 0; i < 32; i++) entropy[i] = (byte) (i * 7);
        String phrase = RecoveryPhrase.encode(context, entropy);
        // Decoding ignores case, leading spaces and newlines between words.
        assertArrayEquals(entropy, RecoveryPhrase.decode(context, "  " + phrase.toUpperCase().replace(" ", "\n  ")));
        assertEquals(24, RecoveryPhrase.generate(context).split(" ").length);
        String[] words = phrase.split(" ");
        // replace changes every occurrence of the sixth word, so the phrase holds at least one
        // unknown word.
        String unknown = phrase.replace(words[5], "notaword");
        assertEquals("Unknown recovery word: notaword",
                assertThrows(IllegalArgumentException.class, () -> RecoveryPhrase.decode(context, unknown)).getMessage());
        // The ternary makes the last word differ while staying a listed word, so only the checksum
        // can fail.
        words[23] = words[23].equals("abandon") ? "ability" : "abandon";
        assertEquals("Recovery phrase checksum is invalid.",
                assertThrows(IllegalArgumentException.class, () -> RecoveryPhrase.decode(context, String.join(" ", words))).getMessage());
        // A two-word phrase is refused as well.
        assertThrows(IllegalArgumentException.class, () -> RecoveryPhrase.decode(context, "abandon abandon"));
    }

    @Test public void secureStoreRoundTripAndRecordUnderAnotherNameFails() throws Exception {
        SecureStore store = new SecureStore(context);
        store.put("a", "secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("secret", new String(store.get("a"), StandardCharsets.UTF_8));
        android.content.SharedPreferences prefs = context.getSharedPreferences("jaltalia_secure_store", Context.MODE_PRIVATE);
        // Copies the raw stored record under a new key. Reading it there fails, so a record opens
        // only under the name it was stored with.
        prefs.edit().putString("b", prefs.getString("a", null)).commit();
        assertThrows(GeneralSecurityException.class, () -> store.get("b"));
        store.remove("a");
        assertEquals(null, store.get("a"));
    }

    @Test public void historyRoundTripAndRetention() throws Exception {
        HistoryStore history = new HistoryStore(context);
        // The boolean true gives direction out, as checked below.
        history.upsert("I:1", "VIXpeer", false, "2020-01-01T00:00:00.000Z", "sent", "old");
        history.upsert("I:2", "VIXpeer", true, "2999-01-01T00:00:00.000Z", "sent", "new");
        // Upserting the same logical id replaces the I:2 row, so two rows remain and the newest
        // holds the body newer.
        history.upsert("I:2", "VIXpeer", true, "2999-01-01T00:00:00.000Z", "delivered", "newer");
        JSONArray rows = history.recent(0);
        assertEquals(2, rows.length());
        // recent(0) lists newest first, so the 2999 row leads.
        assertEquals("newer", rows.getJSONObject(0).getString("body"));
        assertEquals("out", rows.getJSONObject(0).getString("direction"));
        byte[] material = history.exportRecoveryMaterial();
        // A null retention keeps every row; 30 days then drops the 2020 row.
        history.applyRetentionDays(null);
        assertEquals(2, history.recent(0).length());
        history.applyRetentionDays(30);
        assertEquals(1, history.recent(0).length());
        // Restore brings back the exported rows, with old second behind the newer row.
        history.restoreRecoveryMaterial(material);
        assertEquals("old", history.recent(0).getJSONObject(1).getString("body"));
        // Changing a column directly in the database makes reading fail, so each row's fields are
        // bound to its stored ciphertext.
        history.getWritableDatabase().execSQL("UPDATE messages SET peer_wallet = 'VIXother' WHERE logical_id = 'I:1'");
        assertThrows(GeneralSecurityException.class, () -> history.recent(0));
    }

    @Test public void envelopeDecryptsForItsDeviceAndSenderOnly() throws Exception {
        CryptoBox sender = new CryptoBox(context);
        sender.ensureKeys();
        CryptoBox recipient = new CryptoBox(new PrefixedContext(context, "peer_"));
        recipient.ensureKeys();
        JSONObject device = new JSONObject().put("device_id", "dev-b").put("public_key_b64", recipient.agreementBundle());
        JSONObject envelope = VixMessageCrypto.encryptOutbound("hello", "VIXa", "dev-a", "VIXb", device, sender);
        // The lowercase vixb also decrypts, so the recipient wallet is compared without regard to
        // case.
        assertEquals("hello", VixMessageCrypto.decryptInbound(envelope, recipient, "vixb", "dev-b"));
        // The sender can reopen its own envelope with its own keys.
        assertEquals("hello", VixMessageCrypto.decryptSent(envelope, sender, "VIXa", "dev-a"));
        // A wrong device id, or the wrong device's keys, fails with GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> VixMessageCrypto.decryptInbound(envelope, recipient, "VIXb", "dev-c"));
        assertThrows(GeneralSecurityException.class, () -> VixMessageCrypto.decryptInbound(envelope, sender, "VIXb", "dev-b"));
    }
}
