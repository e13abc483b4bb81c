package net.jaltalia.secure;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/** A second phone's storage in the same test: its SharedPreferences use other names. */
final class PrefixedContext extends ContextWrapper {
    private final String prefix;

    PrefixedContext(Context base, String prefix) {
        super(base);
        this.prefix = prefix;
    }

    /**
     * Only SharedPreferences names are prefixed. For example, "jaltalia_secure_store" becomes
     * "peer_jaltalia_secure_store". Databases, files and the cache dir stay shared with the base
     * context.
     */
    @Override public SharedPreferences getSharedPreferences(String name, int mode) { return super.getSharedPreferences(prefix + name, mode); }
}
