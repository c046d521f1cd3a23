/*
 * Builds the initial Compose state for one field of a URL rewrite rule, chosen by kind. Kind 0
 * gives a keyword derived from the rule's type, 1 gives its URL regex, and any other value gives
 * its value. Every result is a new mutableStateOf holder with structural equality, and a null rule
 * or field falls back to a default instead of null. The type keyword is looked up through the
 * ordinal table in UrlRewriteTypeMap.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType;

import kotlin.jvm.functions.Function0;

public final class UrlRewriteSupplier implements Function0 {
    public final int kind;
    public final KLURLRewrite rewrite;

    public UrlRewriteSupplier(int kind, KLURLRewrite rewrite) {
        this.kind = kind;
        this.rewrite = rewrite;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                KLURLRewrite rewrite = this.rewrite;
                KLURLRewriteType type = rewrite != null ? rewrite.getType() : null;
                // A null rule or type becomes -1. Otherwise the type's ordinal indexes the table,
                // so Reject, stored there as 3, picks "reject".
                int typeCase = type == null ? -1 : UrlRewriteTypeMap.$SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType[type.ordinal()];
                String keyword;
                switch (typeCase) {
                    // No type, Header (9) and Unknown (10) all yield "header".
                    case -1:
                    case 9:
                    case 10:
                        keyword = "header";
                        break;
                    case 1:
                        keyword = "302";
                        break;
                    case 2:
                        keyword = "307";
                        break;
                    case 3:
                        keyword = "reject";
                        break;
                    case 4:
                        keyword = "reject-200";
                        break;
                    case 5:
                        keyword = "reject-img";
                        break;
                    case 6:
                        keyword = "reject-dict";
                        break;
                    case 7:
                        keyword = "reject-array";
                        break;
                    case 8:
                        keyword = "reject-tinygif";
                        break;
                    // A type whose table slot was left at 0 reaches this branch and throws
                    // NoWhenBranchMatchedException. A type added to KLURLRewriteType therefore
                    // needs both a table entry and a case here.
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(keyword, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Kind 1 and the default branch replace a null rule or a null field with the empty
            // string.
            case 1: {
                KLURLRewrite rewrite = this.rewrite;
                String urlRegex = rewrite != null ? rewrite.getUrlRegex() : null;
                if (urlRegex == null) {
                    urlRegex = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(urlRegex, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            default: {
                KLURLRewrite rewrite = this.rewrite;
                String value = rewrite != null ? rewrite.getValue() : null;
                if (value == null) {
                    value = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
        }
    }
}
