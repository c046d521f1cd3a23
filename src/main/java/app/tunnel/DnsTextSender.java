/*
 * A no-argument callback that puts text on the clipboard as p2.g_2 through f2.i.b. Indices 0 to 2
 * copy without checking for null. The two-argument constructor fixes index 3, which falls past the
 * switch into a null-checked copy.
 */
package app.tunnel;

public final class DnsTextSender implements ci.a_2 {
    public final int index;

    public final f2.h1_2 clipboard;

    public final String text;

    public DnsTextSender(f2.h1_2 clipboard, String text, int index) {
        this.index = index;
        this.clipboard = clipboard;
        this.text = text;
    }

    /**
     * Always gives index 3, so invoke takes the path after the switch.
     */
    public DnsTextSender(String text, f2.h1_2 clipboard) {
        this.index = 3;
        this.text = text;
        this.clipboard = clipboard;
    }

    @Override
    public final Object invoke() {

        // Only 0, 1 and 2 return inside the switch; every other index continues below.
        switch (this.index) {
            case 0: {
                p2.g_2 s = new p2.g_2(this.text);
                ((f2.i) this.clipboard).b(s);
                return nh.x_2.a;
            }
            case 1: {
                p2.g_2 s2 = new p2.g_2(this.text);
                ((f2.i) this.clipboard).b(s2);
                return nh.x_2.a;
            }
            case 2: {
                p2.g_2 s3 = new p2.g_2(this.text);
                ((f2.i) this.clipboard).b(s3);
                return nh.x_2.a;
            }
        }

        // A null text copies nothing here and still returns nh.x_2.a.
        String str = this.text;
        if (str != null) {
            p2.g_2 str2 = new p2.g_2(str);
            ((f2.i) this.clipboard).b(str2);
        }
        return nh.x_2.a;
    }
}
