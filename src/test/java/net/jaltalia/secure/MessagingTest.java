/*
 * Drives MainActivity on a Robolectric phone that is already unlocked and authorized, then checks
 * the status text, SecureStore and the server after each action. Bob is a second device built from
 * the app's own classes; he sends and reads through the API directly, so each test sees both ends
 * of a message. Before each test bob's address gets the alias bob.vix, which the send, inbox and
 * contact checks rely on.
 */
package net.jaltalia.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.time.Duration;

import net.jaltalia.secure.stubs.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online jobs through MainActivity against the API stand-in, with a second phone. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends OnlineTestBase {
    /**
     * JUnit runs the base class's setUpPhones first, so server and bob already exist here.
     */
    @Before public void alias() throws Exception { server.setAlias(bob.wallet.address(), "bob.vix"); }

    /**
     * Fills recipient, contact name and message on the Chats screen and taps send; callers then
     * check the status text.
     */
    private void send(String to, String name, String message) {
        phone.tap("Chats");
        phone.type("recipientInput", to);
        phone.type("contactNameInput", name);
        phone.type("messageInput", message);
        phone.tap("SEND ENCRYPTED MESSAGE");
    }

    private LinearLayout rows() { return (LinearLayout) phone.field("conversationList"); }

    @Test public void authorizeShowsPlanAndRemoveSessionEndsIt() throws Exception {
        assertEquals("Secure VIX session active on this phone.", phone.status());
        // Plan line for a new Free account with no contacts and no stored files.
        assertEquals("Plan: Free · contacts 0/25 · retention 30 days · file 10 MB · storage 0 B/100 MB", phone.text("planView"));
        assertEquals("VIX transaction wallet ready · TX-v3 staging · transfers disabled", phone.text("txWalletView"));
        String token = token();
        // The stored token is accepted before removal, so the later failure is caused by REMOVE
        // SESSION.
        assertEquals(phone.address(), new ApiClient(token).get("/auth/session").getString("wallet"));
        phone.tap("REMOVE SESSION FROM THIS PHONE");
        assertEquals("VIX wallet ready. This phone is not authorized yet.", phone.status());
        assertNull(new SecureStore(phone.activity).get("vix_device_session_token_v1"));
        // The server now rejects the token; the non-2xx status becomes an IOException in check.
        assertThrows(IOException.class, () -> new ApiClient(token).get("/auth/session"));
        assertTrue(Phone.find(phone.activity.getWindow().getDecorView(), "AUTHORIZE THIS PHONE") != null);
    }

    @Test public void sendToAddressAndAliasWithRefusals() throws Exception {
        send(bob.wallet.address(), "", "hello bob");
        assertEquals("Encrypted message sent to 1 secure device.", phone.status());
        // The alias is typed in upper case yet resolves. The recipient field is rewritten to bob's
        // address, and Bobby is saved under that address.
        send("BOB.VIX", "Bobby", "second");
        assertEquals("Encrypted message sent to 1 secure device.", phone.status());
        assertEquals(bob.wallet.address(), phone.text("recipientInput"));
        assertEquals("Bobby", new ContactBook(phone.activity).getName(bob.wallet.address()));
        // bob.read lists newest first, hence second before hello bob.
        assertEquals("[second, hello bob]", bob.read().toString());
        send("", "", "text");
        assertEquals("Enter a VIX recipient and message.", phone.status());
        send(phone.address(), "", "to me");
        assertEquals("Error: Choose another VIX identity as recipient.", phone.status());
        send("nobody.vix", "", "lost");
        assertEquals("Error: Unknown VIX identity: nobody.vix", phone.status());
        // None of the three refused sends delivered anything, so bob still holds two messages.
        assertEquals(2, bob.read().size());
    }

    @Test public void inboxShowsConversationThreadReceiptAndSearch() throws Exception {
        // Carol's storage names carry both prefixes. Peer wraps with peer_ and this context adds
        // carol_, so a name x becomes carol_peer_x, apart from bob's peer_x.
        Peer carol = new Peer(new PrefixedContext(phone.activity, "carol_")).authorize();
        bob.send(phone.address(), "hello from bob");
        // Advances the main looper's clock by 15 seconds, so tasks due in that span run before the
        // rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        phone.settle();
        assertEquals(1, rows().getChildCount());
        carol.send(phone.address(), "hi from carol");
        // Opens the menu and picks the item at index 5, after which carol's message shows as a
        // second row.
        phone.tap("☰");
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(5);
        phone.settle();
        assertEquals(2, rows().getChildCount());
        // Bob's latest sent message reports the status delivered.
        assertEquals("delivered", bob.sent().getString("status"));
        View bobRow = rows().getChildAt(0), carolRow = rows().getChildAt(1);
        // Row order is not fixed, so the rows are swapped when the second one's tag names bob.vix.
        if (String.valueOf(carolRow.getTag()).contains("bob.vix")) { bobRow = carolRow; carolRow = rows().getChildAt(0); }
        bobRow.performClick();
        assertEquals("Secure chat with bob.vix", phone.status());
        assertTrue(phone.text("inboxView").startsWith("bob.vix\nhello from bob\n"));
        // Searching carol hides bob's row and keeps carol's; an empty search shows bob's row
        // again.
        phone.type("chatSearchInput", "carol");
        assertEquals(View.VISIBLE, carolRow.getVisibility());
        assertEquals(View.GONE, bobRow.getVisibility());
        phone.type("chatSearchInput", "");
        assertEquals(View.VISIBLE, bobRow.getVisibility());
    }

    @Test public void savedNameListedOnContactsAndOpensConversation() throws Exception {
        bob.send(phone.address(), "hello from bob");
        // The name is saved against the alias, yet ContactBook finds it under bob's address.
        saveName("bob.vix", "Bob");
        assertEquals("Bob", new ContactBook(phone.activity).getName(bob.wallet.address()));
        phone.tap("Contacts");
        phone.type("recipientInput", "");
        // Taps the contact row whose text is Bob followed by a newline. This opens Chats on bob's
        // address, with the thread titled by the saved name.
        phone.tap("Bob\n");
        assertEquals("CHATS", phone.text("screenTitle"));
        assertEquals(bob.wallet.address(), phone.text("recipientInput"));
        assertEquals("Secure chat with Bob", phone.status());
        assertTrue(phone.text("inboxView").startsWith("Bob\nhello from bob"));
    }

    @Test public void rejectedStoredTokenIsDroppedAtUnlock() throws Exception {
        // Logs the token out on the server while the phone still holds it.
        new ApiClient(token()).post("/auth/logout", new JSONObject());
        phone.tap("LOCK JALTALIA NOW");
        // Lock, pause and resume, then unlock, so the stored token is checked again; the rejected
        // token is deleted and the phone reports that it is not authorized.
        phone.controller.pause().resume();
        phone.unlock();
        assertEquals("VIX wallet ready. This phone is not authorized yet.", phone.status());
        assertFalse(new SecureStore(phone.activity).contains("vix_device_session_token_v1"));
    }
}
