/*
 * Base for ASN.1 values that keep their raw content bytes. Iterating yields the decoded child
 * objects when the tag class is CONSTRUCTED, and otherwise just this object.
 */
package asn1.types;

import java.util.Collections;
import java.util.Iterator;

import asn1.Asn1Object;
import asn1.Decoder;
import asn1.TagClass;
import asn1.UniversalTag;
import buffer.ByteSink;
import sequence.SequenceDecoder;
import sequence.SequenceList;

public abstract class Asn1Primitive extends Asn1Object implements Iterable<Asn1Object> {

    public final byte[] content;

    public Asn1Primitive(UniversalTag tag, byte[] content) {
        super(tag);
        this.content = content;
    }

    @Override
    public final Iterator<Asn1Object> iterator() {
        // Each call decodes content again from the start; no decoded children are cached.
        if (tagHeader.tagClass == TagClass.CONSTRUCTED) {
            Decoder decoder = UniversalTag.DECODER;
            ByteSink sink = new ByteSink(8);
            return ((SequenceList) new SequenceDecoder(sink, 0).decode(decoder, content)).iterator();
        } else {
            return Collections.<Asn1Object>singletonList(this).iterator();
        }
    }
}
