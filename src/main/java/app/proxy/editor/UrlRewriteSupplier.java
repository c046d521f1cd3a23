package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the initial editable state for a URL rewrite. Kind 0 gives the type keyword, 1 the URL
 * regex and any other kind the value; missing text becomes an empty string.
 */
public final class UrlRewriteSupplier implements Function0 {
    public final int kind;
    public final KLURLRewrite rewrite;

    public UrlRewriteSupplier(int i, KLURLRewrite kLURLRewrite) {
        this.kind = i;
        this.rewrite = kLURLRewrite;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                KLURLRewrite kLURLRewrite = this.rewrite;
                KLURLRewriteType type = kLURLRewrite != null ? kLURLRewrite.getType() : null;
                // A null rewrite or a null type maps to -1, which falls into the header case
                // together with Header and Unknown.
                int i = type == null ? -1 : UrlRewriteTypeMap.$SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType[type.ordinal()];
                String str;
                switch (i) {
                    case -1:
                    case 9:
                    case 10:
                        str = "header";
                        break;
                    case 1:
                        str = "302";
                        break;
                    case 2:
                        str = "307";
                        break;
                    case 3:
                        str = "reject";
                        break;
                    case 4:
                        str = "reject-200";
                        break;
                    case 5:
                        str = "reject-img";
                        break;
                    case 6:
                        str = "reject-dict";
                        break;
                    case 7:
                        str = "reject-array";
                        break;
                    case 8:
                        str = "reject-tinygif";
                        break;
                    // A type with no entry in the map reads 0 and lands here, throwing instead of
                    // picking a keyword.
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(str, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 1: {
                KLURLRewrite kLURLRewrite2 = this.rewrite;
                String urlRegex = kLURLRewrite2 != null ? kLURLRewrite2.getUrlRegex() : null;
                if (urlRegex == null) {
                    urlRegex = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(urlRegex, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            default: {
                KLURLRewrite kLURLRewrite3 = this.rewrite;
                String value = kLURLRewrite3 != null ? kLURLRewrite3.getValue() : null;
                if (value == null) {
                    value = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
        }
    }
}
