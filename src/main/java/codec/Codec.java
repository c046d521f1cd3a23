/*
 * Defines a codec: a descriptor plus paired encode-to-Writer and decode-from-Reader2 operations.
 */
package codec;

import descriptor.Descriptor;

import app.update.Reader2;

import app.serial.Writer;

public interface Codec {
    Descriptor getDescriptor();
    void encode(Writer writer, Object value);
    Object decode(Reader2 in);
}
