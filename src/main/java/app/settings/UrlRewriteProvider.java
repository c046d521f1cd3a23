/*
 * Creates the initial editor state for a URL rewrite rule from an optional rewrite. The variant
 * chooses whether the new holder holds the rewrite type's text code, the URL regex or the value.
 * Every holder uses structural equality, so writing an equal value later does not count as a
 * change.
 */
package app.settings;

import androidx.compose.runtime.SnapshotStateKt;
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

public final class UrlRewriteProvider implements Function0<Object> {
    public final int variant;
    public final KLURLRewrite rewrite;

    public UrlRewriteProvider(int variant, KLURLRewrite rewrite) {
        this.variant = variant;
        this.rewrite = rewrite;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                KLURLRewriteType type = this.rewrite != null ? this.rewrite.getType() : null;
                // The type's ordinal is translated through UrlRewriteTypeMap. A null rewrite or a
                // null type yields -1 instead of indexing the table.
                switch (type == null ? -1 : UrlRewriteTypeMap.$SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLURLRewriteType[type.ordinal()]) {
                    // Table values -1, 9 and 10 all start as "header".
                    case -1:
                    case 9:
                    case 10:
                        return SnapshotStateKt.mutableStateOf("header", SnapshotStateKt.structuralEqualityPolicy());
                    // Values 1 to 8 map to fixed codes; for example, a type whose table entry is 4
                    // starts as "reject-200".
                    case 1:
                        return SnapshotStateKt.mutableStateOf("302", SnapshotStateKt.structuralEqualityPolicy());
                    case 2:
                        return SnapshotStateKt.mutableStateOf("307", SnapshotStateKt.structuralEqualityPolicy());
                    case 3:
                        return SnapshotStateKt.mutableStateOf("reject", SnapshotStateKt.structuralEqualityPolicy());
                    case 4:
                        return SnapshotStateKt.mutableStateOf("reject-200", SnapshotStateKt.structuralEqualityPolicy());
                    case 5:
                        return SnapshotStateKt.mutableStateOf("reject-img", SnapshotStateKt.structuralEqualityPolicy());
                    case 6:
                        return SnapshotStateKt.mutableStateOf("reject-dict", SnapshotStateKt.structuralEqualityPolicy());
                    case 7:
                        return SnapshotStateKt.mutableStateOf("reject-array", SnapshotStateKt.structuralEqualityPolicy());
                    case 8:
                        return SnapshotStateKt.mutableStateOf("reject-tinygif", SnapshotStateKt.structuralEqualityPolicy());
                    // Any other table value, including 0, throws NoWhenBranchMatchedException.
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            case 1:
                String urlRegex = this.rewrite != null ? this.rewrite.getUrlRegex() : null;
                // A missing rewrite or a null regex starts as an empty string.
                return SnapshotStateKt.mutableStateOf(urlRegex == null ? "" : urlRegex, SnapshotStateKt.structuralEqualityPolicy());
            default:
                // Variant 2 and any other number read the value the same way, defaulting to an
                // empty string.
                String value = this.rewrite != null ? this.rewrite.getValue() : null;
                return SnapshotStateKt.mutableStateOf(value == null ? "" : value, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
