/*
 * Robolectric tests of the jobs that run without a server: biometric and device-credential unlock,
 * locking by button, menu or leaving the activity, copying the address, and showing, copying and
 * clearing the recovery phrase. Each test builds a Phone around the activity, taps controls by
 * their label and reads the status line and views by id. It drives the lifecycle through
 * phone.controller and advances the main looper so posted work runs. phone.field reads the
 * activity's own state, such as the wallet and the io executor, where no view shows it.
 */
package net.jaltalia.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import net.jaltalia.secure.stubs.AndroidKeyStoreStub;
import net.jaltalia.secure.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowKeyguardManager;

/** Jobs that need no server: unlock, lock, wallet address, recovery phrase, moving around. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    /**
     * Runs before each test, so every test starts with an empty in-memory keystore and no keys
     * left over from an earlier test.
     */
    @Before public void keystore() { AndroidKeyStoreStub.install(); }

    /**
     * Read from the activity, so the assertions see the same clipboard the app writes to.
     */
    private static ClipboardManager clipboard(Phone phone) { return (ClipboardManager) phone.activity.getSystemService(Context.CLIPBOARD_SERVICE); }

    @Test public void biometricUnlockShowsWalletAndDevice() {
        Phone phone = new Phone().unlock();
        // An address is VIX followed by 61 lower-case hex digits, 64 characters in all.
        assertTrue(phone.address().matches("VIX[0-9a-f]{61}"));
        assertTrue(phone.text("walletView").contains("Device\nandroid-"));
        assertEquals("VIX wallet ready. This phone is not authorized yet.", phone.status());
    }

    @Test public void deviceCredentialUnlocksWhenNoBiometrics() {
        Phone phone = new Phone();
        phone.biometrics(false);
        ((ShadowKeyguardManager) Shadow.extract(phone.activity.getSystemService(KeyguardManager.class))).setIsDeviceSecure(true);
        phone.tap("TAP TO ENTER");
        // Runs the tasks due on the main looper within 200 ms, so the request started by the tap
        // is pending before it is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A cancelled credential screen must leave the app locked. The returned intent is checked
        // to be the credential request.
        Intent credential = phone.answer(Activity.RESULT_CANCELED, null);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        assertEquals("JaltaLia remains locked.", phone.status());
        // Resuming asks for the credential again, and this time RESULT_OK unlocks.
        phone.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        phone.answer(Activity.RESULT_OK, null);
        assertTrue(phone.address().startsWith("VIX"));
    }

    @Test public void cancelledPromptOrNoSecureLockScreenStaysLocked() {
        Phone phone = new Phone();
        phone.tap("TAP TO ENTER");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The shadow ends the pending biometric session with a user-cancel error. Its message,
        // Cancelled, is expected to be appended to the status.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        phone.settle();
        assertEquals("JaltaLia remains locked. Cancelled", phone.status());
        // The keyguard shadow is not told the device is secure here. With biometrics also off,
        // resuming is expected to show the setup hint instead of a prompt.
        phone.biometrics(false);
        phone.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JaltaLia is locked. Set a phone PIN, password, pattern, fingerprint or face unlock first.", phone.status());
        assertEquals("VIX wallet protected", phone.text("walletView"));
    }

    @Test public void lockButtonAndLeavingLockUntilUnlockedAgain() {
        Phone phone = new Phone().unlock();
        String address = phone.address();
        phone.tap("Settings");
        phone.tap("LOCK JALTALIA NOW");
        assertEquals("JaltaLia is locked.", phone.status());
        assertEquals("VIX wallet protected", phone.text("walletView"));
        // Unlocking after a lock must give back the same address, so locking keeps the wallet's
        // keys and does not make new ones.
        phone.controller.pause().resume();
        phone.unlock();
        assertEquals(address, phone.address());
        // Leaving the activity by stopping it locks as well.
        phone.controller.pause().stop();
        assertEquals("VIX wallet protected", phone.text("walletView"));
        phone.controller.restart().resume();
        // Leaving again while the unlock is still opening the wallet on the io thread.
        CountDownLatch opening = new CountDownLatch(1);
        ((ExecutorService) phone.field("io")).execute(() -> { try { opening.await(); } catch (InterruptedException ignored) {} });
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        phone.controller.pause().stop();
        // Released only after the stop, so the opening finishes late. Its result must not install
        // a wallet, and wallet stays null.
        opening.countDown();
        phone.settle();
        assertNull(phone.field("wallet"));
        assertEquals("VIX wallet protected", phone.text("walletView"));
        phone.controller.restart().resume();
        // A further unlock shows that the interrupted opening left the stored wallet intact.
        phone.unlock();
        assertEquals(address, phone.address());
    }

    @Test public void copyWalletAddress() {
        Phone phone = new Phone().unlock();
        phone.tap("Wallet");
        phone.tap("COPY VIX ADDRESS");
        assertEquals("VIX address copied.", phone.status());
        assertEquals(phone.address(), clipboard(phone).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void recoveryPhraseShownCopiedAndClearedAfterAMinute() throws Exception {
        Phone phone = new Phone().unlock();
        phone.tap("Wallet");
        phone.tap("CREATE / SHOW 24-WORD RECOVERY");
        String[] parts = phone.text("recoveryView").split("\n\n");
        // The view holds blocks split by blank lines: parts[1] is the 24 words and parts[2] the
        // sync hint. parts[0] is not checked.
        assertEquals(24, parts[1].split(" ").length);
        assertEquals("Authorize this phone to sync the encrypted vault.", parts[2]);
        // Decoding the shown words to a seed and deriving its address proves that the phrase
        // restores this very wallet.
        byte[] seed = RecoveryPhrase.decode(phone.activity, parts[1]);
        assertEquals(phone.address(), VixWallet.addressFromPublicKey(VixWallet.publicKeyFromSeed(seed)));
        phone.tap("COPY 24 WORDS");
        assertEquals(parts[1], clipboard(phone).getPrimaryClip().getItemAt(0).getText().toString());
        // 61 seconds is just past the one minute after which the copied phrase should be gone from
        // the clipboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(clipboard(phone).hasPrimaryClip());
    }

    @Test public void bottomTabsAndMenuMoveBetweenPages() {
        Phone phone = new Phone().unlock();
        // Each tab sets the title to its label in upper case, for example Files gives FILES.
        for (String tab : new String[] {"Contacts", "Wallet", "Files", "Settings", "Chats"}) {
            phone.tap(tab);
            assertEquals(tab.toUpperCase(), phone.text("screenTitle"));
        }
        phone.tap("☰");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = Shadow.extract(menu);
        // The menu must have 8 items. Indexes start at 0, so item 3 is the fourth, which the next
        // check expects to open the wallet page.
        assertEquals(8, shadow.getItems().length);
        shadow.clickOnItem(3);
        phone.settle();
        assertEquals("WALLET", phone.text("screenTitle"));
        phone.tap("☰");
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(5);
        phone.settle();
        // Menu item 5 is expected to end the device session.
        assertEquals(false, phone.field("sessionActive"));
        phone.tap("☰");
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(6);
        phone.settle();
        // Menu item 6 is expected to lock the app and drop the wallet.
        assertEquals("JaltaLia is locked.", phone.status());
        assertNull(phone.field("wallet"));
    }
}
