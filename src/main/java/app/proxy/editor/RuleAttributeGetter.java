/*
 * Builds the initial Compose state for one field of a rule editor from an optional
 * RuleEditorDraft, with kind choosing the field. Each call creates a new mutableStateOf with
 * structural equality, so repeated calls give distinct state objects that hold equal values. When
 * there is no draft, or the draft returns null, strings fall back to defaults: DOMAIN-SUFFIX for
 * the type, DIRECT for the direction and empty text for the rest, while booleans start false.
 */
package app.proxy.editor;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.RuleEditorDraft;
import kotlin.jvm.functions.Function0;

public final class RuleAttributeGetter implements Function0<Object> {

    /**
     * Selects the field: 0 type, 1 DNS-failed flag, 2 notification text, 3 notification interval,
     * 4 content, 5 direction, 6 comment, 7 force-remote-DNS flag, 8 no-resolve flag, 9 update
     * interval. Every other value, including negative ones, gives the pre-matching flag.
     */
    public final int kind;
    /**
     * A null rule means there is no draft, and every branch checks for it before reading a value.
     */
    public final RuleEditorDraft rule;

    public RuleAttributeGetter(RuleEditorDraft rule, int kind) {
        this.kind = kind;
        this.rule = rule;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // A missing draft and a draft whose type is null both end up as DOMAIN-SUFFIX.
                String type = this.rule != null ? this.rule.getType() : null;
                if (type == null) {
                    type = "DOMAIN-SUFFIX";
                }
                return SnapshotStateKt.mutableStateOf(type, SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                return SnapshotStateKt.mutableStateOf(this.rule != null ? this.rule.getDnsFailed() : false, SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                String notificationText = this.rule != null ? this.rule.getNotificationText() : null;
                if (notificationText == null) {
                    notificationText = "";
                }
                return SnapshotStateKt.mutableStateOf(notificationText, SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                String notificationInterval = this.rule != null ? this.rule.getNotificationInterval() : null;
                if (notificationInterval == null) {
                    notificationInterval = "";
                }
                return SnapshotStateKt.mutableStateOf(notificationInterval, SnapshotStateKt.structuralEqualityPolicy());
            case 4:
                String content = this.rule != null ? this.rule.getContent() : null;
                if (content == null) {
                    content = "";
                }
                return SnapshotStateKt.mutableStateOf(content, SnapshotStateKt.structuralEqualityPolicy());
            case 5:
                String direction = this.rule != null ? this.rule.getDirection() : null;
                // Unlike the other strings, direction also falls back when it is blank, not only when it is null.
                if (direction == null || direction.isBlank()) {
                    direction = "DIRECT";
                }
                return SnapshotStateKt.mutableStateOf(direction, SnapshotStateKt.structuralEqualityPolicy());
            case 6:
                String comment = this.rule != null ? this.rule.getComment() : null;
                if (comment == null) {
                    comment = "";
                }
                return SnapshotStateKt.mutableStateOf(comment, SnapshotStateKt.structuralEqualityPolicy());
            case 7:
                return SnapshotStateKt.mutableStateOf(this.rule != null ? this.rule.getForceRemoteDns() : false, SnapshotStateKt.structuralEqualityPolicy());
            case 8:
                return SnapshotStateKt.mutableStateOf(this.rule != null ? this.rule.getNoResolve() : false, SnapshotStateKt.structuralEqualityPolicy());
            case 9:
                String updateInterval = this.rule != null ? this.rule.getUpdateInterval() : null;
                if (updateInterval == null) {
                    updateInterval = "";
                }
                return SnapshotStateKt.mutableStateOf(updateInterval, SnapshotStateKt.structuralEqualityPolicy());
            // This branch covers 10 and every other unmatched kind, so an out-of-range kind yields
            // the pre-matching flag and throws nothing.
            default:
                return SnapshotStateKt.mutableStateOf(this.rule != null ? this.rule.getPreMatching() : false, SnapshotStateKt.structuralEqualityPolicy());
        }
    }

}
