package net.jaltalia.secure;

import static org.junit.Assert.assertTrue;

import net.jaltalia.secure.stubs.Phone;

import net.jaltalia.secure.stubs.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    @Before public void keystore() { AndroidKeyStoreStub.install(); }

    @Test public void biometricUnlockOpensWallet() {
        Phone phone = new Phone().unlock();
        System.out.println(phone.status());
        System.out.println(phone.text("walletView"));
        assertTrue(phone.text("walletView").startsWith("VIX wallet\nVIX"));
    }
}
