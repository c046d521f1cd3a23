/*
 * Maps each KLHeaderRewriteType ordinal to a small case number that HeaderRewriteField switches
 * on: Delete 1, Replace 2, ReplaceRegex 3, and 0 for any other constant.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteType;

public abstract class HeaderRewriteTypeSwitchMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHeaderRewriteType;

    static {
        int[] mapping = new int[KLHeaderRewriteType.values().length];
        // Each store is guarded, so an absent constant leaves its entry at 0 instead of failing
        // class initialisation.
        try {
            mapping[KLHeaderRewriteType.Delete.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[KLHeaderRewriteType.Replace.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[KLHeaderRewriteType.ReplaceRegex.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHeaderRewriteType = mapping;
    }
}
