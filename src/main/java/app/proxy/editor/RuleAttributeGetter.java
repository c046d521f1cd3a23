package app.proxy.editor;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.RuleEditorDraft;
import kotlin.jvm.functions.Function0;

/**
 * Supplies one field of a possibly null RuleEditorDraft, chosen by kind. Kinds 0 to 9 give type,
 * dnsFailed, notificationText, notificationInterval, content, direction, comment, forceRemoteDns,
 * noResolve and updateInterval. Any other kind gives preMatching.
 */
public final class RuleAttributeGetter implements Function0<Object> {

    public final int kind;
    public final RuleEditorDraft rule;

    public RuleAttributeGetter(RuleEditorDraft ruleEditorDraft, int kind) {
        this.kind = kind;
        this.rule = ruleEditorDraft;
    }

    @Override
    public final Object invoke() {
        // Without a draft, booleans default to false and strings to empty, except type, which
        // becomes "DOMAIN-SUFFIX", and direction, which becomes "DIRECT". Reordering cases changes
        // which field a given kind returns.
        switch (this.kind) {
            case 0:
                RuleEditorDraft ruleEditorDraft = this.rule;
                String type = ruleEditorDraft != null ? ruleEditorDraft.getType() : null;
                if (type == null) {
                    type = "DOMAIN-SUFFIX";
                }
                return SnapshotStateKt.mutableStateOf(type, SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                RuleEditorDraft ruleEditorDraft2 = this.rule;
                return SnapshotStateKt.mutableStateOf(ruleEditorDraft2 != null ? ruleEditorDraft2.getDnsFailed() : false, SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                RuleEditorDraft ruleEditorDraft3 = this.rule;
                String notificationText = ruleEditorDraft3 != null ? ruleEditorDraft3.getNotificationText() : null;
                if (notificationText == null) {
                    notificationText = "";
                }
                return SnapshotStateKt.mutableStateOf(notificationText, SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                RuleEditorDraft ruleEditorDraft4 = this.rule;
                String notificationInterval = ruleEditorDraft4 != null ? ruleEditorDraft4.getNotificationInterval() : null;
                if (notificationInterval == null) {
                    notificationInterval = "";
                }
                return SnapshotStateKt.mutableStateOf(notificationInterval, SnapshotStateKt.structuralEqualityPolicy());
            case 4:
                RuleEditorDraft ruleEditorDraft5 = this.rule;
                String content = ruleEditorDraft5 != null ? ruleEditorDraft5.getContent() : null;
                if (content == null) {
                    content = "";
                }
                return SnapshotStateKt.mutableStateOf(content, SnapshotStateKt.structuralEqualityPolicy());
            case 5:
                RuleEditorDraft ruleEditorDraft6 = this.rule;
                String direction = ruleEditorDraft6 != null ? ruleEditorDraft6.getDirection() : null;
                // Unlike the other strings, direction also falls back when it is blank, not only when it is null.
                if (direction == null || direction.isBlank()) {
                    direction = "DIRECT";
                }
                return SnapshotStateKt.mutableStateOf(direction, SnapshotStateKt.structuralEqualityPolicy());
            case 6:
                RuleEditorDraft ruleEditorDraft7 = this.rule;
                String comment = ruleEditorDraft7 != null ? ruleEditorDraft7.getComment() : null;
                if (comment == null) {
                    comment = "";
                }
                return SnapshotStateKt.mutableStateOf(comment, SnapshotStateKt.structuralEqualityPolicy());
            case 7:
                RuleEditorDraft ruleEditorDraft8 = this.rule;
                return SnapshotStateKt.mutableStateOf(ruleEditorDraft8 != null ? ruleEditorDraft8.getForceRemoteDns() : false, SnapshotStateKt.structuralEqualityPolicy());
            case 8:
                RuleEditorDraft ruleEditorDraft9 = this.rule;
                return SnapshotStateKt.mutableStateOf(ruleEditorDraft9 != null ? ruleEditorDraft9.getNoResolve() : false, SnapshotStateKt.structuralEqualityPolicy());
            case 9:
                RuleEditorDraft ruleEditorDraft10 = this.rule;
                String updateInterval = ruleEditorDraft10 != null ? ruleEditorDraft10.getUpdateInterval() : null;
                if (updateInterval == null) {
                    updateInterval = "";
                }
                return SnapshotStateKt.mutableStateOf(updateInterval, SnapshotStateKt.structuralEqualityPolicy());
            default:
                RuleEditorDraft ruleEditorDraft11 = this.rule;
                return SnapshotStateKt.mutableStateOf(ruleEditorDraft11 != null ? ruleEditorDraft11.getPreMatching() : false, SnapshotStateKt.structuralEqualityPolicy());
        }
    }

}
