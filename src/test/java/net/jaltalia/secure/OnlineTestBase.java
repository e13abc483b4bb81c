/*
 * Gives each online test a freshly installed keystore stub, a started ApiServerStub, an unlocked
 * and authorized phone, and bob on the same activity with peer_-prefixed storage. The order
 * matters because both phones need the keystore and the server when they authorize. The server is
 * stopped after each test.
 */
package net.jaltalia.secure;

import java.nio.charset.StandardCharsets;

import net.jaltalia.secure.stubs.AndroidKeyStoreStub;
import net.jaltalia.secure.stubs.ApiServerStub;
import net.jaltalia.secure.stubs.Phone;

import org.junit.After;
import org.junit.Before;

/** An unlocked, authorized phone and a second one (bob), both against the API stand-in. */
abstract class OnlineTestBase {
    ApiServerStub server;
    Phone phone;
    Peer bob;

    @Before public void setUpPhones() throws Exception {
        AndroidKeyStoreStub.install();
        server = ApiServerStub.start();
        phone = new Phone().unlock().authorize();
        bob = new Peer(phone.activity).authorize();
    }

    @After public void tearDown() { server.stop(); }

    String token() throws Exception {
        // Needs an authorized phone: with no stored token, new String on null throws.
        return new String(new SecureStore(phone.activity).get("vix_device_session_token_v1"), StandardCharsets.UTF_8);
    }

    /** SAVE WALLET NAME on Chats. */
    void saveName(String recipient, String name) {
        phone.tap("Chats");
        phone.type("recipientInput", recipient);
        phone.type("contactNameInput", name);
        phone.tap("SAVE WALLET NAME");
    }
}
