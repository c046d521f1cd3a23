/*
 * Opens a Reader whose source depends on kind. Kinds 0 and 1 read the value as an in-memory
 * String, and any other kind opens the value as a File decoded as UTF-8. Only kind 0 changes the
 * label, showing the class name without the value.
 */
package sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public final class ConcreteReaderSource extends ReaderSource {
    public final int kind;

    public ConcreteReaderSource(int i, Object obj) {
        super(obj);
        this.kind = i;
    }

    @Override public final Reader openReader() throws FileNotFoundException {
        switch (this.kind) {
            case 0:
                return new StringReader((String) this.value);
            case 1:
                return new StringReader((String) this.value);
            default:
                // If value is not a File, the cast throws ClassCastException. A file that does not
                // exist throws FileNotFoundException.
                return new InputStreamReader(new FileInputStream((File) this.value), StandardCharsets.UTF_8);
        }
    }

    @Override public String toString() {
        switch (this.kind) {
            case 0:
                return "[" + getClass().getSimpleName() + "]";
            default:
                return super.toString();
        }
    }
}
