/*
 * Checks recovery and encrypted files end to end through MainActivity. A 24-word phrase with its
 * synced vault rebuilds a wiped phone, a bare phrase changes only the wallet, and files travel
 * encrypted between this phone and bob. Documents are written to the app cache directory and
 * reached through TestFiles content URIs. Picker and save dialogs are answered with phone.answer,
 * which returns the intent the app started.
 */
package net.jaltalia.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import net.jaltalia.secure.stubs.AndroidKeyStoreStub;
import net.jaltalia.secure.stubs.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Recovery vault, restore and encrypted files through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryFilesTest extends OnlineTestBase {
    @Before public void files() { Robolectric.setupContentProvider(TestFiles.class, TestFiles.AUTHORITY); }

    /**
     * The recovery view is split by blank lines, and the words are its second section.
     */
    private String words() {
        phone.tap("Wallet");
        phone.tap("CREATE / SHOW 24-WORD RECOVERY");
        return phone.text("recoveryView").split("\n\n")[1];
    }

    private void restore(String words) {
        phone.tap("Wallet");
        phone.type("recoveryInput", words);
        phone.tap("RESTORE VIX WALLET + HISTORY");
    }

    /** A phone whose storage and keystore are gone, unlocked again. */
    private void wipe() {
        // The new activity is not authorized. Bob's peer_-prefixed preferences are not deleted, so
        // bob keeps working after the wipe.
        phone.controller.pause().stop().destroy();
        phone.activity.deleteSharedPreferences("jaltalia_secure_store");
        phone.activity.deleteDatabase("jaltalia_history.db");
        AndroidKeyStoreStub.install();
        phone = new Phone().unlock();
    }

    private File document(String name, String text) throws Exception {
        // TestFiles URIs point at this cache directory, as the check on received.txt shows.
        File file = new File(phone.activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test public void restoreOnWipedPhoneBringsBackWalletNamesHistoryAndDevice() throws Exception {
        // Gives the phone one message and one saved name, both of which must survive the wipe.
        bob.send(phone.address(), "hello from bob");
        saveName(bob.wallet.address(), "Bob");
        String words = words();
        // Showing the words also uploads the encrypted recovery vault.
        assertTrue(phone.text("recoveryView").endsWith("Encrypted recovery vault synced."));
        String wallet = phone.text("walletView");
        wipe();
        // The wipe leaves a new wallet, so the wallet view differs until the restore.
        assertFalse(wallet.equals(phone.text("walletView")));
        restore(words);
        assertEquals(wallet, phone.text("walletView"));
        assertEquals(words, phone.text("recoveryView").split("\n\n")[1]);
        // The restored phone is authorized again without an AUTHORIZE tap.
        assertEquals(true, phone.field("sessionActive"));
        assertEquals("Bob", new ContactBook(phone.activity).getName(bob.wallet.address()));
        assertEquals(1, ((LinearLayout) phone.field("conversationList")).getChildCount());
        assertTrue(phone.text("inboxView").startsWith("Bob\nhello from bob"));
    }

    @Test public void phraseWithoutVaultRestoresWalletAloneAndBadPhrasesAreRefused() throws Exception {
        saveName(bob.wallet.address(), "Bob");
        String wallet = phone.text("walletView");
        String words = RecoveryPhrase.encode(phone.activity, new byte[32]);
        // An unknown word is reported before any checksum check.
        restore(words.replace("abandon abandon abandon", "abandon abandno abandon"));
        assertEquals("Error: Unknown recovery word: abandno", phone.status());
        // Every word is still on the list, but the first one changed, so the checksum fails.
        restore(words.replaceFirst("abandon", "ability"));
        assertEquals("Error: Recovery phrase checksum is invalid.", phone.status());
        restore(" ");
        assertEquals("Enter all 24 recovery words first.", phone.status());
        // None of the refused phrases touched the wallet, the saved names or the session.
        assertEquals(wallet, phone.text("walletView"));
        assertEquals("Bob", new ContactBook(phone.activity).getName(bob.wallet.address()));
        assertTrue(new ApiClient(token()).get("/auth/session").getBoolean("ok"));
        // A seed paired with another wallet's public key is refused.
        assertThrows(GeneralSecurityException.class, () -> VixWallet.restorePortable(phone.activity, new byte[32], bob.wallet.exportPublicKey()));

        // No vault exists for this phrase's wallet, so only the wallet changes: names and history
        // come back empty while the session stays active.
        restore(words);
        String address = VixWallet.addressFromPublicKey(VixWallet.publicKeyFromSeed(new byte[32]));
        assertEquals(address, phone.address());
        assertEquals(words, phone.text("recoveryView").split("\n\n")[1]);
        assertEquals(null, new ContactBook(phone.activity).getName(bob.wallet.address()));
        assertEquals(0, new HistoryStore(phone.activity).recent(0).length());
        assertEquals("Secure VIX session active on this phone.", phone.status());
    }

    @Test public void fileSentFromPickerIsDecryptedByRecipient() throws Exception {
        document("notes.txt", "secret notes");
        phone.tap("Chats");
        phone.type("recipientInput", bob.wallet.address());
        phone.tap("Files");
        phone.tap("SEND ENCRYPTED FILE");
        Intent picker = phone.answer(Activity.RESULT_OK, new Intent().setData(TestFiles.uri("notes.txt")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("Encrypted file notes.txt sent to 1 secure device.", phone.status());
        JSONObject descriptor = new JSONObject(bob.read().get(0));
        File encrypted = new File(phone.activity.getCacheDir(), "bob.bin");
        assertEquals(descriptor.getString("ciphertext_sha256"), bob.api.downloadEncryptedFile(descriptor.getString("file_id"), encrypted));
        EncryptedFileTransfer.decryptTo(phone.activity, encrypted, descriptor, TestFiles.uri("received.txt"));
        assertEquals("secret notes", new String(Files.readAllBytes(new File(phone.activity.getCacheDir(), "received.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test public void latestFileDownloadsThroughSaveDialogAndBadHashIsNotWritten() throws Exception {
        String me = phone.address();
        bob.sendFile(TestFiles.uri(document("report.txt", "quarterly report").getName()), me);
        phone.tap("Settings");
        phone.tap("REFRESH SECURE INBOX");
        // 16 B is the byte length of "quarterly report" in UTF-8.
        assertTrue(phone.text("inboxView").contains("📎 report.txt · 16 B · encrypted attachment"));
        phone.tap("Files");
        phone.tap("DOWNLOAD LATEST FILE");
        Intent save = phone.answer(Activity.RESULT_OK, new Intent().setData(TestFiles.uri("saved.txt")));
        // The save dialog is a CREATE_DOCUMENT intent titled with the attachment's name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("report.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Attachment decrypted and saved successfully.", phone.status());
        assertEquals("quarterly report", new String(Files.readAllBytes(new File(phone.activity.getCacheDir(), "saved.txt").toPath()), StandardCharsets.UTF_8));

        // Reuses the newest history body, which holds the file descriptor, with a changed hash and
        // name, and bob sends it as a new message.
        JSONObject forged = new JSONObject(new HistoryStore(phone.activity).recent(0).getJSONObject(0).getString("body"));
        bob.send(me, forged.put("ciphertext_sha256", "00".repeat(32)).put("name", "forged.txt").toString());
        phone.tap("Settings");
        phone.tap("REFRESH SECURE INBOX");
        phone.tap("Files");
        phone.tap("DOWNLOAD LATEST FILE");
        phone.answer(Activity.RESULT_OK, new Intent().setData(TestFiles.uri("forged.txt")));
        assertEquals("Error: Encrypted file hash verification failed.", phone.status());
        // The failed hash check leaves no forged.txt behind.
        assertFalse(new File(phone.activity.getCacheDir(), "forged.txt").exists());
    }

    @Test public void fileOverPlanLimitIsRefusedBeforeUpload() throws Exception {
        // A limit of 40 bytes against a 100-byte document.
        server.maxFileBytes = 40;
        document("big.txt", "x".repeat(100));
        phone.tap("Chats");
        phone.type("recipientInput", bob.wallet.address());
        phone.tap("Files");
        phone.tap("SEND ENCRYPTED FILE");
        phone.answer(Activity.RESULT_OK, new Intent().setData(TestFiles.uri("big.txt")));
        assertEquals("Error: Selected file exceeds your plan's file-size limit.", phone.status());
        assertTrue(bob.read().isEmpty());
        // Bob's inbox is empty and his account policy shows no encrypted file bytes.
        assertEquals(0, bob.api.get("/account/policy").getJSONObject("policy").getLong("encrypted_file_bytes"));
    }
}
