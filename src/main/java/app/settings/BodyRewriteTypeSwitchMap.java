/*
 * Builds a public int array, indexed by KLBodyRewriteType ordinal, in which JQ_RESPONSE reads 1,
 * JQ_REQUEST reads 2 and every other ordinal reads 0, so code can branch on plain ints.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewriteType;

public abstract class BodyRewriteTypeSwitchMap {
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLBodyRewriteType;

    // Maps enum ordinals to switch case numbers.
    static {
        int[] iArr = new int[KLBodyRewriteType.values().length];
        // If either constant is missing at run time, its NoSuchFieldError is caught and that slot
        // simply stays 0.
        try {
            iArr[KLBodyRewriteType.JQ_RESPONSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[KLBodyRewriteType.JQ_REQUEST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLBodyRewriteType = iArr;
    }
}
