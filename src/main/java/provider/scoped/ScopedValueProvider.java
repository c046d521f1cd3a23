/*
 * Marker subtype of Provider, implemented by ScopedProvider, adding no members.
 */
package provider.scoped;

import injection.Provider;

public interface ScopedValueProvider extends Provider {}
