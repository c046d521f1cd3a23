package app.proxy.editor;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.CompoundRuleDraft;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Supplies one field of a possibly null CompoundRuleDraft, chosen by kind: 0 type, 1 subRules, 2
 * direction, any other kind comment.
 */
public final class RuleFieldGetter implements Function0<Object> {

    public final int kind;
    public final CompoundRuleDraft rule;

    public RuleFieldGetter(CompoundRuleDraft compoundRuleDraft, int kind) {
        this.kind = kind;
        this.rule = compoundRuleDraft;
    }

    @Override
    public final Object invoke() {
        // With no draft the defaults are "AND", no sub-rules, "DIRECT" and an empty comment. A blank
        // direction also becomes "DIRECT".
        switch (this.kind) {
            case 0:
                CompoundRuleDraft compoundRuleDraft = this.rule;
                return SnapshotStateKt.mutableStateOf(compoundRuleDraft != null ? compoundRuleDraft.type : "AND", SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                CompoundRuleDraft compoundRuleDraft2 = this.rule;
                return SnapshotStateKt.mutableStateOf(compoundRuleDraft2 != null ? compoundRuleDraft2.subRules : CollectionsKt.emptyList(), SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                CompoundRuleDraft compoundRuleDraft3 = this.rule;
                String direction = compoundRuleDraft3 != null ? compoundRuleDraft3.direction : null;
                if (compoundRuleDraft3 == null || direction.isBlank()) {
                    direction = "DIRECT";
                }
                return SnapshotStateKt.mutableStateOf(direction, SnapshotStateKt.structuralEqualityPolicy());
            default:
                CompoundRuleDraft compoundRuleDraft4 = this.rule;
                String comment = compoundRuleDraft4 != null ? compoundRuleDraft4.comment : null;
                if (comment == null) {
                    comment = "";
                }
                return SnapshotStateKt.mutableStateOf(comment, SnapshotStateKt.structuralEqualityPolicy());
        }
    }

}
