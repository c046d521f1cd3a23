/*
 * Lookup table giving each URL rewrite type's ordinal a case number from 1 to 10. C302 maps to 1
 * and C307 to 2, and the six reject variants take 3 to 8 in the order listed. Header maps to 9 and
 * Unknown to 10, and any unlisted constant keeps 0.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType;

public abstract class UrlRewriteTypeMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType;

    static {
        int[] map = new int[KLURLRewriteType.values().length];
        // Each entry has its own try, so a constant absent from the enum at run time skips only
        // its own slot. That slot then stays 0, while the rest are still filled.
        try {
            map[KLURLRewriteType.C302.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.C307.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.Reject.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.Reject200.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.RejectImg.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.RejectDict.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.RejectArray.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.RejectTinyGif.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.Header.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            map[KLURLRewriteType.Unknown.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType = map;
    }
}
