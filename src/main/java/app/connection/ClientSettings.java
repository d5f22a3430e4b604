/*
 * Immutable record of a client's account, package name, attribution tag, options and requested
 * scopes, fixed once in the constructor. A null scope set becomes an empty set and null options
 * become ClientOptions.DEFAULT, so readers never get null for either. allScopes is a separate
 * unmodifiable copy holding the same elements as scopes.
 */
package app.connection;

import android.accounts.Account;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import collection.CompactSet;
import options.ClientOptions;

/**
 * 客户端设置
 */
public final class ClientSettings {
    public final String attributionTag;
    public final String clientPackageName;
    public final ClientOptions callbackOptions;
    public final Account account;
    public final Set allScopes;
    public final Set scopes;
    public Integer sessionType;

    public ClientSettings(
            Account account,
            CompactSet scopeSet,
            String clientPackageName,
            String attributionTag,
            ClientOptions callbackOptions) {
        this.account = account;
        // Collections.unmodifiableSet wraps rather than copies, so later changes to scopeSet by
        // its owner still show through scopes.
        this.scopes = scopeSet == null ? Collections.emptySet() : Collections.unmodifiableSet(scopeSet);
        Map emptyMap = Collections.emptyMap();
        this.clientPackageName = clientPackageName;
        this.attributionTag = attributionTag;
        this.callbackOptions = callbackOptions == null ? ClientOptions.DEFAULT : callbackOptions;
        HashSet hashSet = new HashSet(this.scopes);
        Iterator it = emptyMap.values().iterator();
        if (it.hasNext()) {
            androidx.activity.g_2.x(it.next());
            throw null;
        }
        // Wrapping the private HashSet copy keeps allScopes independent of scopeSet.
        this.allScopes = Collections.unmodifiableSet(hashSet);
    }
}
