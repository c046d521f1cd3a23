/*
 * Caches the value of a ProfileValueHandler so the delegate is called at most once, with UNSET
 * marking that nothing has been computed yet.
 */
package provider.scoped;

public final class ScopedProvider implements ScopedValueProvider {
    /**
     * A private sentinel instead of null, so a delegate result of null is still cached.
     */
    public static final Object UNSET = new Object();
    /**
     * volatile makes the unlocked first read in get see a value published by another thread.
     */
    public volatile Object value;
    public volatile ProfileValueHandler delegate;

    public static ScopedValueProvider of(ProfileValueHandler delegate) {
        // An existing ScopedProvider is returned as-is, so it is never wrapped twice.
        if ((Object) delegate instanceof ScopedProvider) {
            return (ScopedProvider) (Object) delegate;
        }
        ScopedProvider provider = new ScopedProvider();
        provider.value = UNSET;
        provider.delegate = delegate;
        return provider;
    }

    // Double-checked lazy initialization; the delegate is dropped once the value is cached.
    @Override
    public final Object get() {
        Object result = value;
        if (result == UNSET) {
            synchronized (this) {
                result = value;
                if (result == UNSET) {
                    result = delegate.get();
                    // This re-read catches a recursive get on the same thread: the lock is
                    // reentrant, so the inner call may already have stored a value. If that value
                    // differs, the call throws.
                    Object current = value;
                    if (current != UNSET && current != result) {
                        throw new IllegalStateException(
                                "Scoped provider was invoked recursively returning different results: "
                                + current + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    value = result;
                    delegate = null;
                }
            }
        }
        return result;
    }
}
