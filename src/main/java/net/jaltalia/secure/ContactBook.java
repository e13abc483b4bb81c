package net.jaltalia.secure;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Private names by wallet, kept on this device only as one JSON object in SecureStore. Wallets
 * are matched without regard to case.
 */
final class ContactBook {
    private static final String STORE_KEY = "vix_contact_names_v1";

    private final SecureStore store;

    ContactBook(Context context) { store = new SecureStore(context); }

    String getName(String wallet) throws Exception {
        // Keys are lowercased with Locale.US, so the result does not depend on the device locale.
        // A stored empty name reads back as null.
        String name = names().optString(wallet.toLowerCase(Locale.US), "");
        return name.isEmpty() ? null : name;
    }

    /**
     * Synchronized because setName is a read-modify-write of the whole object; two writers could
     * otherwise drop one name.
     */
    synchronized void setName(String wallet, String name) throws Exception {
        JSONObject names = names();
        names.put(wallet.toLowerCase(Locale.US), name);
        store.put(STORE_KEY, names.toString().getBytes(StandardCharsets.UTF_8));
    }

    byte[] exportRecoveryMaterial() throws Exception {
        return names().toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The material is parsed before it replaces the stored names. */
    synchronized void restoreRecoveryMaterial(byte[] material) throws Exception {
        // Parsing throws on invalid JSON before the store is touched, so the old names survive.
        JSONObject names = new JSONObject(new String(material, StandardCharsets.UTF_8));
        store.put(STORE_KEY, names.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject names() throws Exception {
        byte[] stored = store.get(STORE_KEY);
        // Nothing stored yet means an empty book.
        return stored == null ? new JSONObject() : new JSONObject(new String(stored, StandardCharsets.UTF_8));
    }
}
