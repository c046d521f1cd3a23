/*
 * Fills, once at class load, a table indexed by KLURLRewriteType ordinal that gives each type a
 * case number from 1 to 10: C302 1, C307 2, Reject 3, Reject200 4, RejectImg 5, RejectDict 6,
 * RejectArray 7, RejectTinyGif 8, Header 9, Unknown 10. UrlRewriteSupplier switches on these
 * numbers. Each write is guarded, so a constant missing at runtime raises a caught
 * NoSuchFieldError and leaves its slot at 0, which makes the supplier throw.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType;

public abstract class UrlRewriteTypeMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType;

    static {
        int[] ordinals = new int[KLURLRewriteType.values().length];
        try {
            ordinals[KLURLRewriteType.C302.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.C307.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.Reject.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.Reject200.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.RejectImg.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.RejectDict.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.RejectArray.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.RejectTinyGif.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.Header.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLURLRewriteType.Unknown.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType = ordinals;
    }
}
