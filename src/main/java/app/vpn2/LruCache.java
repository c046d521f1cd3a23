package app.vpn2;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded cache of timed package metadata, keeping at most 256 entries. */
public final class LruCache extends LinkedHashMap<Integer, TimedValue> {

    public LruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<Integer, TimedValue> eldest) {
        // Checked after each insert, so the map never holds more than 256 entries. With
        // accessOrder true, the least recently used entry goes first.
        return size() > 256;
    }
}
