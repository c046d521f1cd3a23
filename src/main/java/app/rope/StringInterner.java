/*
 * Returns one shared StringInterner for equal strings while that instance is still reachable. Both
 * the keys and the WeakReference values are weak, so unused entries can be garbage collected.
 */
package app.rope;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class StringInterner {
    
    public static final WeakHashMap<String, WeakReference<StringInterner>> cache = new WeakHashMap<>();

    public final String value;

    public StringInterner(final String value) {
        this.value = value;
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; a cleared reference is treated like a
     * missing one, and a new instance is stored in its place.
     */
    public static synchronized StringInterner intern(final String name) {
        final WeakReference<StringInterner> ref = cache.get(name);
        StringInterner observed = ref == null ? null : ref.get();
        if (observed == null) {
            observed = new StringInterner(name);
            cache.put(name, new WeakReference<>(observed));
        }
        return observed;
    }

}
