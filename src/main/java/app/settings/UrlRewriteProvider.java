package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType;
import errors.ExhaustiveError;
import functions.Thunk;
import runtime.ComposeUtils;

/**
 * Seeds the URL rewrite editor: 0 gives the type label, 1 the URL regex, and any other value the
 * rewrite value.
 */
public final class UrlRewriteProvider implements Thunk {
    public final int variant;
    public final KLURLRewrite rewrite;

    public UrlRewriteProvider(int i, KLURLRewrite kLURLRewrite) {
        this.variant = i;
        this.rewrite = kLURLRewrite;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                KLURLRewrite kLURLRewrite = this.rewrite;
                KLURLRewriteType type = kLURLRewrite != null ? kLURLRewrite.getType() : null;
                // A null rewrite or null type maps to -1 and shows "header", as do table values 9
                // and 10.
                switch (type == null ? -1 : UrlRewriteTypeSwitchMap.$SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType[type.ordinal()]) {
                    case -1:
                    case 9:
                    case 10:
                        return ComposeUtils.stateOf("header");
                    case 1:
                        return ComposeUtils.stateOf("302");
                    case 2:
                        return ComposeUtils.stateOf("307");
                    case 3:
                        return ComposeUtils.stateOf("reject");
                    case 4:
                        return ComposeUtils.stateOf("reject-200");
                    case 5:
                        return ComposeUtils.stateOf("reject-img");
                    case 6:
                        return ComposeUtils.stateOf("reject-dict");
                    case 7:
                        return ComposeUtils.stateOf("reject-array");
                    case 8:
                        return ComposeUtils.stateOf("reject-tinygif");
                    // A type left at 0 in the table, or any table value above 10, lands here and
                    // throws instead of showing a label.
                    default:
                        throw new ExhaustiveError(false, 12);
                }
            case 1:
                KLURLRewrite kLURLRewrite2 = this.rewrite;
                String urlRegex = kLURLRewrite2 != null ? kLURLRewrite2.getUrlRegex() : null;
                // A null regex or value is seeded as "", so the text fields never start null.
                return ComposeUtils.stateOf(urlRegex == null ? "" : urlRegex);
            default:
                KLURLRewrite kLURLRewrite3 = this.rewrite;
                String value = kLURLRewrite3 != null ? kLURLRewrite3.getValue() : null;
                return ComposeUtils.stateOf(value == null ? "" : value);
        }
    }
}
