/*
 * Supplies the initial Compose state for one field of a compound rule editor by reading the public
 * fields of an optional CompoundRuleDraft. Kind 0 is the type, 1 the sub-rule list, 2 the
 * direction, and any other value the comment. Each call makes a new mutableStateOf with structural
 * equality.
 */
package app.proxy.editor;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.CompoundRuleDraft;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class RuleFieldGetter implements Function0<Object> {

    public final int kind;
    public final CompoundRuleDraft rule;

    public RuleFieldGetter(CompoundRuleDraft rule, int kind) {
        this.kind = kind;
        this.rule = rule;
    }

    @Override
    public final Object invoke() {
        // With no draft the defaults are "AND", no sub-rules, "DIRECT" and an empty comment. A blank
        // direction also becomes "DIRECT".
        switch (this.kind) {
            case 0:
                return SnapshotStateKt.mutableStateOf(this.rule != null ? this.rule.type : "AND", SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                return SnapshotStateKt.mutableStateOf(this.rule != null ? this.rule.subRules : CollectionsKt.emptyList(), SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                String direction = this.rule != null ? this.rule.direction : null;
                if (this.rule == null || direction.isBlank()) {
                    direction = "DIRECT";
                }
                return SnapshotStateKt.mutableStateOf(direction, SnapshotStateKt.structuralEqualityPolicy());
            default:
                // Unlike the direction, a blank comment is kept as it is, and only null falls back
                // to empty text.
                String comment = this.rule != null ? this.rule.comment : null;
                if (comment == null) {
                    comment = "";
                }
                return SnapshotStateKt.mutableStateOf(comment, SnapshotStateKt.structuralEqualityPolicy());
        }
    }

}
