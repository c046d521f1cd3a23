/*
 * Builds the initial Compose state for one field of a header-rewrite editor from an existing
 * KLHeaderRewrite, or from defaults when that rewrite is null. The index fixed at construction
 * picks the field. Each call returns a fresh mutableStateOf with structural equality, so writing a
 * value equal to the current one is not treated as a change.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteDirection;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteType;

import kotlin.jvm.functions.Function0;

public final class HeaderRewriteField implements Function0 {
    public final int index;
    public final KLHeaderRewrite rewrite;

    public HeaderRewriteField(int index, KLHeaderRewrite rewrite) {
        this.index = index;
        this.rewrite = rewrite;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                // A null rewrite or a null type gives -1, and a type with no entry in
                // HeaderRewriteTypeSwitchMap reads 0; both fall through to "header-add". For
                // example, Replace maps to 2 and yields "header-replace".
                KLHeaderRewriteType type = this.rewrite != null ? this.rewrite.getType() : null;
                int typeCase = type == null ? -1 : HeaderRewriteTypeSwitchMap.$SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHeaderRewriteType[type.ordinal()];
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(typeCase != 1 ? typeCase != 2 ? typeCase != 3 ? "header-add" : "header-replace-regex" : "header-replace" : "header-del", androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                // True only when the rewrite's direction is Response; a null rewrite or any other
                // direction starts as false.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf((this.rewrite != null ? this.rewrite.getDirection() : null) == KLHeaderRewriteDirection.Response, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                String urlRegex = this.rewrite != null ? this.rewrite.getUrlRegex() : null;
                // A missing text field starts as an empty string, so the state holds a non-null
                // String.
                if (urlRegex == null) {
                    urlRegex = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(urlRegex, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                String parameter = this.rewrite != null ? this.rewrite.getParameter() : null;
                if (parameter == null) {
                    parameter = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(parameter, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 4:
                String value = this.rewrite != null ? this.rewrite.getValue() : null;
                if (value == null) {
                    value = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            default:
                String pattern = this.rewrite != null ? this.rewrite.getPattern() : null;
                if (pattern == null) {
                    pattern = "";
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(pattern, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
