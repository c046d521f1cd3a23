/*
 * Fills a lookup table from each body rewrite type's enum ordinal to a small case number:
 * JQ_RESPONSE gets 1, JQ_REQUEST gets 2, and any other constant keeps 0.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewriteType;

public abstract class BodyRewriteTypeMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLBodyRewriteType;

    static {
        int[] is = new int[KLBodyRewriteType.values().length];
        try {
            is[KLBodyRewriteType.JQ_RESPONSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[KLBodyRewriteType.JQ_REQUEST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLBodyRewriteType = is;
    }
}
