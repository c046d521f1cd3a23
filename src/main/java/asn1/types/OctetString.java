/*
 * Wraps OCTET STRING content bytes. text prints them through Arrays.toString, and since Java bytes
 * are signed, 0xFF prints as -1.
 */
package asn1.types;

import java.util.Arrays;

import asn1.UniversalTag;

public final class OctetString extends Asn1Primitive {

    public OctetString(UniversalTag self, byte[] source) {
        super(self, source);
    }

    @Override
    public final Object value() {
        byte[] content = this.content;
        return Arrays.copyOf(content, content.length);
    }

    @Override
    public final String text() {
        return Arrays.toString(content);
    }
}
