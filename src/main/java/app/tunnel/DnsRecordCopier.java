/*
 * A no-argument callback that wraps part of a ShapeTokens record in p2.g_2, passes it to the
 * clipboard's b method and then sets visible to false. Index 0 copies the domain, 1 the value and
 * 2 the DNS server. Any other index copies a multi-line summary of all seven fields.
 */
package app.tunnel;

public final class DnsRecordCopier implements ci.a_2 {
    public final int index;

    /**
     * Cast to f2.i on every call, so another h1_2 implementation fails with ClassCastException.
     */
    public final f2.h1_2 clipboard;

    public final ShapeTokens record;

    public final u0.v0_2 visible;

    public DnsRecordCopier(f2.h1_2 clipboard, ShapeTokens record, u0.v0_2 visible, int index) {
        this.index = index;
        this.clipboard = clipboard;
        this.record = record;
        this.visible = visible;
    }

    @Override
    public final Object invoke() {

        switch (this.index) {
            case 0: {
                p2.g_2 text = new p2.g_2(this.record.domain);

                ((f2.i) this.clipboard).b(text);
                // Runs only after b returns, so if copying throws, visible keeps its old value.
                this.visible.setValue(Boolean.FALSE);
                return nh.x_2.a;
            }
            case 1: {
                p2.g_2 text2 = new p2.g_2(this.record.value);
                ((f2.i) this.clipboard).b(text2);
                this.visible.setValue(Boolean.FALSE);
                return nh.x_2.a;
            }
            case 2: {
                p2.g_2 text3 = new p2.g_2(this.record.dnsServer);

                ((f2.i) this.clipboard).b(text3);
                this.visible.setValue(Boolean.FALSE);
                return nh.x_2.a;
            }
            default: {

                // Builds "Label: value" lines joined by '\n' with no trailing newline, for example
                // "Domain: x" then "Source: y" through "Updated: z".
                StringBuilder sb = new StringBuilder();
                ShapeTokens tunnelRecord = this.record;
                // String + prints a null field as "null", while the concat on Updated throws
                // NullPointerException when updated is null.
                sb.append("Domain: " + tunnelRecord.domain);
                sb.append('\n');
                sb.append("Source: " + tunnelRecord.source);
                sb.append('\n');
                sb.append("Type: " + tunnelRecord.type);
                sb.append('\n');
                sb.append("Value: " + tunnelRecord.value);
                sb.append('\n');
                sb.append("DNS Server: " + tunnelRecord.dnsServer);
                sb.append('\n');
                // ttl is appended in its string form through concatenation.
                sb.append("TTL: " + tunnelRecord.ttl);
                sb.append('\n');
                sb.append("Updated: ".concat(tunnelRecord.updated));

                String details = sb.toString();
                p2.g_2 text4 = new p2.g_2(details);

                ((f2.i) this.clipboard).b(text4);
                this.visible.setValue(Boolean.FALSE);
                return nh.x_2.a;
            }
        }
    }
}
