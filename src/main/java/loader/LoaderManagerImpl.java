/*
 * Keeps an owner and, on construction, obtains a LoaderViewModel from the given store through
 * ConfigHolder with LoaderViewModel.FACTORY. toString identifies the manager and its owner by
 * identity hash.
 */
package loader;

import androidx.lifecycle.t_2;
import androidx.lifecycle.z0_2;

import e.ConfigHolder;

public final class LoaderManagerImpl extends LoaderManager {
    public final t_2 owner;
    
    public LoaderManagerImpl(final t_2 owner, final z0_2 viewModelStore) {
        this.owner = owner;
        final ConfigHolder configHolder = new ConfigHolder(viewModelStore, LoaderViewModel.FACTORY, 0);
        final String canonicalName = LoaderViewModel.class.getCanonicalName();
        // Classes without a canonical name, such as local or anonymous ones, are refused before
        // any lookup.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is a fixed prefix plus the canonical name, so it is the same on every call for
        // this class.
        final LoaderViewModel loaderViewModel = (LoaderViewModel) configHolder.obtainViewModel(LoaderViewModel.class, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName));
    }
    
    @Override
    public final String toString() {
        // Output looks like LoaderManager{1a2b in Owner{3c4d}}, with both hashes in hex.
        final StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        final t_2 owner = this.owner;
        if (owner == null) {
            sb.append("null");
        }
        else {
            final String simpleName = owner.getClass().getSimpleName();
            // An empty simple name, as anonymous classes have, falls back to the part of getName()
            // after the last '.', e.g. a.b.Owner$1 gives Owner$1.
            if (simpleName.length() <= 0) {
                final String name = owner.getClass().getName();
                final int lastIndex = name.lastIndexOf(46);
                String substring = name;
                if (lastIndex > 0) {
                    substring = name.substring(lastIndex + 1);
                }
                sb.append(substring);
            }
            else {
                sb.append(simpleName);
            }
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(owner)));
        }
        sb.append("}}");
        return sb.toString();
    }
}
