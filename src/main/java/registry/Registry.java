/*
 * Maps every key of each registered Named object to that object in byKey.
 */
package registry;

import java.util.HashMap;

public final class Registry implements Named
{
    public final HashMap byKey = new HashMap();

    public final void register(Named named)
    {
        // Nesting one Registry inside another is refused with IllegalArgumentException.
        if (named instanceof Registry)
            throw new IllegalArgumentException();

        // A key that is already present is overwritten by the later registration.
        for (String name : named.keys())
            byKey.put(name, named);
    }

    @Override
    public final String[] keys() { return new String[0]; }
}
