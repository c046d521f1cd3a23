/*
 * Wraps one value, and subclasses decide how a Reader is opened over it. Equality and hash depend
 * only on the value, not on the subclass, so two sources of different kinds around equal values
 * compare equal.
 */
package sources;

import java.io.FileNotFoundException;
import java.io.Reader;

public abstract class ReaderSource {
    public final Object value;

    public ReaderSource(Object obj) {
        this.value = obj;
    }

    public abstract Reader openReader() throws FileNotFoundException;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReaderSource)) {
            return false;
        }
        Object obj2 = ((ReaderSource) obj).value;
        Object obj3 = this.value;
        // A null value matches only another null value, and it hashes to 0.
        if (obj3 == null) {
            return obj2 == null;
        }
        return obj3.equals(obj2);
    }

    @Override public final int hashCode() {
        Object obj = this.value;
        if (obj != null) {
            return obj.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + "] " + this.value;
    }
}
