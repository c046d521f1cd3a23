/*
 * Holds a byte payload with its content type and compression flag, plus a Lazy built once per
 * instance.
 */
package app.dashboard;

import app.crypto.mac.ActionRunner;
import app.ui3.Content;
import app.ui3.LazyFactories;

import kotlin.Lazy;

public final class CachedPayload {
    public final Content contentType;
    public final boolean compressed;
    public final byte[] data;
    public final Lazy lazyText;

    public CachedPayload(byte[] data, Content contentType, boolean compressed) {
        this.data = data;
        this.contentType = contentType;
        this.compressed = compressed;
        // ActionRunner here is the imported app.crypto.mac class, which shadows the same-named
        // class in this package. It receives this object after all other fields are assigned.
        this.lazyText = LazyFactories.lazy(new ActionRunner(8, this));
    }
}
