package app.rope;

import java.util.WeakHashMap;

public final class StringInterner {
    
    public static final WeakHashMap<String, StringInterner> cache = new WeakHashMap<>();

    public final String value;

    public StringInterner(final String value) {
        this.value = value;
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; equal names return the same instance.
     */
    public static synchronized StringInterner intern(final String name) {
        StringInterner observed = cache.get(name);
        if (observed == null) {
            observed = new StringInterner(name);
            cache.put(name, observed);
        }
        return observed;
    }

}
